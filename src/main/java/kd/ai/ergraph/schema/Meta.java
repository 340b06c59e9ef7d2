/*
 * Holds the id, name, title and description shared by schema metadata, and builds two ordered maps
 * from them, one for prompts and one for configuration. Both start from the same base map, which
 * subclasses extend by overriding and adding their own keys.
 */
package kd.ai.ergraph.schema;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.ergraph.utils.StringUtil;

/**
 * 元数据基类：Schema、实体、属性共有的标识、名称、标题和描述
 */
public abstract class Meta {
    private long id;        //ID
    private String name;    //名称
    private String title;   //标题
    private String desc;    //描述

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 提示词中使用的定义，子类在此基础上追加
     */
    public Map<String, Object> toPromptMap() {
        return baseMap();
    }

    /**
     * 配置用的定义，子类在此基础上追加
     */
    public Map<String, Object> toConfMap() {
        return baseMap();
    }

    /**
     * Insertion order is kept, so name and title always come before desc. desc is left out when it
     * is null or blank, while name and title are put even when null.
     */
    private Map<String, Object> baseMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("title", title);
        if (!StringUtil.isNullOrBlank(desc)) {
            map.put("desc", desc);
        }
        return map;
    }
}

/*
 * Holds one entity's extraction settings: optional JSON filter text, an optional incremental
 * timestamp field with its display name, a temp-table name for primary keys and a
 * breakpoint-resume flag. The getters and setters fill the state, and toFilter reads it to build a
 * query filter. That filter combines the JSON filter with a "field > last value" condition when
 * incremental mode applies.
 */
package kd.ai.ergraph.graphize;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.ai.gai.core.util.StrUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实体配置
 */
public class EntityConfig {
    private static final Logger log = LoggerFactory.getLogger(EntityConfig.class);
    private String incFieldName;
    private String incField;
    private String pkTempTable;
    private String filters;

    /**
     * 启用断点续传
     */
    private boolean enableBreakPoint;

    /**
     * Incremental mode depends only on the field identifier being set; the display name alone does
     * not enable it.
     */
    public boolean isInc() {
        return StringUtils.isNotEmpty(incField);
    }

    public String getIncField() {
        return incField;
    }

    public void setIncField(String incField) {
        this.incField = incField;
    }

    public String getPkTempTable() {
        return pkTempTable;
    }

    public void setPkTempTable(String pkTempTable) {
        this.pkTempTable = pkTempTable;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getIncFieldName() {
        return incFieldName;
    }

    public void setIncFieldName(String incFieldName) {
        this.incFieldName = incFieldName;
    }

    /**
     * 获取增量字段显示名称
     * 如果设置了增量字段名称，则返回 字段名(字段标识) 的格式
     */
    public String getIncFieldDisplayName() {
        // With name "Modified" and field "modifytime" this gives "Modified(modifytime)"; with no
        // name it is just "modifytime", or null if neither is set.
        return StringUtils.isNotEmpty(incFieldName)
            ? String.format("%s(%s)", incFieldName, incField)
            : incField;
    }

    public boolean isEnableBreakPoint() {
        return enableBreakPoint;
    }

    public void setEnableBreakPoint(boolean enableBreakPoint) {
        this.enableBreakPoint = enableBreakPoint;
    }

    /**
     * Returns null when there is no JSON filter and no usable incremental pair. The incremental
     * condition needs both incField and a non-empty incValue. It is ANDed onto the JSON filter
     * when one exists, and otherwise becomes the whole filter.
     */
    public QFilter toFilter(String entity, String incValue) {
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(filters)) {
            qFilter = StrUtils.transFilterJson2QFilter(entity, filters);
        }
        if (StringUtils.isNotEmpty(incField) && StringUtils.isNotEmpty(incValue)) {
            // incValue must match this millisecond pattern and is read in the platform time zone,
            // not the JVM default.
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            dateformat.setTimeZone(KDDateUtils.getTimeZone());
            Date incDate = null;
            try {
                incDate = dateformat.parse(incValue);
            } catch (ParseException e) {
                log.info("parse incDate error, {}", e.getMessage(), e);
            }
            if (qFilter == null) {
                qFilter = new QFilter(incField, ">", incDate);
            } else {
                qFilter.and(incField, ">", incDate);
            }
        }
        return qFilter;
    }
}

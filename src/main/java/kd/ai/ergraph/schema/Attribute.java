/*
 * Describes one attribute of an entity and how it is shown in prompts and configuration. Unset
 * graphize and vectorize flags are derived from each other and from the data type. from builds
 * plain, FK or Entry attributes from JSON and recurses into referenced entities.
 */
package kd.ai.ergraph.schema;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.ergraph.utils.StringUtil;

/**
 * 属性
 */
public class Attribute extends Meta {
    /**
     * Defaults to String, which also makes an attribute vectorized when neither flag is set.
     */
    private DataType dataType = DataType.String;//数据类型
    private String expression;
    /**
     * Null means unset and the getters derive a value; toConfMap writes these flags only when
     * explicitly set, so defaults stay derived after a round trip.
     */
    private Boolean graphize;   //是否体现在图上
    private Boolean vectorize;  //是否是向量化属性

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * True only for a non-blank expression; such attributes are filled in by
     * RowData.evalExpression.
     */
    public boolean isExpression() {
        return !StringUtil.isNullOrBlank(expression);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = (expression == null ? null : expression.trim());
    }

    public boolean isGraphize() {
        // Vectorized attributes are always shown on the graph, overriding an explicit false:
        // graphize=false with vectorize=true yields true.
        if (graphize == null || isVectorize()) {
            return true;
        }
        return graphize;
    }

    public void setGraphize(Boolean graphize) {
        this.graphize = graphize;
    }

    /**
     * 是否参与向量化
     */
    public boolean isVectorize() {
        // An explicit flag wins; otherwise only String attributes are vectorized, and an explicit
        // graphize=false turns the default off. Example: Number with no flags gives false; String
        // with graphize=false gives false.
        if (vectorize == null) {
            if (graphize == null || graphize) {
                return (dataType == DataType.String);
            } else {
                return false;
            }
        }
        return vectorize;
    }

    public void setVectorize(Boolean vectorize) {
        this.vectorize = vectorize;
    }

    @Override
    public Map<String, Object> toPromptMap() {
        Map<String, Object> map = super.toPromptMap();
        map.put("dataType", dataType.name());
        return map;
    }

    @Override
    public Map<String, Object> toConfMap() {
        Map<String, Object> map = super.toConfMap();
        map.put("dataType", dataType.name());
        if (isExpression()) {
            map.put("expression", expression);
        }
        if (graphize != null) {
            map.put("graphize", graphize);
        }
        if (vectorize != null) {
            map.put("vectorize", vectorize);
        }
        return map;
    }

    public static Attribute from(JSONObject json) {
        // valueOf throws for a missing or unknown dataType name.
        DataType dataType = DataType.valueOf(json.getString("dataType"));
        String name = json.getString("name");
        Attribute attr;
        // FK and Entry attributes read their target entity from refEntity and ignore any
        // expression; only plain attributes read expression.
        if (dataType == DataType.FK) {
            attr = new AttributeOfFK();
            JSONObject refEntityJson = json.getJSONObject("refEntity");
            Entity refEntity = Entity.from(refEntityJson);
            ((AttributeOfFK) attr).setRefEntity(refEntity);
        } else if (dataType == DataType.Entry) {
            attr = new AttributeOfEntry();
            JSONObject entryEntityJson = json.getJSONObject("refEntity");
            Entity entryEntity = Entity.from(entryEntityJson);
            ((AttributeOfEntry) attr).setRefEntity(entryEntity);
        } else {
            attr = new Attribute();
            String expression = json.getString("expression");
            if (!StringUtil.isNullOrBlank(expression)) {
                attr.setExpression(expression);
            }
        }
        attr.setName(name);
        attr.setTitle(json.getString("title"));
        attr.setDesc(json.getString("desc"));
        attr.setDataType(dataType);

        // Flags are set only when their key is present, so absent keys stay unset.
        if (json.containsKey("graphize")) {
            attr.setGraphize(json.getBooleanValue("graphize"));
        }
        if (json.containsKey("vectorize")) {
            attr.setVectorize(json.getBooleanValue("vectorize"));
        }

        return attr;
    }
}

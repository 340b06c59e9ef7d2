/*
 * Reserved label and property keys for entity vertices, plus the suffix that stores an attribute's
 * expression; for example, attribute "amount" gets the key "amount__EXPRESSION".
 */
package kd.ai.ergraph.structure;

public interface ERGraphConst {
    /**
     * 实体标签
     */
    String ENTITY_LABEL = "__ENTITY";

    /**
     * 实体ID字段
     */
    String ENTITY_ID = "__ID";

    /**
     * 实体在低代码中表示
     */
    String ENTITY_NAME = "__NAME";

    /**
     * 实体标题
     */
    String ENTITY_TITLE = "__TITLE";

    /**
     * 实体描述
     */
    String ENTITY_DESC = "__DESC";

    /**
     * 标识id的属性名称
     */
    String VERTEX_PROPERTY_ID = "id";

    /**
     * 动态属性表达式后缀
     */
    String ATTRIBUTE_EXPRESSION_SUFFIX = "__EXPRESSION";
}

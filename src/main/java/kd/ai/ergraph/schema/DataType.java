/*
 * Data type tags, read from schema JSON by exact name.
 */
package kd.ai.ergraph.schema;

/**
 * 数据类型
 */
public enum DataType {
    String,
    Number,
    Boolean,
    Date,
    FK,
    Entry,
    MainEntity,
}

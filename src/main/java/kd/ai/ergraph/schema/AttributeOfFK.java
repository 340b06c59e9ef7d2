/*
 * Attribute whose data type is fixed to FK and which references another entity.
 */
package kd.ai.ergraph.schema;

public final class AttributeOfFK extends RefEntityAttribute {
    public AttributeOfFK() {
        super(DataType.FK);
    }
}

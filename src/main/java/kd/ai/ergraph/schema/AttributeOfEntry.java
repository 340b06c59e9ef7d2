/*
 * Attribute whose data type is fixed to Entry and which references an entry entity.
 */
package kd.ai.ergraph.schema;

public final class AttributeOfEntry extends RefEntityAttribute {
    public AttributeOfEntry() {
        super(DataType.Entry);
    }
}

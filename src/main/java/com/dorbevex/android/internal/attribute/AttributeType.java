package com.dorbevex.android.internal.attribute;

/**
 * Lists the value types an attribute can be converted to. `Attribute.setAttributeType(String)`
 * matches the constant names, not the lowercase text.
 */
public enum AttributeType {

    DOUBLE("double"), INTEGER("integer"), LONG("long"), BOOLEAN("boolean"), STRING("string"), DATE("date");

    private String typeAttribute;

    AttributeType(String type) {
        this.typeAttribute = type;
    }
}

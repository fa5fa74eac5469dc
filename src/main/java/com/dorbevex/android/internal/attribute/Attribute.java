/*
 * A value holder for one attribute change: which customer it belongs to (id and id type), the key,
 * the value, the value type and the action. The getters normalize missing data, so a null type
 * reads as STRING and a null or NONE action reads as "none".
 */
package com.dorbevex.android.internal.attribute;

public class Attribute {

    private String customerId;
    private String customerIdType;
    private String attributeKey;
    private Object attributeValue;
    private AttributeType attributeType;
    /**
     * This starts as NONE. `setActionType` replaces it with the `fromString` result, which is null
     * for unknown text.
     */
    private Action actionType = Action.NONE;

    public Attribute() {
    }

    public Attribute(String customerId, String customerIdType) {
        this.customerId = customerId;
        this.customerIdType = customerIdType;
    }

    public AttributeType getAttributeType() {
        return attributeType == null ? AttributeType.STRING : attributeType;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(String attributeKey) {
        this.attributeKey = attributeKey;
    }

    public Object getAttributeValue() {
        return attributeValue;
    }

    /**
     * The value is converted by parsing its string form. For example, Integer 5 with type DOUBLE
     * becomes "5" and then 5.0. Non-numeric text with a numeric type throws
     * `NumberFormatException`. BOOLEAN gives true only for "true" in any case. STRING, DATE or a
     * null type returns the value unchanged.
     */
    public Object getAttributeFormattedValue() {
        if (attributeValue == null)
            return attributeValue;
        if (attributeType == AttributeType.DOUBLE)
            return Double.valueOf(String.valueOf(attributeValue));
        if (attributeType == AttributeType.LONG)
            return Long.valueOf(String.valueOf(attributeValue));
        if (attributeType == AttributeType.INTEGER)
            return Integer.valueOf(String.valueOf(attributeValue));
        if (attributeType == AttributeType.BOOLEAN)
            return Boolean.valueOf(String.valueOf(attributeValue));
        else
            return attributeValue;
    }

    public void setAttributeValue(Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * A null or NONE action gives "none", while DELETE gives null.
     */
    public String getActionType() {
        return actionType == null ? Action.NONE.getAction() : actionType.getAction();
    }

    public void setActionType(String actionType) {
        this.actionType = Action.fromString(actionType);
    }

    /**
     * This is true only for SET_ADD, SET_REMOVE and SET_EMPTY.
     */
    public boolean hasActionType() {
        return actionType != null && actionType != Action.NONE && actionType != Action.DELETE;
    }

    @Override
    public String toString() {
        return "Attribute {" +
                "id ='" + customerId + '\'' +
                ", id_type ='" + customerIdType + '\'' +
                ", key ='" + attributeKey + '\'' +
                ", value =" + attributeValue +
                ", action =" + actionType +
                '}';
    }

    /**
     * A null argument ends with the field null, because the last assignment overwrites the STRING
     * set above. `getAttributeType` still reports such a field as STRING.
     */
    public void setAttributeType(AttributeType attributeType) {
        if (attributeType == null){
            this.attributeType = AttributeType.STRING;
        }
        this.attributeType = attributeType;
    }

    /**
     * `valueOf` matches constant names exactly. "DOUBLE" works, but "double", null or unknown text
     * throws and falls back to STRING.
     */
    public void setAttributeType(String attributeType) {
        AttributeType type;
        try {
            type = AttributeType.valueOf(attributeType);
        }catch (Exception e){
            type = AttributeType.STRING;
        }
        this.attributeType = type;
    }

    /**
     * SET_EMPTY does not count as a set operation here, unlike `hasActionType`.
     */
    public boolean isSet(){
        return actionType == Action.SET_ADD || actionType == Action.SET_REMOVE;
    }

}

package VelroRia;

/**
 * The AMQP error of a rejected message: a described list (descriptor 0x1d) of its condition, a
 * symbol, and its description.
 */
class ErrorCondition extends OutcomeValue {

    public ErrorCondition(String condition, String description) {
        // Descriptor 0x1d is what fromValue checks for.
        setDescriptor(createUlong(0x1dL));
        setTypeCode(LIST);
        // Condition at 0 and description at 1; the getters read by these indexes.
        setField(create(SYMBOL, condition), 0);
        setField(create(STRING, description), 1);
    }

    /**
     * The error a value holds, or null when it holds none.
     */
    public static ErrorCondition fromValue(OutcomeValue value) {
        if (value instanceof ErrorCondition) {
            return (ErrorCondition) value;
        }
        // A value with the right descriptor that is not an ErrorCondition is copied into a new
        // one; it must hold fields 0 and 1.
        return value != null && value.getDescriptorCode() == 0x1d
                ? new ErrorCondition(value.getField(0).getText(), value.getField(1).getText()) : null;
    }

    public String getCondition() {
        return getField(0).getText();
    }

    public String getDescription() {
        return getField(1).getText();
    }
}

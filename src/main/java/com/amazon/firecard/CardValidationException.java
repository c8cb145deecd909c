package com.amazon.firecard;

/**
 * Exceptions thrown, typically by the constructor or validate step.
 */
public class CardValidationException extends Exception {
    private static final long serialVersionUID = 4068749690877400349L;

    public CardValidationException(String message) {
        super(message);
    }

    /**
     * Produces messages such as "Invalid field 'target'. Reason: ..." from the two parts.
     */
    public CardValidationException(String field, String constraint) {
        super("Invalid field '" + field + "'. Reason: " + constraint);
    }

}

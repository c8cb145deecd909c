/*
 * Checked exception that SerializationHelper throws around Jackson failures; the original
 * exception is kept as its cause.
 */
package com.amazon.firecard.template.utils;

/*
 * Exception that is thrown when a problem occurs during serialization
 * or deserialization of the template.
 */
public class ProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new ProcessingException.
     *
     * @param cause reason this exception was thrown
     */
    public ProcessingException(final Exception cause) {
        super(cause);
    }
}

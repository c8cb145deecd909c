package com.amazon.avod.clickstream.page;

/**
 * Shared interface for the various types of SubPageType enumerations we define for click
 * logging.  The enums don't have a unified base type and simply share the public value
 * field.
 */
public interface SubPageType {

    static boolean initialize() {
        new SubPageType() {};
        return true;
    }

    /**
     * Interface fields are implicitly static final, so initialize() runs once when this interface
     * is initialized.
     */
    boolean initialized = initialize();

}

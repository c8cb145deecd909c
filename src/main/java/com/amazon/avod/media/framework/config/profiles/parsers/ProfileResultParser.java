package com.amazon.avod.media.framework.config.profiles.parsers;

/**
 * Variable value parser interface.
 * Extending classes should define custom parsers for their typed configVariables.
 */
public interface ProfileResultParser<T> {
    /**
     * @param variableValueStr Retrieved string value for registered configVariable of type T when available.
     * @return Typed object built on specified string property value and per custom logic.
     */
    T parse(String variableValueStr);
}

package com.amazon.avod.qos.reporter;

/**
 * Represents the state of the Aloysius diagnostics sub-system.
 */
public enum AloysiusDiagnosticsState {
    Discrete,
    
    Continuous;
    
    /**
     * The reported value is the constant name, so renaming a constant changes what gets reported.
     */
    @Override
    public String toString() {
        // The reported value is the constant name, so renaming a constant changes what gets
        // reported.
        return name();
    }
}

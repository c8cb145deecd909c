// Stand-in for the device platform logging library (com.amazon.dp.logger), not served by any registry.
package com.amazon.dp.logger;

/** A logger named by a tag or a class. */
public class DPLogger extends DPLoggerBase {
    public DPLogger(String tag) {
        super(tag);
    }

    public DPLogger(Class<?> type) {
        super(type.getSimpleName());
    }
}

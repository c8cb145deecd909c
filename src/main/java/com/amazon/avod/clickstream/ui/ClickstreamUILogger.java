package com.amazon.avod.clickstream.ui;

import com.amazon.avod.util.InitializationLatch;

/**
 * The latch is handed this while the instance is still being constructed.
 */
public class ClickstreamUILogger {

    /**
     * Prevents logging from starting before this class has been initialized.
     */
    public final InitializationLatch mInitLatch = new InitializationLatch(this);


}

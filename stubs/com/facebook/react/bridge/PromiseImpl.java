// Stand-in for the React Native runtime's PromiseImpl (the JS engine and bridge cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the first value or rejection a native module settles it with, in place of passing it to JS.
 */
public class PromiseImpl implements Promise {
    private final CountDownLatch mSettled = new CountDownLatch(1);
    private volatile Object mValue;
    private volatile Throwable mRejection;

    @Override
    public void resolve(Object value) {
        if (mSettled.getCount() > 0) {
            mValue = value;
            mSettled.countDown();
        }
    }

    @Override
    public void reject(Throwable throwable) {
        if (mSettled.getCount() > 0) {
            mRejection = throwable;
            mSettled.countDown();
        }
    }

    /**
     * @return whether the promise was settled within the given time
     */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return mSettled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public Object getValue() {
        return mValue;
    }

    public Throwable getRejection() {
        return mRejection;
    }

    @Override
    public String toString() {
        return mSettled.getCount() > 0 ? "pending"
                : mRejection != null ? "rejected: " + mRejection : "resolved: " + mValue;
    }
}

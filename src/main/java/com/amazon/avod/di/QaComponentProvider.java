/*
 * Keeps a shared provider in a nested holder class; each construction creates an
 * InitializationLatch for the provider, then a new QaModule_Dagger in a volatile field.
 */
package com.amazon.avod.di;

import com.amazon.avod.util.InitializationLatch;

/**
 * Holds the QA module used for dependency injection.
 */
public class QaComponentProvider {

    public static final class SingletonHolder {
        public static final QaComponentProvider INSTANCE = new QaComponentProvider();
    }

    public volatile QaModule_Dagger mQaModule_dagger;

    public QaComponentProvider() {
        new InitializationLatch(this);
        mQaModule_dagger = new QaModule_Dagger();
    }
}

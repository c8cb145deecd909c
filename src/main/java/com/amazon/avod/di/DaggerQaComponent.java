/*
 * Exposes only a builder whose public field holds the QaModule_Dagger module.
 */
package com.amazon.avod.di;

/**
 * The QA component; its builder takes the QA module the component provides from.
 */
public final class DaggerQaComponent {
    /**
     * The private constructor means only the nested Builder is ever used.
     */
    private DaggerQaComponent() {
    }

    /** Collects the component's module. */
    public static final class Builder {
        /**
         * Stays null until a caller assigns a module.
         */
        public QaModule_Dagger qaModule_Dagger;
    }
}

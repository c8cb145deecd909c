package com.amazon.avod.di;

public final class DaggerQaComponent$Builder {
    /**
     * Stays null until a caller assigns a module.
     */
    public QaModule_Dagger qaModule_Dagger;
}

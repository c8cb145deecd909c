/*
 * Holds the app-wide QA mode in one shared instance. The mode starts as UNKNOWN, and
 * QALog.newQALog reads its mSupportsQa flag to choose between a real log and the no-op log.
 */
package com.amazon.avod.qahooks;

/**
 * Contains settings that are used to configure the app for QA
 *
 */
public class QaSettings {

    public AppMode mAppMode = AppMode.UNKNOWN;

    public enum AppMode {
        UNKNOWN(false),
        PROD(false),
        QA(true),
        DEBUG(true),;

        /**
         * Only QA and DEBUG set this true.
         */
        public final boolean mSupportsQa;

        private AppMode(final boolean supportsQa) {
            mSupportsQa = supportsQa;
        }

    }

    private QaSettings() { }

    public static class SingletonHolder {
        public static final QaSettings INSTANCE = new QaSettings();

        private SingletonHolder() { }
    }
}

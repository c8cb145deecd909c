package com.amazon.avod.qahooks;

/**
 * Core QA events, each made of a feature name and an event name.
 */
public enum CoreQAEvent implements QALog.QALoggableEvent {

    TOGGLE_QA_LOGGING("QA", "ToggleLogging"),
    NONE("None", "None"),
    TOGGLE_QA_HOOKS("QA", "ToggleHooks"),
    FEATURE_ACTIVATION("QAHooks", "FeatureActivation"),
    FEATURE_DEACTIVATION("QAHooks", "FeatureDeactivation");

    public final String mFeature;

    public final String mEvent;

    private CoreQAEvent(final String feature, final String event) {
        mFeature = feature;
        mEvent = event;
    }

    @Override
    public String toString() {
        // For example, TOGGLE_QA_LOGGING prints "QA_ToggleLogging". Several constants share a
        // feature, so the event part keeps them distinct.
        return mFeature + "_" + mEvent;
    }
}

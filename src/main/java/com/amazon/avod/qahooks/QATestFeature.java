package com.amazon.avod.qahooks;

/**
 * Marker interface that identifies feature classes used for QA testing.
 */
public interface QATestFeature {}

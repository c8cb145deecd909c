/*
 * Dagger provider whose get() returns a new QosEventModelMediaComponent on every call, served from
 * a single stateless INSTANCE.
 */
package com.amazon.avod.qos.internal.event;

import dagger.internal.Factory;

/**
 * Dagger factory for {@link QosEventModelMediaComponent}.
 */
public final class QosEventModelMediaComponent_Factory implements Factory<QosEventModelMediaComponent> {
    public static final QosEventModelMediaComponent_Factory INSTANCE = new QosEventModelMediaComponent_Factory();

    @Override
    public QosEventModelMediaComponent get() {
        return new QosEventModelMediaComponent();
    }
}

/*
 * Provides an Action with no fields of its own, built through a Builder that needs only an id and
 * copied through a constructor that accepts any Action.
 */
package com.amazon.firecard.action;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A {@link SimpleAction} is just an Action with no additional data fields.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class SimpleAction extends Action {

    private SimpleAction() {}

    public static final class Builder extends Action.Builder<SimpleAction, SimpleAction.Builder> {

        public Builder(String id) {
            super(id);
        }

        @Override
        public SimpleAction create() {
            return new SimpleAction(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }

    public SimpleAction(Builder builder) {
        super(builder);
    }

    @Override
    public Action copy() {
        return new SimpleAction(this);
    }

    /**
     * Accepts any Action, not only a SimpleAction, so the base state of another action type can be
     * turned into a plain one.
     */
    public SimpleAction(Action action) {
        super(action);
    }
}

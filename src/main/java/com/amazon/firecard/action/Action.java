/*
 * Abstract base for actions attached to a card, with display text, an optional action type and an
 * enabled flag. Subclasses create instances through the generic Builder, which gathers the values.
 * The Action(Builder) constructor copies them into the action, and validate then demands non-empty
 * display text on the built object. The copy constructor supports the abstract copy required by
 * Copyable. Because of the class-id type annotation, Jackson writes the concrete subclass name
 * with each action so reads restore the right subclass.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.BaseBuilder;
import com.amazon.firecard.template.utils.Copyable;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Abstract parent class representing an action that can be associated with a card.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public abstract class Action implements Copyable {

    /**
     * Abstract builder to be used by specific action implementations to instantiate actions.
     *
     * @param <A> the {@link Action} class that this builder instantiates.
     * @param <B> the builder that extends from this builder class, ideally the class itself.
     */
    public abstract static class Builder<A extends Action, B extends Builder> extends BaseBuilder<A, B> {

        // Required
        private final String displayText;

        // Optional
        private String actionType;
        /**
         * Defaults to true, so built actions are enabled unless withEnabled(false) is called.
         */
        private boolean enabled = true;

        /**
         * Default builder constructor.
         */
        public Builder(String displayText) {
            // Not checked here; a null or empty value is caught only when validate runs on the
            // built action.
            this.displayText = displayText;
        }

        /**
         * Sets an action type for the Action.
         *
         * @param actionType the action type
         * @return this builder instance.
         */
        public B withActionType(String actionType) {
            this.actionType = actionType;
            // Returns the B type, so chained calls keep the concrete builder type of the subclass.
            return getBuilder();
        }

        /**
         * Sets an enabled value for the Action.
         * The default is {@code true}.
         *
         * @param enabled Whether to set this action as enabled or disabled
         * @return this builder instance.
         */
        public B withEnabled(boolean enabled) {
            this.enabled = enabled;
            return getBuilder();
        }

        @Override
        public void validate(A action) throws ValidationException {
            // Checks the built action, not the builder, so it sees the display text that the
            // Action(Builder) constructor copied.
            ValidationUtils.checkNotEmpty(action.getDisplayText(), "display text");
        }
    }

    /**
     * Not final, so the no-argument constructor can leave them at defaults for Jackson to fill
     * field by field.
     */
    private String actionType;
    private String displayText;
    private boolean enabled = true;

    /**
     * Empty constructor.
     */
    public Action() {
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Action)) {
            return false;
        }

        final Action action = (Action) o;
        // The test uses instanceof, so two actions of different subclasses with equal fields
        // compare equal unless a subclass overrides equals.
        return (actionType != null ? actionType.equals(action.actionType) : action.actionType == null) &&
                (displayText != null ? displayText.equals(action.displayText) : action.displayText == null) &&
                enabled == action.enabled;
    }

    /**
     * Returns the actionType for this Action
     *
     * @return the actionType
     */
    public String getActionType() {
        return actionType;
    }

    /**
     * Returns the displayText for this Action
     *
     * @return the displayText
     */
    public String getDisplayText() {
        return displayText;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((actionType == null) ? 0 : actionType.hashCode());
        result = prime * result + ((displayText == null) ? 0 : displayText.hashCode());
        // Enabled adds 0 and disabled adds 1. With both strings null the result is 1, then 31,
        // then 961, then 29791 when enabled or 29792 when disabled.
        result = prime * result + (enabled ? 0 : 1);
        return result;
    }

    /**
     * Returns enabled for this Action
     *
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns copied Action
     */
    @Override
    public abstract Action copy();

    /**
     * Instantiates an {@code Action} using the specified builder.
     *
     * @param builder the builder to instantiate from.
     */
    public Action(Builder<? extends Action, ? extends Builder> builder) {
        // Reads the builder's private fields directly, which Java allows because Builder is nested
        // in Action.
        actionType = builder.actionType;
        displayText = builder.displayText;
        enabled = builder.enabled;
    }

    /**
     * Instantiates an {@code Action} using an existing action.
     *
     * @param action the existing {@code Action} to copy values from
     */
    public Action(Action action) {
        // Strings are immutable and enabled is a primitive, so this field-by-field copy shares no
        // mutable state with the source.
        this.actionType = action.actionType;
        this.displayText = action.displayText;
        this.enabled = action.enabled;
    }
}

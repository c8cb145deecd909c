/*
 * Wraps another Action to mark it as needing a network connection. The Builder takes the wrapped
 * action, reuses its display text for this action, and refuses any attempt to set an action type.
 * Creating from the builder keeps the given wrapped instance, while copy() duplicates it through
 * CopyUtils.copy.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * <code>NetworkDependentAction</code> wraps an Action that requires a network connection.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class NetworkDependentAction extends Action {
    /**
     * The action this wraps.
     */
    private Action baseAction;

    /**
     * Default (Jackson) constructor
     */
    public NetworkDependentAction() {
        super();
    }

    /**
     * Returns the {@link Action} that this action wraps.
     * @return The base action this wraps.
     */
    public Action getBaseAction() {
        return this.baseAction;
    }

    @Override
    public Action copy() {
        return new NetworkDependentAction(this);
    }

    private NetworkDependentAction(final Builder builder) {
        super(builder);

        this.baseAction =  builder.baseAction;
    }

    private NetworkDependentAction(final NetworkDependentAction that) {
        super(that);

        // Passed to CopyUtils.copy instead of being shared, unlike the builder path, which keeps
        // the given reference.
        this.baseAction = CopyUtils.copy(that.baseAction);
    }

    public static final class Builder extends Action.Builder<NetworkDependentAction, Builder> {
        private final Action baseAction;

        public Builder(final Action baseAction) {
            // baseAction is dereferenced before it is stored, so a null base action fails here
            // with NullPointerException rather than in validate.
            super(baseAction.getDisplayText());

            this.baseAction = baseAction;
        }

        @Override
        public NetworkDependentAction create() {
            return new NetworkDependentAction(this);
        }

        /**
         * The action type of a <code>NetworkDependentAction</code> cannot be set.
         * <p>
         * Any attempts to set it will result in an UnsupportedOperationException.
         * @param actionName the action type to use for the action.
         * @return never returns normally.
         */
        @Override
        public Builder withActionType(final String actionName) {
            throw new UnsupportedOperationException("Cannot define the actionType of a NetworkDependentAction");
        }

        @Override
        public void validate(final NetworkDependentAction action) throws ValidationException {
            // Only the presence of the wrapped action is checked here.
            ValidationUtils.checkNotNull(action.getBaseAction(), "base action");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}

/*
 * Represents an action that carries a single URI for a browser to open. The Builder takes the URI
 * and an id, and create passes the builder to a constructor that copies the URI. validate rejects
 * an empty URI on the built action. equals, hashCode and toString add the URI to Action's own
 * handling, and copy() makes a second instance through the copy constructor.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Represents a Card Action that launches a website on the Fire TV browser.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class WebUriAction extends Action {

    private String uri;

    public WebUriAction() {}

    /**
     * Builder for {@link WebUriAction} instances.
     */
    public static final class Builder extends Action.Builder<WebUriAction, Builder> {

        private final String uri;

        /**
         * Create a new {@link WebUriAction.Builder} instance.
         * @param uri the uri that will be supplied to the browser
         * @param id String representing the unique id of the action. These can be reused across
         *           cards.
         */
        public Builder(String uri, String id) {
            super(id);
            this.uri = uri;
        }

        /**
         * Reads the uri from the action being validated, which create filled from this builder's
         * uri, so the builder and the action cannot disagree here.
         */
        @Override
        public void validate(final WebUriAction action)
                throws ValidationException {
            ValidationUtils.checkNotEmpty(action.uri, "uri");
        }

        @Override
        public WebUriAction create() {
            return new WebUriAction(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The inherited Action fields must match first; the URI comparison then treats two null
        // URIs as equal.
        if (o instanceof WebUriAction && super.equals(o)) {
            final WebUriAction that = (WebUriAction) o;
            return uri != null ? uri.equals(that.uri) : that.uri == null;
        }
        return false;
    }

    /**
     * @return the uri that will be delivered to the browser when the target is launched.
     */
    public String getUri() {
        return uri;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null URI adds 0, which keeps hashCode consistent with equals, since equals also treats
        // null URIs as equal.
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the URI is printed; the inherited Action fields do not appear in the result.
        return new StringBuilder("WebUriAction{")
                .append("uri='").append(uri).append('\'')
                .append('}').toString();
    }

    public WebUriAction(final Builder builder) {
        super(builder);
        this.uri = builder.uri;
    }

    @Override
    public WebUriAction copy() {
        return new WebUriAction(this);
    }

    public WebUriAction(final WebUriAction webUriAction) {
        super(webUriAction);
        this.uri = webUriAction.uri;
    }
}

/*
 * Holds a type and content string pair parsed from JSON. Jackson calls the Builder's type and
 * content methods for matching properties, and each rejects null. Then build() passes the builder
 * to the public constructor, which copies both fields. Unknown properties are skipped.
 */
package com.amazon.avod.ads.api.livetracking;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 *   This class represents the Extensions to be used.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = Extension.Builder.class)
public class Extension {

    private final String mType;

    private final String mContent;

    /**
     * Public, so code can also build an instance from a Builder directly. A null builder throws
     * NullPointerException before any field is read.
     */
    public Extension(@Nonnull final Builder builder) {
        Preconditions.checkNotNull(builder, "builder");
        mType = builder.mType;
        mContent = builder.mContent;
    }

    public String getContent() {
        return mContent;
    }

    public String getType() {
        return mType;
    }

    /**
     * Builder for Extension
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class Builder {

        /**
         * Either field stays null when its property is absent, because the null checks run only
         * inside the setters.
         */
        private String mType;

        private String mContent;

        public Builder content(@Nonnull final String content) {
            Preconditions.checkNotNull(content, "content");
            mContent = content;
            return this;
        }

        public Builder type(@Nonnull final String type) {
            Preconditions.checkNotNull(type, "type");
            mType = type;
            return this;
        }

        public Extension build() {
            return new Extension(this);
        }
    }
}

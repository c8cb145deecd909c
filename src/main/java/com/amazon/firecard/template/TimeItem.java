package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.Objects;

/**
 * Represents an item with time information.
 */
public class TimeItem extends Item {
    /** The time. */
    private long time;

    /** The string format. */
    private String stringFormat;

    /**
     * Builder for an item with time information.
     */
    public static final class Builder extends Item.Builder<TimeItem, TimeItem.Builder> {

        private long time;

        private String stringFormat;

        public Builder(final long time, final String stringFormat) {
            this.time = time;
            this.stringFormat = stringFormat;
        }

        /** {@inheritDoc} */
        @Override
        public TimeItem create() {
            return new TimeItem(this);
        }

        @Override
        public void validate(final TimeItem item) throws ValidationException {
            // time and stringFormat are taken as given; only validate applies the checks below.
            ValidationUtils.checkNotNull(item.time, "time");
            ValidationUtils.checkNotNull(item.stringFormat, "stringFormat");
        }

        /** {@inheritDoc} */
        @Override
        public TimeItem.Builder getBuilder() {
            return this;
        }
    }

    /**
     * Constructor for JSON deserialization.
     */
    public TimeItem() {}

    /**
     * Constructor for a TimeItem.
     * @param builder The builder to create this Item from.
     */
    public TimeItem(final Builder builder) {
        super(builder);
        // Builder values are read directly, so the builder can be reused after create.
        this.time = builder.time;
        this.stringFormat = builder.stringFormat;
    }

    /**
     * @return The time.
     */
    public long getTime() {
        return this.time;
    }

    /**
     * @return The string format.
     */
    public String getStringFormat() {
        return this.stringFormat;
    }

    /** {@inheritDoc} */
    @Override
    public com.amazon.firecard.template.Item copy() {
        // Returns a new TimeItem through the copy constructor below.
        return new TimeItem(this);
    }

    /**
     * Copy Constructor.
     * @param src The TimeItem to copy.
     */
    public TimeItem(final TimeItem src) {
        super(src);
        // Both fields are copied by value; the format string is shared.
        this.time = src.time;
        this.stringFormat = src.stringFormat;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TimeItem timeItem = (TimeItem) o;
        // Objects.equals on the long fields boxes both, so time is compared by value. The parent
        // fields are compared last.
        return Objects.equals(this.time, timeItem.time)
                && Objects.equals(this.stringFormat, timeItem.stringFormat)
                && super.equals(timeItem);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts that equals compares.
        return Objects.hash(super.hashCode(), time, stringFormat);
    }
}

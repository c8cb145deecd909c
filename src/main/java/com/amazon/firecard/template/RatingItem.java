/*
 * Holds a rating for display: a value between zero and a maximum, the step by which the value
 * moves, a rating count and an optional description, serialized by Jackson with its concrete class
 * name. Only the builder or the copy constructor can make one, because the constructors are
 * private. The builder starts from defaults, lets the caller override each field, creates the item
 * and then validates how value, maximum and step relate to each other.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
/**
 * A rating item that allows displaying a user selected value.
 * The maximum value is {@link RatingItem#maxValue}
 * the minimum value is 0.
 */
public class RatingItem extends Item {

    private int maxValue;
    private float value;
    private float step;
    private int ratingCount;
    private TextItem description;

    public TextItem description() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RatingItem ratingItem = (RatingItem) o;
        // Objects.equals boxes the primitives, so floats are compared as Float objects: 0.0f and
        // -0.0f differ, and NaN equals NaN, which matches the boxed hashing used in hashCode.
        return !(!Objects.equals(maxValue, ratingItem.maxValue) ||
                !Objects.equals(value, ratingItem.value) ||
                !Objects.equals(step, ratingItem.step) ||
                !Objects.equals(ratingCount, ratingItem.ratingCount) ||
                !Objects.equals(description, ratingItem.description) ||
                !super.equals(ratingItem));
    }

    @Override
    public int hashCode() {
        // Hashes the base Item hash together with every field that equals compares.
        return Objects
                .hash(super.hashCode(), maxValue, value, step, ratingCount, description);
    }

    /**
     * @return the maximum rating value allowed
     */
    public int maxValue() {
        return maxValue;
    }

    /**
     * @return the rating count associated with the current rating
     */
    public int ratingCount() {
        return ratingCount;
    }

    /**
     * @return the step by which the value can be incremented
     */
    public float step() {
        return step;
    }

    /**
     * @return the rating value
     */
    public float value() {
        return value;
    }

    /** @see Builder */
    private RatingItem() {
    }

    private RatingItem(RatingItem item) {
        super(item);
        this.maxValue = item.maxValue;
        this.value = item.value;
        this.step = item.step;
        this.ratingCount = item.ratingCount;
        // The description is assigned rather than copied, so the copy and the source share the
        // same TextItem.
        this.description = item.description;
    }

    @Override
    public RatingItem copy() {
        return new RatingItem(this);
    }

    private RatingItem(Builder builder) {
        super(builder);
        this.maxValue = builder.maxValue;
        this.value = builder.value;
        this.step = builder.step;
        this.ratingCount = builder.ratingCount;
        this.description = builder.description;
    }

    /**
     * The full rating item builder.
     */
    public static final class Builder
            extends Item.Builder<RatingItem, Builder> {


        /**
         * A builder that sets nothing but the value gets a maximum of 5, a rating count of 0 and a
         * step of 0.1.
         */
        private static final int DEFAULT_MAX_VALUE = 5;
        private static final int DEFAULT_RATING_COUNT = 0;
        private static final float DEFAULT_STEP = 0.1f;

        private int maxValue = DEFAULT_MAX_VALUE;
        private float value;
        private int ratingCount = DEFAULT_RATING_COUNT;
        private float step = DEFAULT_STEP;
        private TextItem description;

        public Builder withDescription(TextItem description) {
            this.description = description;
            return this;
        }

        public Builder withMaxValue(int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder withRatingCount(int ratingCount) {
            this.ratingCount = ratingCount;
            return this;
        }

        public Builder withStep(float step) {
            this.step = step;
            return this;
        }

        public Builder withValue(float value) {
            this.value = value;
            return this;
        }

        @Override
        public RatingItem create() {
            return new RatingItem(this);
        }

        @Override
        public void validate(RatingItem item) throws ValidationException {
            ValidationUtils.checkNotNull(item.value, "value");
            // The checks pass in the sign of each comparison and require maxValue > 0, value >= 0,
            // maxValue >= value, maxValue > step and step > 0. With the defaults and
            // withValue(3.5f) every check passes, but withValue(5.5f) fails because the maximum of
            // 5 is below the value, and withStep(5f) fails because the step is not below the
            // maximum.
            ValidationUtils.checkGreaterComparedTo(Integer.compare(item.maxValue, 0),
                    "maxValue", "0");
            ValidationUtils
                    .checkGreaterOrEqualComparedTo(Float.valueOf(item.value).compareTo(0f),
                            "value", "0");
            // The int maximum is widened to float before the comparison. Float.compareTo ranks NaN
            // above every number, so a NaN value passes value >= 0 but fails here.
            ValidationUtils.checkGreaterOrEqualComparedTo(Float.valueOf(item.maxValue)
                            .compareTo(Float.valueOf(item.value)),
                    "maxValue", "value");
            ValidationUtils.checkGreaterComparedTo(Float.valueOf(item.maxValue)
                            .compareTo(Float.valueOf(item.step)),
                    "maxValue", "step");
            ValidationUtils.checkGreaterComparedTo(Float.valueOf(item.step).compareTo(0f), "step",
                    "zero");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}

/*
 * Pairs a descriptive image item with a time item as one Item subclass. A Builder receives both
 * parts up front, create builds the item from them, and validate checks the built item's two
 * fields for null. The copy constructor behind copy duplicates both parts through CopyUtils.copy.
 * equals and hashCode extend the base Item's versions with the two parts.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson writes the concrete class name into the JSON, so reading it back yields this subclass
 * rather than a plain Item.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class TimedDescriptiveImageItem extends Item {
    private DescriptiveImageItem imageItem;
    private TimeItem timeItem;

    /**
     * Leaves both parts null; being private, only code in this class or reflection can call it.
     */
    private TimedDescriptiveImageItem() {
    }

    public TimedDescriptiveImageItem(Builder builder) {
        super(builder);
        this.imageItem = builder.imageItem;
        this.timeItem = builder.timeItem;
    }

    public TimedDescriptiveImageItem(TimedDescriptiveImageItem other) {
        super(other);
        this.imageItem = CopyUtils.copy(other.imageItem);
        this.timeItem = CopyUtils.copy(other.timeItem);
    }

    public DescriptiveImageItem getImageItem() {
        return this.imageItem;
    }

    public TimeItem getTimeItem() {
        return this.timeItem;
    }

    @Override
    public Item copy() {
        return new TimedDescriptiveImageItem(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null o fails instanceof, and since the class is final, instanceof matches only this
        // exact type.
        if (!(o instanceof TimedDescriptiveImageItem) || !super.equals(o)) return false;
        TimedDescriptiveImageItem item = (TimedDescriptiveImageItem) o;
        return (imageItem != null ? imageItem.equals(item.imageItem) : item.imageItem == null)
                && (timeItem != null ? timeItem.equals(item.timeItem) : item.timeItem == null);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // A null part adds 0, matching equals, which treats two null parts as equal.
        result = result * 31 + (imageItem == null ? 0 : imageItem.hashCode());
        result = result * 31 + (timeItem == null ? 0 : timeItem.hashCode());

        return result;
    }

    public static final class Builder extends Item.Builder<TimedDescriptiveImageItem, Builder> {
        private final DescriptiveImageItem imageItem;
        private final TimeItem timeItem;

        public Builder(DescriptiveImageItem imageItem, TimeItem timeItem) {
            this.imageItem = imageItem;
            this.timeItem = timeItem;
        }

        @Override
        public void validate(TimedDescriptiveImageItem item) throws ValidationException {
            // Checks the built item rather than the builder, so a null passed to the Builder
            // constructor surfaces here.
            ValidationUtils.checkNotNull(item.imageItem, "imageItem");
            ValidationUtils.checkNotNull(item.timeItem, "timeItem");
        }

        @Override
        public TimedDescriptiveImageItem create() {
            return new TimedDescriptiveImageItem(this);
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}

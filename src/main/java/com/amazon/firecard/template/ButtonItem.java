/*
 * Models a button as an Item with an optional style string. A builder sets the style, and its
 * validate method requires a primary action. Copying and equality carry the style on top of the
 * Item fields.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * An Item to display a Button element.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ButtonItem extends Item {

    /**
     * The style is a free-form string that nothing here checks, so it may be null.
     */
    private String buttonStyle;

    public ButtonItem() {
        //empty no-arg constructor for object mapper
    }

    /**
     * The copy constructor copies the Item fields and takes the same style string.
     */
    private ButtonItem(ButtonItem item) {
        super(item);
        buttonStyle = item.buttonStyle;
    }

    @Override
    public ButtonItem copy() {
        return new ButtonItem(this);
    }

    private ButtonItem(Builder builder) {
        super(builder);
        buttonStyle = builder.buttonStyle;
    }

    public String getButtonStyle() {
        return buttonStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses of ButtonItem, and null fails this test.
        if (o instanceof ButtonItem) {
            if (super.equals(o)) {
                ButtonItem item = (ButtonItem) o;
                // Objects.equals makes two null styles match.
                return Objects.equals(buttonStyle, item.buttonStyle) && super.equals(item);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // This combines the Item hash with the style, and a null style is allowed.
        return Objects.hash(super.hashCode(), buttonStyle);
    }

    public static final class Builder extends
            Item.Builder<ButtonItem, ButtonItem.Builder> {

        private String buttonStyle;

        public Builder() {

        }

        public Builder withButtonStyle(String buttonStyle) {
            this.buttonStyle = buttonStyle;
            return this;
        }

        @Override
        public ButtonItem create() {
            return new ButtonItem(this);
        }

        @Override
        public void validate(ButtonItem item) throws ValidationException {
            ValidationUtils.checkNotNull(item.getPrimaryAction(), "primaryAction");
        }

        @Override
        public ButtonItem.Builder getBuilder() {
            return this;
        }
    }
}

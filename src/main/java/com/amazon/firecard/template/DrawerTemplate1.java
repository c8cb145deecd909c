/*
 * Defines the drawer template with the fixed id 1001: a required Description, one or two footer
 * text items, up to two buttons, and an optional rating item and options menu. Builder collects
 * these values, create builds the template, and validate checks the limits against the built
 * template's fields. The builder constructor copies the two lists into new ArrayLists, while the
 * copy constructor passes every field through CopyUtils. equals and hashCode cover all five fields
 * plus the parent state. The template reports zero items and refuses removal.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Data Structure for Drawer Template (Template Id = 1001).
 * <p>
 * {@link JsonTypeInfo} annotation is for polymorphic deserialization
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class DrawerTemplate1 extends Template {

    /**
     * Builder class to create {@link DrawerTemplate1}
     */
    public static final class Builder extends Template.Builder<DrawerTemplate1, Builder> {

        /**
         * Description
         */
        private Description description;

        /**
         * List of footer
         */
        private List<TextItem> footers;

        /**
         * Rating Item
         */
        private RatingItem ratingItem;

        /**
         * List of button
         */
        private List<ButtonItem> buttons;

        /**
         * More Options
         */
        private OptionsMenu optionsMenu;

        /**
         * Maximum number of buttons
         */
        private static final int MAX_BUTTONS = 2;

        /**
         * Maximum number of footer items
         */
        private static final int MAX_FOOTER_ITEMS = 2;

        /**
         * Constructor for {@link Builder} class.
         *
         * @param description {@link Description}
         * @param footer      {@link TextItem} text item
         */
        public Builder(Description description, TextItem footer) {
            // Wraps the single footer in a new list; a null footer becomes a list element that
            // validate's per-footer null check then sees.
            this.buttons = new ArrayList<>();
            this.footers = new ArrayList<>();
            this.description = description;
            this.footers.add(footer);
        }

        /**
         * Constructor for {@link Builder} class.
         *
         * @param description {@link Description}
         * @param footers     List of{@link TextItem} text item
         */
        public Builder(Description description, List<TextItem> footers) {
            // Keeps the caller's list itself. It must be non-null, because create copies it with
            // new ArrayList.
            this.buttons = new ArrayList<>();
            this.description = description;
            this.footers = footers;
        }

        @Override
        public Builder getBuilder() {
            return this;
        }

        /**
         * Inserts a button after all the buttons currently in the template
         *
         * @param button {@link ButtonItem}
         * @return {@link Builder}
         */
        public Builder withButton(ButtonItem button) {
            // Appends in call order; the limit of two is checked only in validate.
            this.buttons.add(button);
            return this;
        }

        /**
         * Provide a list of buttons to be added to the template
         *
         * @param buttons {@link List<ButtonItem>} buttons
         * @return {@link Builder}
         */
        public Builder withButtons(List<ButtonItem> buttons) {
            // Replaces rather than appends: earlier buttons are cleared first. A null argument
            // fails in addAll after the clear.
            this.buttons.clear();
            this.buttons.addAll(buttons);
            return this;
        }

        /**
         * Setter for the optional options menu
         *
         * @param menu {@link OptionsMenu} more options menu
         * @return {@link Builder}
         */
        public Builder withMoreOptions(OptionsMenu menu) {
            this.optionsMenu = menu;
            return this;
        }

        /**
         * Setter for the optional Rating Item
         *
         * @param ratingItem {@link RatingItem}
         * @return {@link Builder}
         */
        public Builder withRatingItem(RatingItem ratingItem) {
            this.ratingItem = ratingItem;
            return this;
        }

        /**
         * Build and return an {@link DrawerTemplate1} object with the values currently
         * stored in this builder.
         *
         * @return {@link DrawerTemplate1}
         */
        @Override
        public DrawerTemplate1 create() {
            // Passes this builder to the private constructor; no validation happens in this step.
            return new DrawerTemplate1(this);
        }

        /**
         * Validate description, item counts, etc.
         */
        @Override
        public void validate(DrawerTemplate1 template) throws ValidationException {
            // These checks read the created template's fields, not the builder's.
            ValidationUtils.checkNotNull(template.description, "description");
            ValidationUtils.checkNotEmpty(template.footers, "footers");
            // Integer.compare(MAX_BUTTONS, size) gives 1 for one button, 0 for two and -1 for
            // three, so the helper receives a negative value once the list holds more than two.
            ValidationUtils.checkGreaterOrEqualComparedTo(Integer.compare(MAX_BUTTONS, template.buttons.size()), "MAX_BUTTONS", "number of buttons");
            // Same compare pattern for footers against MAX_FOOTER_ITEMS of 2; the non-empty check
            // above covers the lower end.
            ValidationUtils.checkGreaterOrEqualComparedTo(Integer.compare(MAX_FOOTER_ITEMS, template.footers.size()), "MAX_FOOTER_ITEMS", "number of footers items");

            // The count checks run before the element checks, so an over-long list is examined
            // before its null entries.
            for (ButtonItem button : template.buttons) {
                ValidationUtils.checkNotNull(button, "button");
            }

            for (TextItem footer : template.footers) {
                ValidationUtils.checkNotNull(footer, "footer");
            }

        }
    }

    /**
     * Description of the template
     */
    private Description description;

    /**
     * Footer of the template
     */
    private List<TextItem> footers;

    /**
     * Rating item of the template
     */
    private RatingItem ratingItem;

    /**
     * Buttons part of the template
     */
    private List<ButtonItem> buttons;

    /**
     * More options menu part of the template
     */
    private OptionsMenu optionsMenu;

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A subclass instance can pass the instanceof test; super.equals compares the Template
        // state.
        if (!(obj instanceof DrawerTemplate1) || !super.equals(obj)) {
            return false;
        }
        DrawerTemplate1 other = (DrawerTemplate1) obj;
        // Objects.equals treats two nulls as equal, so templates with no rating item or no menu
        // compare equal on those fields.
        return Objects.equals(description, other.description) && Objects.equals(ratingItem, other.ratingItem) &&
                Objects.equals(footers, other.footers) && Objects.equals(buttons, other.buttons) &&
                Objects.equals(optionsMenu, other.optionsMenu) && super.equals(other);
    }

    @Override
    public int getTemplateId() {
        // A constant id; this Builder takes no template id.
        return 1001;
    }

    @Override
    public List<? extends ImageItem> getImages() {
        // No images; returns null, not an empty list.
        return null;
    }

    /**
     * Return the first footer
     *
     * @return first element of {@link List<TextItem>} text items
     */
    @Override
    public TextItem getFooter() {
        // Reads index 0, so this relies on a non-empty footer list, which validate checks.
        return this.footers.get(0);
    }

    /**
     * Return footers as a list
     *
     * @return {@link List<TextItem>} text items
     */
    public List<TextItem> getFooters() {
        // Returns the stored list itself, so changes made by a caller alter this template and its
        // equals and hashCode results.
        return this.footers;
    }

    /**
     * Description for {@code this} element
     *
     * @return {@link Description}
     */
    public Description getDescription() {
        return this.description;
    }

    /**
     * List of button items
     *
     * @return {@link List<ButtonItem>} buttons
     */
    public List<ButtonItem> getButtonItems() {
        // Also the stored list itself, as with getFooters.
        return this.buttons;
    }

    /**
     * Getter for the Rating Item
     *
     * @return {@link RatingItem}
     */
    public RatingItem getRatingItem() {
        return this.ratingItem;
    }

    /**
     * Getter for more options menu
     *
     * @return {@link OptionsMenu}
     */
    public OptionsMenu getOptionsMenu() {
        return this.optionsMenu;
    }

    /**
     * Returns the number of items associated with the template.
     *
     * @return number of items in the template
     */
    @Override
    public int getItemCount() {
        // Reports zero items; footers, buttons, rating and menu are not counted.
        return 0;
    }

    /**
     * Items cannot be removed from this template.
     *
     * @param item the item to be removed
     * @return always false
     */
    @Override
    public boolean removeItem(Item item) {
        // Items cannot be removed.
        return false;
    }

    /**
     * Constructor for JsonSerializer
     */
    @SuppressWarnings("unused")
    private DrawerTemplate1() {
        /*
         * default constructor for Jackson.
         */
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same fields that equals compares, with the parent hash first.
        return Objects.hash(super.hashCode(), description, ratingItem, footers, buttons, optionsMenu);
    }

    /**
     * Builder constructor for {@link DrawerTemplate1}
     *
     * @param builder
     */
    private DrawerTemplate1(Builder builder) {
        super(builder);
        // The lists go into new ArrayLists, so later builder calls such as withButtons do not
        // reach the template. The elements inside the lists, and the description, rating item and
        // menu, are the builder's own objects.
        description = builder.description;
        footers = new ArrayList<>(builder.footers);
        ratingItem = builder.ratingItem;
        buttons = new ArrayList<>(builder.buttons);
        optionsMenu = builder.optionsMenu;
    }

    /**
     * Creates a deep copy of this template.
     *
     * @return the copy
     */
    @Override
    public DrawerTemplate1 copy() {
        // The copy has the runtime class DrawerTemplate1.
        return new DrawerTemplate1(this);
    }

    /**
     * Copy constructor for {@link DrawerTemplate1}
     *
     * @param drawerTemplate {@link DrawerTemplate1} object
     */
    private DrawerTemplate1(DrawerTemplate1 drawerTemplate) {
        super(drawerTemplate);
        // Unlike the builder constructor, every field here passes through CopyUtils.
        description = CopyUtils.copy(drawerTemplate.description);
        footers = CopyUtils.copyList(drawerTemplate.footers);
        ratingItem = CopyUtils.copy(drawerTemplate.ratingItem);
        buttons = CopyUtils.copyList(drawerTemplate.buttons);
        optionsMenu = CopyUtils.copy(drawerTemplate.optionsMenu);
    }
}

/*
 * Identifies a Kindle library item by ASIN and BookType, with an optional ref marker and a map of
 * extra values. The Builder collects these. The constructor taking a Builder derives bookId once,
 * by passing the ASIN and type to AmznBookID and keeping its serialized form, while the copy
 * constructor reuses the stored bookId. getExtras never returns null and is read-only, and
 * validate requires the ASIN, type and derived book id.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.kcpmodels.BookType;
import com.amazon.firecard.kcpmodels.internal.AmznBookID;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides an action that identifies a piece of content in the Kindle library, along with
 * optional extra data.
 * <p>
 * The book to open is identified by its ASIN and book type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class KindleLibraryContentAction extends Action {
    /**
     * The ASIN to use in opening the book.
     */
    private String asin;

    /**
     * The BookType for this book.
     */
    private BookType type;

    /**
     * The book id to use, calculated from an ASIN and book type.
     */
    private String bookId;

    /**
     * The ref marker for this book.
     */
    private String refMarker;

    /**
     * Stays null until the builder adds a value; getExtras maps null to an empty map.
     */
    private Map<String, Object> extras;

    /**
     * Convenience constructor that allows easy Jackson support.
     */
    public KindleLibraryContentAction() {
        super();
    }

    /**
     * Returns the ASIN of the book to open with this action.
     *
     * @return the ASIN of the book to open.
     */
    public String getAsin() {
        return this.asin;
    }

    /**
     * Returns the book id of the book to open.
     *
     * @return the book id to be opened by this action.
     */
    public String getBookId() {
        return this.bookId;
    }

    /**
     * Returns the value associated with this extras key from the full set of extras.
     *
     * @param key the key for the extras value to retrieve.
     * @return the Object whose key matches; null if no such object exists.
     */
    public Object getExtra(final String key) {
        return getExtras().get(key);
    }

    /**
     * Returns the full list of extras associated with this object. This Map is immutable;
     * any attempts to insert into it will fail.
     *
     * @return the full list of extras associated with this object.
     */
    public Map<String, Object> getExtras() {
        // Because null becomes an empty map, getExtra on an action built without extras returns
        // null instead of failing.
        return this.extras == null ? Collections.<String, Object> emptyMap() : Collections.unmodifiableMap(extras);
    }

    /**
     * Returns the reference marker of the Kindle library content.
     *
     * @return the reference marker of the Kindle library content.
     */
    public String getRefMarker() {
        return this.refMarker;
    }

    /**
     * Returns the type of item to open.
     *
     * @return the type of item to open.
     */
    public BookType getType() {
        return this.type;
    }

    public KindleLibraryContentAction(final Builder builder) {
        super(builder);

        this.asin   = builder.asin;
        this.type   = builder.type;
        // The book id is computed from the ASIN and type held at build time. There is no builder
        // setter for it, so changing asin or type on the builder affects only actions created
        // afterwards.
        this.bookId = new AmznBookID(asin, type).getSerializedForm();

        this.refMarker = builder.refMarker;

        // The map is copied so later withExtra calls on the builder do not reach this action.
        this.extras = (builder.extras != null) ? new HashMap<String, Object>(builder.extras) : null;
    }

    @Override
    public KindleLibraryContentAction copy() {
        return new KindleLibraryContentAction(this);
    }

    /**
     * Copy constructor to support chainability between copies of this class.
     */
    public KindleLibraryContentAction(final KindleLibraryContentAction that) {
        super(that);

        this.asin   = that.asin;
        this.type   = that.type;
        // Copied rather than recomputed, so making a copy never calls AmznBookID.
        this.bookId = that.bookId;

        this.refMarker = that.refMarker;

        // The copy refers to the same extras map object as the source.
        this.extras = that.extras;
    }

    /**
     * Builder for instances of this class.
     */
    public static final class Builder extends Action.Builder<KindleLibraryContentAction, Builder> {
        private String   asin;
        private BookType type;

        private String refMarker;

        private Map<String, Object> extras;

        /**
         * Initializes a builder for the given book.
         *
         * @param asin the ASIN of the book to open.
         * @param type the type of the book to open.
         * @param refMarker the reference marker of the book.
         * @param displayText the display text for the category this action represents.
         */
        public Builder(final String asin, final BookType type, final String refMarker, final String displayText) {
            super(displayText);

            // The with methods below can overwrite each of these before create().
            this.asin      = asin;
            this.type      = type;
            this.refMarker = refMarker;
        }

        /**
         * Sets the ASIN for the book to open with this action.
         *
         * @param asin the ASIN of the book to open using this action.
         * @return the builder configured with the ASIN.
         */
        public Builder withAsin(final String asin) {
            this.asin = asin;

            return getBuilder();
        }

        /**
         * Adds a new extras key to the set of extra properties associated with the book to open.
         *
         * @param key the key whose associated value is to be added.
         * @param value the Object to be added for the provided key.
         * @return the builder for further use.
         */
        public Builder withExtra(final String key, final Object value) {
            if (this.extras == null) {
                this.extras = new HashMap<String, Object>();
            }

            // put replaces any earlier value for the key, and null values are stored and read back
            // as null.
            extras.put(key, value);

            return getBuilder();
        }

        /**
         * Sets the reference marker for the book.
         *
         * @param refMarker the new reference marker for the book.
         * @return the builder for further use.
         */
        public Builder withRefMarker(final String refMarker) {
            this.refMarker = refMarker;

            return getBuilder();
        }

        /**
         * Sets the type of item to open.
         *
         * @param type the type of book to open.
         * @return the builder for further use.
         */
        public Builder withType(final BookType type) {
            this.type = type;

            return getBuilder();
        }

        @Override
        public KindleLibraryContentAction create() {
            return new KindleLibraryContentAction(this);
        }

        @Override
        public void validate(final KindleLibraryContentAction action) throws ValidationException {
            super.validate(action);

            // Check for the presence of all required values
            ValidationUtils.checkNotEmpty(action.getAsin(),   "ASIN");
            // A null type fails here. The ASIN and book id must be non-empty, and the book id
            // comes from AmznBookID in the constructor.
            ValidationUtils.checkNotNull(action.getType(),    "BookType");
            ValidationUtils.checkNotEmpty(action.getBookId(), "Book ID");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}

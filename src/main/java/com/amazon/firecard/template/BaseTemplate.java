/*
 * Sits at the top of the template base chain, just below Template, and adds the integer template
 * id. The id comes from the Builder's public final field or from the source of a copy constructor.
 * It is then included in equals and hashCode after Template's own comparison.
 */
package com.amazon.firecard.template;

/**
 * Base class representing the possible {@link com.amazon.firecard.template.Template} types
 */
public abstract class BaseTemplate extends Template {

    /**
     * templateId for a {@link com.amazon.firecard.template.Template}
     */
    private int templateId;

    /**
     * Creates a new BaseTemplate object with no fields set.  This object is not valid until
     * you set all required fields.
     */
    public BaseTemplate() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Uses getClass rather than instanceof, so only templates of the same concrete class can
        // be equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        // Template's own fields are compared before the template id.
        if (!super.equals(o)) {
            return false;
        }

        BaseTemplate that = (BaseTemplate) o;

        return templateId == that.templateId;
    }

    @Override
    public int getTemplateId() {
        return templateId;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // The id is added with the usual 31 multiplier to whatever Template's hashCode produced.
        result = 31 * result + templateId;
        return result;
    }

    // BEGIN: Builder and copy constructors.


    /**
     * Default constructor for the builder. Should be called from child classes.
     *
     * @param builder Builder to use to instantiate new object
     */
    public BaseTemplate(Builder<? extends BaseTemplate, ? extends Builder> builder) {
        super(builder);
        // The id is a primitive copied straight from the builder.
        this.templateId = builder.templateId;
    }

    /**
     * Copy constructor. Makes a deep copy of a given {@link com.amazon.firecard.template.BaseTemplate}.
     *
     * @param baseTemplate {@link com.amazon.firecard.template.BaseTemplate} to copy
     */
    public BaseTemplate(BaseTemplate baseTemplate) {
        super(baseTemplate);
        // Reads the source through getTemplateId, so a subclass override of that getter decides
        // the copied id.
        this.templateId = baseTemplate.getTemplateId();
    }

    /**
     * Base builder class for {@link com.amazon.firecard.template.BaseTemplate} instances.
     */
    public abstract static class Builder<T extends BaseTemplate, B extends Builder> extends
            Template.Builder<T, B> {

        /**
         * TemplateId for a {@link com.amazon.firecard.Card}
         */
        public final int templateId;

        /**
         * Builder for creation of new {@link com.amazon.firecard.template.BaseTemplate}
         * instances.
         *
         * @param templateId template id
         */
        public Builder(int templateId) {
            super();
            // Set once here; the field is final, so a builder always keeps the id it was created
            // with.
            this.templateId = templateId;
        }
    }
}

/*
 * Carries a cloud producer event made of a list of producer identifiers, a content type and an
 * event content string. The nested Builder takes all three plus display text in its constructor,
 * create() passes it to the action constructor, and validate requires each value to be non-empty.
 * Equality and hashing extend Action's with these three fields, and copy() goes through the copy
 * constructor.
 */
package com.amazon.firecard.action;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An Action for constructing a cloud producer event with a content string and content type.
 * <p>
 * CloudProducerEventActions contain the following data fields:
 * <ul>
 * <li><tt>producerIds</tt>: A list of <tt>String</tt>s identifying the producers that created the event.</li>
 * <li><tt>contentType</tt>: A <tt>String</tt> representing the type of the content in the event.</li>
 * <li><tt>eventContent</tt>: A <tt>String</tt> containing the event's content.</li> 
 * </ul>
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class CloudProducerEventAction extends Action {
    /**
     * Assigned from the builder or copy source as the same List object; getProducerIds wraps it in
     * a read-only view.
     */
    private List<String> producerIds;

    private String contentType;

    private String eventContent;

    /**
     * Convenience constructor that allows easy Jackson support.
     */
    public CloudProducerEventAction()
    {
    }

    @Override
    public boolean  equals(Object o)
    {
        if (this == o) {
            return true;
        } else if (!(o instanceof CloudProducerEventAction)) {
            return false;
        }
        
        if (!super.equals(o)) {
            return false;
        }
        
        CloudProducerEventAction that = (CloudProducerEventAction) o;
        
        // List equality compares elements in order, so the same ids in a different order are not
        // equal.
        if (!Objects.equals(producerIds, that.producerIds)) {
            return false;
        } else if (!Objects.equals(contentType, that.contentType)) {
            return false;
        } else if (!Objects.equals(eventContent, that.eventContent)) {
            return false;
        } else {
            return true;
        }
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the event content is a string encapsulation of the data associated with an event.
     *
     * @return event content string.
     */
    public String getEventContent() {
        return eventContent;
    }
    
    public List<String> getProducerIds()
    {
        // The view reflects any later change to the underlying list. Collections.unmodifiableList
        // requires a non-null list.
        return Collections.unmodifiableList(producerIds);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Uses the same three fields as equals, combined with the multiply-by-31 pattern on top of
        // Action's hash.
        result = 31 * result + Objects.hashCode(producerIds);
        result = 31 * result + Objects.hashCode(contentType);
        result = 31 * result + Objects.hashCode(eventContent);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CloudProducerEventAction ");
        // The string fields are wrapped in double quotes, and the list prints in List.toString
        // form, for example [p1, p2].
        sb.append("{producerIds=").append(producerIds.toString());
        sb.append(", contentType=\"").append(contentType).append('"');
        sb.append(", eventContent=\"").append(eventContent).append('"').append('}');
        return sb.toString();
    }
    
    public CloudProducerEventAction(final Builder builder)
    {
        super(builder);
        
        this.producerIds = builder.producerIds;
        this.contentType = builder.contentType;
        this.eventContent = builder.eventContent;
    }

    @Override
    public CloudProducerEventAction copy() {
        return new CloudProducerEventAction(this);
    }

    /**
     * Copy constructor for use in methods that return copies of this action.
     */
    public CloudProducerEventAction(final CloudProducerEventAction that) {
        super(that);

        // Refers to the same producer id list as the source action.
        this.producerIds = that.producerIds;
        this.contentType = that.contentType;
        this.eventContent = that.eventContent;
    }
    
    public static final class Builder extends Action.Builder<CloudProducerEventAction, Builder> {
        private List<String> producerIds;

        private String contentType;

        private String eventContent;

        public Builder(
            final List<String> producerIds,
            final String contentType,
            final String eventContent,
            final String displayText)
        {
            super(displayText);

            this.producerIds = producerIds;
            this.contentType = contentType;
            this.eventContent = eventContent;
        }

        @Override
        public CloudProducerEventAction create() {
            return new CloudProducerEventAction(this);
        }
    
        @Override
        public void validate(final CloudProducerEventAction action) throws ValidationException {
            super.validate(action);
        
            // checkNotEmpty is applied to the list and to both strings, so all three must be
            // present for the action to pass validation.
            ValidationUtils.checkNotEmpty(action.producerIds, "producer ids");
            ValidationUtils.checkNotEmpty(action.contentType, "content type");
            ValidationUtils.checkNotEmpty(action.eventContent, "event content");
        }

        @Override
        public Builder getBuilder() {
            return this;
        }
    }
}

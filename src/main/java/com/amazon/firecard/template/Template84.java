/*
 * Holds the data for a weather card with template id 84: location and temperature text, an
 * optional action item, a weather forecast, background image settings, a weather status, a date
 * override and two greeting messages. A template is built by setting fields on the nested Builder
 * and calling create, which transfers each builder field; copy runs the public copy constructor
 * instead. The builder's validate requires a location, a forecast and a temperature with at least
 * three lines, read in order as current, maximum and minimum. The template holds no removable
 * items: getImages returns null, getItemCount always reports 1 and removeItem always returns
 * false.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Objects;

/**
 * With Jackson's class-based type info, the serialized JSON carries this class's name, so it can
 * be read back as Template84 and not only as the base Template.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template84 extends Template {

//--------------------------------------------------------------------+
//                          Fields
//--------------------------------------------------------------------+

    private TextItem location;
    private TextItem temperature;
    private Item actionItem;
    private WeatherForecast weatherForecast;
    private String backgroundImagePath;
    private Integer backgroundOverlayAlpha;
    private ImageItem.ScaleType backgroundScaleType;
    private String weatherStatus;
    /**
     * A Long, so null means no override; equals and hashCode handle it with the null-safe Objects
     * helpers.
     */
    private Long dateOverride;
    private String greetingMessageOverride;
    private String greetingMessageDefault;

//--------------------------------------------------------------------+
//                          Overrides
//--------------------------------------------------------------------+

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Template84) || !super.equals(obj)) return false;
        Template84 that = (Template84) obj;
        // equals needs location and temperature to be non-null on this object, because they are
        // dereferenced directly; validate demands the same. The other object fields use
        // Objects.equals, where two nulls are equal.
        if (!this.location.equals(that.location)) return false;
        if (!this.temperature.equals(that.temperature)) return false;
        if (!Objects.equals(this.actionItem, that.actionItem)) return false;
        // weatherForecast is compared by identity with !=, not with equals.
        if (this.weatherForecast != that.weatherForecast) return false;
        if (!Objects.equals(this.backgroundImagePath, that.backgroundImagePath)) return false;
        if (!Objects.equals(this.backgroundOverlayAlpha, that.backgroundOverlayAlpha)) return false;
        if (!Objects.equals(this.backgroundScaleType, that.backgroundScaleType)) return false;
        if (!Objects.equals(this.weatherStatus, that.weatherStatus)) return false;
        if (!Objects.equals(this.dateOverride, that.dateOverride)) return false;
        if (!Objects.equals(this.greetingMessageOverride, that.greetingMessageOverride)) return false;
        return Objects.equals(this.greetingMessageDefault, that.greetingMessageDefault);
    }

    @Override
    public List<ImageItem> getImages() {return null;}
    @Override
    public int getItemCount() {return 1;}

    /** Returns the location text. */
    public TextItem getLocation() { return location; }

    /** Returns the temperature text. */
    public TextItem getTemperature() { return temperature; }

    /** Returns the weather forecast. */
    public WeatherForecast getWeatherForecast() { return weatherForecast; }

    /** Returns the action item. */
    public Item getActionItem() { return actionItem; }

    /** Returns the weather status. */
    public String getWeatherStatus() { return weatherStatus; }

    /** Returns the date override. */
    public Long getDateOverride() { return dateOverride; }

    /** Returns the default greeting message. */
    public String getGreetingMessageDefault(){ return greetingMessageDefault; }

    /** Returns the greeting message override. */
    public String getGreetingMessageOverride(){ return greetingMessageOverride; }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Matches equals field for field; location, temperature and weatherForecast are hashed
        // directly and so must be non-null, while the rest use Objects.hashCode, which gives 0 for
        // null.
        result = 31 * result + location.hashCode();
        result = 31 * result + temperature.hashCode();
        result = 31 * result + Objects.hashCode(actionItem);
        result = 31 * result + weatherForecast.hashCode();
        result = 31 * result + Objects.hashCode(backgroundImagePath);
        result = 31 * result + Objects.hashCode(backgroundOverlayAlpha);
        result = 31 * result + Objects.hashCode(backgroundScaleType);
        result = 31 * result + Objects.hashCode(weatherStatus);
        result = 31 * result + Objects.hashCode(dateOverride);
        result = 31 * result + Objects.hashCode(greetingMessageOverride);
        result = 31 * result + Objects.hashCode(greetingMessageDefault);
        return result;
    }

    @Override
    public boolean removeItem(Item item) {
        // None of this template's fields is kept in a removable item list, so nothing is ever
        // removed.
        return false;
    }

//--------------------------------------------------------------------+
//                          Constructor
//--------------------------------------------------------------------+

    /** Creates an empty template. */
    private Template84() {
    }

//--------------------------------------------------------------------+
//                          Copy Constructor
//--------------------------------------------------------------------+

    private Template84(Builder builder) {
        super(builder);
        // Plain reference transfer: the TextItem and Item objects are shared with the builder,
        // unlike in the copy constructor.
        this.location = builder.location;
        this.temperature = builder.temperature;
        this.actionItem = builder.actionItem;
        this.weatherForecast = builder.weatherForecast;
        this.backgroundImagePath = builder.backgroundImagePath;
        this.backgroundOverlayAlpha = builder.backgroundOverlayAlpha;
        this.backgroundScaleType = builder.backgroundScaleType;
        this.weatherStatus = builder.weatherStatus;
        this.dateOverride = builder.dateOverride;
        this.greetingMessageOverride = builder.greetingMessageOverride;
        this.greetingMessageDefault = builder.greetingMessageDefault;
    }

    @Override
    public Template84 copy() {return new Template84(this);}

    public Template84(Template84 copy) {
        super(copy);
        // The three item fields go through CopyUtils; the forecast, Strings, Integer, scale type
        // and Long are assigned as they are.
        this.location  = CopyUtils.copy(copy.location);
        this.temperature  = CopyUtils.copy(copy.temperature);
        this.actionItem  = CopyUtils.copy(copy.actionItem);
        this.weatherForecast  = copy.weatherForecast;
        this.backgroundImagePath = copy.backgroundImagePath;
        this.backgroundOverlayAlpha = copy.backgroundOverlayAlpha;
        this.backgroundScaleType = copy.backgroundScaleType;
        this.weatherStatus = copy.weatherStatus;
        this.dateOverride = copy.dateOverride;
        this.greetingMessageOverride = copy.greetingMessageOverride;
        this.greetingMessageDefault = copy.greetingMessageDefault;
    }

//--------------------------------------------------------------------+
//                          Getters/Setters
//--------------------------------------------------------------------+

    @Override
    public int getTemplateId() { return 84; }

//--------------------------------------------------------------------+
//                          Builder
//--------------------------------------------------------------------+

    /** Builds a {@link Template84} object. */
    public static final class Builder extends Template.Builder<Template84, Builder> {
        /**
         * Each new builder starts its background scale type at this value, and create carries it
         * into the template.
         */
        private static final ImageItem.ScaleType DEFAULT_BG_SCALE_TYPE
            =  ImageItem.ScaleType.CENTER_CROP_IF_LARGE;

        private TextItem location;
        private TextItem temperature;
        private Item actionItem;
        private WeatherForecast weatherForecast;
        private String backgroundImagePath;
        private Integer backgroundOverlayAlpha;
        private ImageItem.ScaleType backgroundScaleType = DEFAULT_BG_SCALE_TYPE;
        private String weatherStatus;
        private Long dateOverride;
        private String greetingMessageOverride;
        private String greetingMessageDefault;


        public Builder withLocation(TextItem location) {
            this.location = location;
            return this;
        }

        public Builder withTemperature(TextItem temperature) {
            this.temperature = temperature;
            return this;
        }

        /**
         * Two overloads let the action item be a TextItem or a TimeItem, and both store it in the
         * same Item field.
         */
        public Builder withActionItem(TextItem actionItem) {
            this.actionItem = actionItem;
            return this;
        }

        public Builder withActionItem(TimeItem actionItem) {
            this.actionItem = actionItem;
            return this;
        }

        public Builder withWeatherForecast(WeatherForecast weatherForecast) {
            this.weatherForecast = weatherForecast;
            return this;
        }

        public Builder withWeatherStatus(String weatherStatus) {
            this.weatherStatus = weatherStatus;
            return this;
        }

        /**
         * Takes a nullable Long; passing null clears an earlier override.
         */
        public Builder withDateOverride(Long date) {
            this.dateOverride = date;
            return this;
        }

        public Builder withGreetingMessageDefault(String greetingMessage) {
            this.greetingMessageDefault = greetingMessage;
            return this;
        }

        public Builder withGreetingMessageOverride(String greetingMessage) {
            this.greetingMessageOverride = greetingMessage;
            return this;
        }


        @Override
        public Template84 create() { return new Template84(this); }

        @Override
        public void validate(Template84 template)
                throws ValidationException {
            // Order matters here: the temperature null check runs before lines() is called on the
            // temperature.
            ValidationUtils.checkNotNull(template.getLocation(), "Location");
            ValidationUtils.checkNotNull(template.getWeatherForecast(), "WeatherForecast");
            ValidationUtils.checkNotNull(template.getTemperature(), "Temperature");
            // Each index is guarded by the list size, so a short list yields null for a missing
            // line and no IndexOutOfBoundsException is thrown. For example, lines ["21", "25"]
            // pass the current and max checks but fail "Min Temperature". Lines after the third
            // are not checked.
            final List<String> temperatureLines = template.getTemperature().lines();
            ValidationUtils.checkNotNull(temperatureLines.size() > 0 ? temperatureLines.get(0) : null, "Current Temperature");
            ValidationUtils.checkNotNull(temperatureLines.size() > 1 ? temperatureLines.get(1) : null, "Max Temperature");
            ValidationUtils.checkNotNull(temperatureLines.size() > 2 ? temperatureLines.get(2) : null, "Min Temperature");
        }

        @Override
        public Builder getBuilder() { return this; }
    }
}

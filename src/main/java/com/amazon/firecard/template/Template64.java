/*
 * Holds the weather layout's data. A builder collects location, temperature, forecast, status, an
 * optional action item, a date override and background settings. create() then passes the builder
 * to the private constructor, which assigns each field reference onto the template. validate
 * checks the finished template through its getters, not the builder. The template reports exactly
 * one item, offers no image list and refuses item removal, so its content only changes by building
 * or copying a new instance.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.CopyUtils;
import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Objects;

/**
 * Data model for the Weather layout (and what it gets encoded to in JSON)
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public final class Template64 extends Template implements BackgroundOverlayModifier
{

    public static final class Builder extends Template.Builder<Template64, Builder>
    {
        /**
         * Starting value of backgroundScaleType and the value withBackgroundScaleType uses when
         * given null, so the builder's scale type is never null.
         */
        private static final ImageItem.ScaleType DEFAULT_BG_SCALE_TYPE = ImageItem.ScaleType.CENTER_CROP_IF_LARGE;

        /**
         * Typed as Item, but the two withActionItem overloads only let a TextItem or a TimeItem be
         * stored here; either overload also accepts null.
         */
        private Item actionItem;

        private String backgroundImagePath;

        /**
         * Stays null unless the two-argument withBackgroundImagePath supplies a value.
         */
        private Integer backgroundOverlayAlpha;

        private ImageItem.ScaleType backgroundScaleType = DEFAULT_BG_SCALE_TYPE;

        private Long dateOverride;

        private TextItem location;

        private TextItem temperature;

        private WeatherForecast weatherForecast;

        private String weatherStatus;

        public Builder withActionItem(TextItem newActionItem)
        {
            actionItem = newActionItem;
            return this;
        }

        public Builder withActionItem(TimeItem newActionItem)
        {
            actionItem = newActionItem;
            return this;
        }

        /**
         * Optional, overrides the background image path
         * @param newBackgroundImagePath a uri for an image (only supports one path at a time)
         */
        public Builder withBackgroundImagePath(String newBackgroundImagePath)
        {
            // Passes null for the alpha, so calling this after the two-argument form wipes any
            // alpha set earlier.
            return withBackgroundImagePath(newBackgroundImagePath, null);
        }

        /**
         * Optional, overrides the background image path and the overlay alpha.
         * @param newBackgroundImagePath    a uri for an image (only supports one path at a time)
         * @param newBackgroundOverlayAlpha the alpha of the background overlay, may be null
         */
        public Builder withBackgroundImagePath(String newBackgroundImagePath,
                                               Integer newBackgroundOverlayAlpha)
        {
            backgroundImagePath = newBackgroundImagePath;
            backgroundOverlayAlpha = newBackgroundOverlayAlpha;
            return this;
        }

        /**
         * Optional, overrides the background scale type; null restores the default
         * @param newBackgroundScaleType a background scale type
         * @return this builder
         */
        public Builder withBackgroundScaleType(ImageItem.ScaleType newBackgroundScaleType)
        {
            backgroundScaleType = newBackgroundScaleType == null ?
                                                            DEFAULT_BG_SCALE_TYPE :
                                                            newBackgroundScaleType;
            return this;
        }

        /**
         * optional, specifying this will override the date that will be shown on device
         * @param newDateOverride the date to show
         * @return this builder
         */
        public Builder withDateOverride(Long newDateOverride)
        {
            dateOverride = newDateOverride;
            return this;
        }

        public Builder withLocation(TextItem newLocation)
        {
            location = newLocation;
            return this;
        }

        public Builder withTemperature(TextItem newTemperature)
        {
            temperature = newTemperature;
            return this;
        }

        public Builder withWeatherForecast(WeatherForecast newWeatherForecast)
        {
            weatherForecast = newWeatherForecast;
            return this;
        }

        public Builder withWeatherStatus(String newWeatherStatus)
        {
            weatherStatus = newWeatherStatus;
            return this;
        }

        @Override
        public Template64 create()
        {
            return new Template64(this);
        }

        @Override
        public Builder getBuilder()
        {
            return this;
        }

        @Override
        public void validate(Template64 template) throws ValidationException
        {
            // Location, forecast and temperature are required; every other field may stay null.
            ValidationUtils.checkNotNull(template.getLocation(), "Location");
            ValidationUtils.checkNotNull(template.getWeatherForecast(), "WeatherForecast");
            ValidationUtils.checkNotNull(template.getTemperature(), "Temperature");
            // The temperature must carry at least two lines: index 0 is reported as the current
            // temperature and index 1 as the min/max. For example, lines ["72", "60 / 80"] pass,
            // while ["72"] fails as Min/Max Temperature because size 1 yields null for index 1.
            final List<String> temperatureLines = template.getTemperature().lines();
            // The size checks turn a short list into null, so a missing line is reported through
            // checkNotNull instead of an IndexOutOfBoundsException.
            ValidationUtils.checkNotNull(temperatureLines.size() > 0 ? temperatureLines.get(0) : null,
                                         "Current " + "Temperature");
            ValidationUtils.checkNotNull(temperatureLines.size() > 1 ? temperatureLines.get(1) : null,
                                         "Min/Max " + "Temperature");
        }
    }

    private Item actionItem;

    private String backgroundImagePath;

    private Integer backgroundOverlayAlpha;

    private ImageItem.ScaleType backgroundScaleType;

    /**
     * optional, specifying this will override the date that will be shown on device
     */
    private Long dateOverride;

    private TextItem location;

    private TextItem temperature;

    private WeatherForecast weatherForecast;

    private String weatherStatus;

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o instanceof Template64 && super.equals(o))
        {
            Template64 that = (Template64) o;

            // weatherForecast is compared by reference rather than with equals, while the optional
            // fields use null-safe comparisons.
            return location.equals(that.location) && temperature.equals(that.temperature) &&
                   (actionItem != null ? actionItem.equals(that.actionItem) : that.actionItem == null) &&
                   weatherForecast == that.weatherForecast &&
                   Objects.equals(backgroundImagePath, that.backgroundImagePath) &&
                   (backgroundOverlayAlpha != null ? backgroundOverlayAlpha.equals(that.backgroundOverlayAlpha) :
                        that.backgroundOverlayAlpha == null) &&
                   Objects.equals(backgroundScaleType, that.backgroundScaleType) &&
                    (weatherStatus != null ? weatherStatus.equals(that.weatherStatus): that.weatherStatus == null) &&
                    (dateOverride != null ? dateOverride.equals(that.dateOverride): that.dateOverride == null);
        }

        return false;
    }

    public Item getActionItem()
    {
        return actionItem;
    }

    @Override
    public String getBackgroundImagePath()
    {
        // A null path on this template defers to the base class's background path, so this getter
        // can return a value even when the builder never set one.
        return backgroundImagePath == null ?
                super.getBackgroundImagePath() :
                backgroundImagePath;
    }

    @Override
    public Integer getBackgroundOverlayAlpha()
    {
        return backgroundOverlayAlpha;
    }

    @Override
    public ImageItem.ScaleType getBackgroundScaleType()
    {
        return backgroundScaleType;
    }

    @Override
    public int getItemCount()
    {
        // Fixed at one, whichever fields are set.
        return 1;
    }

    public Long getDateOverride()
    {
        return dateOverride;
    }

    public TextItem getLocation()
    {
        return location;
    }

    public TextItem getTemperature()
    {
        return temperature;
    }

    @Override
    public int getTemplateId()
    {
        return 64;
    }

    public WeatherForecast getWeatherForecast()
    {
        return weatherForecast;
    }

    public String getWeatherStatus()
    {
        return weatherStatus;
    }

    @Override
    public int hashCode()
    {
        // Mixes the same fields that equals compares in a chain that multiplies by 31 at each
        // step. A null optional field contributes 0.
        int result = super.hashCode();

        result = 31 * result + location.hashCode();
        result = 31 * result + temperature.hashCode();
        result = 31 * result + Objects.hashCode(actionItem);
        result = 31 * result + weatherForecast.hashCode();
        result = 31 * result + (backgroundImagePath != null ? backgroundImagePath.hashCode() : 0);
        result = 31 * result + Objects.hashCode(backgroundOverlayAlpha);
        result = 31 * result + Objects.hashCode(backgroundScaleType);
        result = 31 * result + (weatherStatus != null ? weatherStatus.hashCode() : 0);
        result = 31 * result + Objects.hashCode(dateOverride);

        return result;
    }

    @Override
    public boolean removeItem(Item item)
    {
        // No item in this layout can be removed, so the call always reports false and leaves the
        // template unchanged.
        return false;
    }

    public Template64(Template64 copy)
    {
        super(copy);
        // Text and action items are duplicated through CopyUtils. The forecast, strings, boxed
        // numbers and scale type are assigned as the same references.
        location = CopyUtils.copy(copy.location);
        temperature = CopyUtils.copy(copy.temperature);
        actionItem = CopyUtils.copy(copy.actionItem);
        weatherForecast = copy.weatherForecast;
        backgroundImagePath = copy.backgroundImagePath;
        backgroundOverlayAlpha = copy.backgroundOverlayAlpha;
        backgroundScaleType = copy.backgroundScaleType;
        weatherStatus = copy.weatherStatus;
        dateOverride = copy.dateOverride;
    }

    @Override
    public Template64 copy()
    {
        return new Template64(this);
    }

    @Override
    public Integer getFallbackBackgroundOverlayAlpha()
    {
        // No fallback alpha is offered; only the explicit backgroundOverlayAlpha is available.
        return null;
    }

    @Override
    public List<ImageItem> getImages()
    {
        // Returns null rather than an empty list, so callers must check before iterating.
        return null;
    }

    /**
     * Leaves every field null, including backgroundScaleType, which the builder path always sets.
     */
    private Template64()
    {
    }

    private Template64(Builder builder)
    {
        // Fields are taken as the builder holds them, without copying, so the template shares the
        // builder's TextItem and action item instances.
        super(builder);
        location = builder.location;
        temperature = builder.temperature;
        actionItem = builder.actionItem;
        weatherForecast = builder.weatherForecast;
        backgroundImagePath = builder.backgroundImagePath;
        backgroundOverlayAlpha = builder.backgroundOverlayAlpha;
        backgroundScaleType = builder.backgroundScaleType;
        weatherStatus = builder.weatherStatus;
        dateOverride = builder.dateOverride;
    }
}

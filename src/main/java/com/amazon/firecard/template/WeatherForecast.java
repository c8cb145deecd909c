/*
 * Lists weather conditions, including night variants and UNKNOWN, each with a readable content
 * description.
 */
package com.amazon.firecard.template;

public enum WeatherForecast {
    SUNNY,
    PARTLY_CLOUDY,
    PARTLY_CLOUDY_RAINY,
    CLOUDY,
    RAINY,
    LIGHTNING,
    FLURRIES,
    SNOW,
    ICE,
    SLEET,
    HOT,
    COLD,
    WINDY,
    CLEAR_NIGHT,
    PARTLY_CLOUDY_NIGHT,
    PARTLY_CLOUDY_RAINY_NIGHT,
    UNKNOWN;

    public String getContentDescription() {
        // For example, PARTLY_CLOUDY_NIGHT becomes "PARTLY CLOUDY NIGHT".
        return toString().replace("_", " ");
    }
}

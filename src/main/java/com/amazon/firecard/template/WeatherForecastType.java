/*
 * Names hourly and daily forecasts; each constant's type string equals its own name.
 */
package com.amazon.firecard.template;

public enum WeatherForecastType {
    HOURLY("HOURLY"),
    DAILY("DAILY");

    private String type;

    WeatherForecastType(String forecastType) {
        type = forecastType;
    }

    public String getType() {
        return type;
    }
}

/*
 * Holds one forecast entry: a time label, a WeatherForecast and a temperature TextItem, read from
 * JSON through the annotated constructor. The JSON names the concrete class through its type info.
 * Only time can change after construction; toString joins the three parts, and copy builds a new
 * cell over the same references.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.android.tools.r8.GeneratedOutlineSupport;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
public class ForecastCell implements Cell {

    private String time;
    private final WeatherForecast weatherForecast;
    private final TextItem forecastTemperature;

    @JsonCreator
    public ForecastCell(
        @JsonProperty("time") String time,
        @JsonProperty("weatherForecast") WeatherForecast weatherForecast,
        @JsonProperty("forecastTemperature") TextItem forecastTemperature) {

        this.time = time;
        this.weatherForecast = weatherForecast;
        this.forecastTemperature = forecastTemperature;
    }

    public TextItem getForecastTemperature() {
        return forecastTemperature;
    }

    public String getTime() {
        return time;
    }

    public WeatherForecast getWeatherForecast() {
        return weatherForecast;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Joins time, forecast and the first temperature line with single spaces. When lines()
        // holds more than one entry, the second line is added through outline35; otherwise an
        // empty string is appended. forecastTemperature must be non-null and hold at least one
        // line, or get(0) throws.
        return new StringBuilder().append(time).append(' ').append(weatherForecast).append(' ')
                .append(forecastTemperature.lines().get(0))
                .append(forecastTemperature.lines().size() > 1
                ? GeneratedOutlineSupport.outline35(new StringBuilder(), forecastTemperature.lines().get(1),
                ' ') : "").toString();
    }

    @Override
    public ForecastCell copy() {
        // Passes the same WeatherForecast and TextItem references, so the copy shares them with
        // this cell; only a later setTime on one cell leaves the other unchanged.
        return new ForecastCell(time, weatherForecast, forecastTemperature);
    }
    @JsonCreator public ForecastCell() throws ValidationException {
        // Defaults to a null time, WeatherForecast.UNKNOWN and a TextItem built from two "--"
        // strings.
        this(null, WeatherForecast.UNKNOWN,
             new TextItem.Builder("--", "--").build());
    }
}

/*
 * Checks that build rejects a Template64 with a ValidationException when the temperature text is
 * the single line "20"; the expected exception is the whole assertion.
 */
package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;

import org.junit.Test;

public class Template64Test {
    @Test(expected = ValidationException.class)
    public void temperatureWithOneLineFailsValidation() throws Exception {
        new Template64.Builder()
                .withLocation(new TextItem.Builder("Seattle").create())
                .withWeatherForecast(WeatherForecast.SUNNY)
                .withTemperature(new TextItem.Builder("20").create())
                .build();
    }
}

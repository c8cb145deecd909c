/*
 * Writes a release request through its generator and compares the exact JSON text. It then parses
 * two download records, one with every field and one with only titleId, and writes each back,
 * expecting the original text. Because the strings must match exactly, both the field order and
 * the omission of unset fields are checked.
 */
package com.amazon.av.clientdownloadservice;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.json.JacksonCache;
import com.amazon.avod.json.JacksonJsonFactoryCache;
import com.amazon.avod.util.json.JacksonJsonGenerator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.collect.ImmutableList;

import java.io.StringWriter;

import org.junit.Test;

/** The download-rights requests written for the rights service, and records written as the service reads them. */
public class DownloadRightsRequestGeneratorTest {
    @Test
    public void releaseRequestListsTitlesAndRecordsRoundTripWithoutAbsentFields() throws Exception {
        final OnDeviceDownloadToRemove.Builder title = new OnDeviceDownloadToRemove.Builder();
        title.titleId = "B00TITLE";
        title.ownerApplication = OwnerApplicationType.DEFAULT_ANDROID;
        final ReleaseInput.Builder release = new ReleaseInput.Builder();
        release.titles = ImmutableList.of(new OnDeviceDownloadToRemove(title));
        // Only the fields set on the builders appear in the output, and nothing else is written as
        // null.
        assertEquals("{\"titles\":[{\"titleId\":\"B00TITLE\",\"ownerApplication\":\"DEFAULT_ANDROID\"}]}",
                write(new ReleaseInput.Generator(), new ReleaseInput(release)));

        // The fields are listed in the order the generator writes them, because the round trip
        // compares whole strings.
        final String full = "{\"ownerApplication\":\"DEFAULT_ANDROID\",\"downloadState\":\"COMPLETE\","
                + "\"watched\":true,\"viewingEndTime\":1700000000000,\"titleId\":\"B00TITLE\"}";
        // This record has only titleId, and its absent fields must stay absent when it is written
        // back.
        final String bare = "{\"titleId\":\"B00OTHER\"}";
        for (final String record : ImmutableList.of(full, bare)) {
            final JsonParser parser = JacksonJsonFactoryCache.JSON_FACTORY.createParser(record);
            parser.nextToken();
            final OnDeviceDownload download = new OnDeviceDownload.Parser(JacksonCache.OBJECT_MAPPER).parse(parser);
            assertEquals(record, write(new OnDeviceDownload.Generator(), download));
        }
    }

    private static String write(final JacksonJsonGenerator generator, final Object value) throws Exception {
        final StringWriter writer = new StringWriter();
        final JsonGenerator jsonGenerator = JacksonJsonFactoryCache.JSON_FACTORY.createGenerator(writer);
        generator.generate(value, jsonGenerator);
        // Closing flushes the generator's buffered output into the writer before the text is read.
        jsonGenerator.close();
        return writer.toString();
    }
}

/*
 * Holds an immutable, ordered list of subtitle presets, with a shared default set of four, and the
 * Jackson serializers that write presets as JSON. The collection serializer writes one object
 * whose field names are preset names, and hands each preset to the generator as the field's value.
 * The per-preset serializer writes colors as ARGB hex strings and opacities and size as numbers.
 * It writes font, edge and transition as the string key that maps to the preset's value in each
 * type's lookup table. The Builder holds a mutable list and a comparator that puts the "default"
 * preset first.
 */
package com.amazon.video.sdk.avod.playbackclient.subtitle;

import android.graphics.Color;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A collection of {@link SubtitlePreset}
 */
public class SubtitlePresets {

    /**
     * Default presets
     */
    public static final SubtitlePresets DEFAULT_PRESETS = new SubtitlePresets(ImmutableList.of(
            SubtitlePreset.DEFAULT, SubtitlePreset.SYSTEM_PRESET_1, SubtitlePreset.SYSTEM_PRESET_2, SubtitlePreset.SYSTEM_PRESET_3));

    /**
     * Order is kept as given and becomes the JSON field order; two presets with the same name
     * would produce duplicate keys in the collection output.
     */
    public final ImmutableList<SubtitlePreset> mPresets;

    public SubtitlePresets(ImmutableList<SubtitlePreset> presets) {
        // A null list fails here with a NullPointerException, so the serializers can iterate
        // mPresets without a null check.
        mPresets = Objects.requireNonNull(presets);
    }

    /**
     * JSON Serializer for {@link SubtitlePresets}
     */
    public static class SubtitlePresetsSerializer extends StdSerializer<SubtitlePresets> {

        public SubtitlePresetsSerializer(final Class<SubtitlePresets> clz) {
            super(clz);
        }

        @Override
        public void serialize(final SubtitlePresets subtitlePresets, final JsonGenerator generator,
                final SerializerProvider provider) throws IOException {
            // The provider is not used; both serialize overloads produce the same output, so the
            // two-argument form can be called without a provider.
            serialize(subtitlePresets, generator);
        }

        public void serialize(final SubtitlePresets subtitlePresets, final JsonGenerator generator) throws IOException {
            generator.writeStartObject();
            for (SubtitlePreset preset : subtitlePresets.mPresets) {
                // Serialize each preset as an object field keyed by its name
                generator.writeObjectField(preset.mPresetName, preset);
            }
            generator.writeEndObject();
        }
    }

    /**
     * Serializer for {@link SubtitlePreset}
     */
    public static class SubtitlePresetSerializer extends StdSerializer<SubtitlePreset> {
        public SubtitlePresetSerializer(final Class<SubtitlePreset> clz) {
            super(clz);
        }

        @Override
        public void serialize(final SubtitlePreset subtitlePreset, final JsonGenerator generator,
                final SerializerProvider provider) throws IOException {
            serialize(subtitlePreset, generator);
        }

        public void serialize(final SubtitlePreset subtitlePreset, final JsonGenerator generator) throws IOException {
            // Each color is formatted as lowercase "#AARRGGBB": alpha 0x80, red 0x10, green 0,
            // blue 0xFF gives "#801000ff", and opaque white gives "#ffffffff".
            generator.writeStartObject();
            // Text color serialized as a Hex string: txtColor
            generator.writeStringField("txtColor", String.format("#%02x%02x%02x%02x",
                    Color.alpha(subtitlePreset.getTextColor()), Color.red(subtitlePreset.getTextColor()),
                    Color.green(subtitlePreset.getTextColor()), Color.blue(subtitlePreset.getTextColor())));
            // Text opacity serialized as an integer: txtOpacity
            generator.writeNumberField("txtOpacity", subtitlePreset.getTextOpacity());
            // Text size serialized as an integer: txtSize
            generator.writeNumberField("txtSize", subtitlePreset.getTextSize());

            // Text font serialized as a string, the map key
            SubtitlePreset.Font textFont = subtitlePreset.mTextFont;
            // Reverse lookup: the map is scanned key by key and values are compared by identity
            // (==), so the preset must hold the exact instance stored in FONTS. If two keys share
            // an instance, the first one in the map's iteration order wins.
            boolean found = false;
            for (String fontKey : SubtitlePreset.Font.FONTS.keySet()) {
                if(textFont == SubtitlePreset.Font.FONTS.get(fontKey)) {
                    generator.writeStringField("txtFont", fontKey);
                    found = true;
                    break;
                }
            }
            // The throw comes after several fields have been written, so the generator is left
            // holding a partly written object.
            if(!found){
                throw new InvalidParameterException("can not find this Font value in the map, must be code error!");
            }

            // Text edge serialized as a string, the map key
            SubtitlePreset.Edge textEdge = subtitlePreset.mTextEdge;
            // found is reset because the flag is reused for the edge lookup, which uses the same
            // identity scan over EDGES.
            found = false;
            for (String edgeKey : SubtitlePreset.Edge.EDGES.keySet()) {
                if(textEdge == SubtitlePreset.Edge.EDGES.get(edgeKey)) {
                    generator.writeStringField("txtEdge", edgeKey);
                    found = true;
                    break;
                }
            }
            if(!found){
                throw new InvalidParameterException("can not find this Edge value in the map, must be code error!");
            }

            // Background color serialized as a Hex string: bgColor
            generator.writeStringField("bgColor", String.format("#%02x%02x%02x%02x",
                    Color.alpha(subtitlePreset.getBackgroundColor()), Color.red(subtitlePreset.getBackgroundColor()),
                    Color.green(subtitlePreset.getBackgroundColor()), Color.blue(subtitlePreset.getBackgroundColor())));
            // Background opacity serialized as an integer: bgOpacity
            generator.writeNumberField("bgOpacity", subtitlePreset.getBackgroundOpacity());

            // Transition serialized as a string, the map key
            SubtitlePreset.Transition transition = subtitlePreset.mTransition;
            // Same identity scan over TRANSITIONS; a value with no key ends serialization
            // mid-object.
            found = false;
            for (String transitionKey : SubtitlePreset.Transition.TRANSITIONS.keySet()) {
                if(transition == SubtitlePreset.Transition.TRANSITIONS.get(transitionKey)) {
                    generator.writeStringField("transition", transitionKey);
                    found = true;
                    break;
                }
            }
            if(!found){
                throw new InvalidParameterException("can not find this Transition value in the map, must be code error!");
            }

            // Window color serialized as a Hex string: winColor
            generator.writeStringField("winColor", String.format("#%02x%02x%02x%02x",
                    Color.alpha(subtitlePreset.getWindowColor()), Color.red(subtitlePreset.getWindowColor()),
                    Color.green(subtitlePreset.getWindowColor()), Color.blue(subtitlePreset.getWindowColor())));
            // Window opacity serialized as an integer: winOpacity
            generator.writeNumberField("winOpacity", subtitlePreset.getWindowOpacity());

            // A null icon URL is written as an empty string, so "uri" is present in every
            // serialized preset.
            generator.writeBooleanField("customized", subtitlePreset.mCustomized);
            URL iconUrl = subtitlePreset.mIconUrl;
            generator.writeStringField("uri", iconUrl == null ? "" : iconUrl.toString());

            // Field order is fixed: txtColor, txtOpacity, txtSize, txtFont, txtEdge, bgColor,
            // bgOpacity, transition, winColor, winOpacity, customized, uri.
            generator.writeEndObject();
        }
    }

    /**
     * The constructor is private, so instances come only from newBuilder; each builder owns its
     * own mutable preset list.
     */
    public static class Builder {

        // The "default" preset sorts first, the rest by name
        public static final Comparator<SubtitlePreset> SORT_BY_PRESET_NAME =
                new Comparator<SubtitlePreset>() {
                    @Override
                    public int compare(final SubtitlePreset o1, final SubtitlePreset o2) {
                        // Example: "default" against "alpha" returns -1, so default sorts first.
                        // "alpha" against "beta" falls through to String.compareTo, which is
                        // case-sensitive, so "Zeta" sorts before "alpha". A null name on o1 that
                        // is not matched by "default" throws a NullPointerException at the final
                        // comparison.
                        if ("default".equals(o1.mPresetName) && "default".equals(o2.mPresetName)) {
                            return 0;
                        } else if ("default".equals(o1.mPresetName)) {
                            return -1;
                        } else if ("default".equals(o2.mPresetName)) {
                            return 1;
                        } else {
                            return o1.mPresetName.compareTo(o2.mPresetName);
                        }
                    }
                };

        public final List<SubtitlePreset> mPresets;

        private Builder() {
            // A capacity of 4 matches the size of DEFAULT_PRESETS; it is only the starting size,
            // and the list grows past it.
            mPresets = Lists.newArrayListWithCapacity(4);
        }

        public static Builder newBuilder() {
            return new Builder();
        }
    }

}

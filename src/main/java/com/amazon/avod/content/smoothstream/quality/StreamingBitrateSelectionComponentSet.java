package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An aggregate component that resolves a final quality level by chaining multiple components together.
 * The first component receives the initial suggestion and returns its suggestion
 * which is passed to the second component, and so on, until all components had a chance to participate.
 */
public class StreamingBitrateSelectionComponentSet implements StreamingBitrateSelectionComponent {
    /**
     * Order matters. Each component receives the previous one's result, so a later component can
     * undo an earlier clamp.
     */
    public final List<StreamingBitrateSelectionComponent> mComponents;

    /**
     * An empty chain returns its input unchanged, and its initialize does nothing.
     */
    public static final StreamingBitrateSelectionComponentSet EMPTY_SET =
            new StreamingBitrateSelectionComponentSet(Collections.emptyList());

    public StreamingBitrateSelectionComponentSet(@Nonnull final List<StreamingBitrateSelectionComponent> components) {
        // The list is kept by reference, so later changes to it by the caller change the chain.
        mComponents = components;
    }

    @Override
    public void initialize(@Nonnull final ContentSessionContext contentSessionContext) {
        for (StreamingBitrateSelectionComponent component : mComponents) {
            component.initialize(contentSessionContext);
        }
    }

    @Nonnull
    @Override
    public QualityLevel selectQuality(@Nonnull final StreamingBitrateSelectionState state,
                                      @Nonnull final QualityLevel chosenQualityLevel) {
        QualityLevel currentQualityLevel = chosenQualityLevel;
        for (StreamingBitrateSelectionComponent component : mComponents) {
            QualityLevel componentCoice = component.selectQuality(state, currentQualityLevel);
            // This is a reference comparison. Assigning the component's choice unconditionally
            // would give the same result.
            if (currentQualityLevel != componentCoice) {
                currentQualityLevel = componentCoice;
            }
        }
        return currentQualityLevel;
    }

}

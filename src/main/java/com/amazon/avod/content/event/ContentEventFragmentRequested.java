package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Event signalling that a fragment is being requested.
 */
public class ContentEventFragmentRequested extends ContentEventBase {
    /**
     * Fragment details to be captured.
     */
    @Nonnull
    public final FragmentInformationHolder mFragmentInformationHolder;

    /**
     * Constructor
     * @param content - Playable content
     * @param type - Content session type
     * @param fragmentInformationHolder - fragment details
     */
    public ContentEventFragmentRequested(@Nonnull final PlayableContent content,
                                         @Nonnull final ContentSessionType type,
                                         @Nonnull final FragmentInformationHolder fragmentInformationHolder) {
        super(content, type);
        // A null holder throws NullPointerException after the base constructor has already run;
        // content and type are not checked.
        checkNotNull(fragmentInformationHolder, "fragmentInformationHolder");
        mFragmentInformationHolder = fragmentInformationHolder;
    }
}

/*
 * Read-only view of one caption frame: its duration, whether it is empty, and its type.
 */
package app.captions;

import com.valvovik.sye.syeClient.closedCaptions.CCType;

/**
 * One caption frame handed to a {@link CaptionRenderer}.
 */
public interface CaptionSource {
    long getDuration();

    boolean isEmpty();

    CCType getType();
}

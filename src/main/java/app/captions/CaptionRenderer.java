/*
 * Contract a caption display implements: show one frame, or clear what is shown.
 */
package app.captions;

/**
 * Shows caption frames; both calls may come from any thread.
 */
public interface CaptionRenderer {
    void render(CaptionSource caption);

    void clearText();
}

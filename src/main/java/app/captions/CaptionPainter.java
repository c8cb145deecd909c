package app.captions;

/**
 * Draws caption frames for a {@link CaptionRenderer}.
 */
public interface CaptionPainter {
}

package app.view.display

/**
 * Scale and translation applied to a [android.view.TextureView] so the video shows with its aspect
 * ratio.
 */
class ViewTransform(val scaleX: Float, val scaleY: Float, val translateX: Float, val translateY: Float)

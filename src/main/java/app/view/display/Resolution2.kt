/*
 * Plain size contract, returned by DisplaySurface.getResolution.
 */
package app.view.display

/**
 * A width and height in pixels.
 */
interface Resolution2 {
    val width: Int
    val height: Int
}

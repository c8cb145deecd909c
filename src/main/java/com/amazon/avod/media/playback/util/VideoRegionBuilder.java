package com.amazon.avod.media.playback.util;

/**
 * Build a VideoRegion to apply to a player.
 *
 * The class allows a description of how an area in which the video is to be rendered is defined.
 * The idea is that this description can apply to a given Player / Surface View, not a given video.
 * However, the implementations currently do not all respect the ability to accept different videos,
 * which will be either left or right aligned, etc, change based on the dimensions of the video.
 *
 * Setting width and height values is generally not a production best practice, so not made
 * available here.
 */
public class VideoRegionBuilder {

    /**
     * Align vertically within the resized view.
     */
    public enum VerticalAlign {
        /** Vertically align to the top of the view area (horizontal bars at the bottom) **/
        TOP,
        /** Vertically center within the view area (possibly horizontal bars top and bottom) **/
        CENTER,
        /** Vertically align to the bottom of the view area (horizontal bars at the top) **/
        BOTTOM
    }

    /**
     * Align horizontally within the resized view.
     */
    public enum HorizontalAlign {
        /** Horizontally align to the left of the view area (vertical bars on the right)**/
        LEFT,
        /** Horizontally center within the view area (possibly vertical bars left and right) **/
        CENTER,
        /** Horizontally align to the right of the view area (vertical bars on the left) **/
        RIGHT
    }

    /** By default, align horizontally within the region */
    public HorizontalAlign mHorizontalAlign = HorizontalAlign.CENTER;

    /** By default, align vertically within the region */
    public VerticalAlign mVerticalAlign = VerticalAlign.CENTER;

    /** The top of the region - this may be null, in which case, defer to vertical alignment rules
     *  (center most likely). */
    public Integer mTop = null;

    /** The left of the region - this may be null, in which case, defer to horizontal alignment
     * rules (center most likely). */
    public Integer mLeft = null;
}

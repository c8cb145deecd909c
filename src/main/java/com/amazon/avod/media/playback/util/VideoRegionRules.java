package com.amazon.avod.media.playback.util;

/**
 * A description of how an area in which the video is to be rendered is defined.
 * The idea is that this description can apply to a given Player / Surface View, not a given video.
 * However, the implementations currently do not all respect the ability to accept different videos,
 * which will be either left or right aligned, etc, change based on the dimensions of the video.
 *
 * Setting width and height values is generally not a production best practice, so not made
 * available here.
 */
public class VideoRegionRules {

    /** By default, align horizontally within the region */
    public VideoRegionBuilder.HorizontalAlign mHorizontalAlign = VideoRegionBuilder.HorizontalAlign.CENTER;

    /** By default, align vertically within the region */
    public VideoRegionBuilder.VerticalAlign mVerticalAlign = VideoRegionBuilder.VerticalAlign.CENTER;

    /** The top of the region - this may be null, in which case, defer to vertical alignment rules
     *  (center most likely). */
    public Integer mTop = null;

    /** The left of the region - this may be null, in which case, defer to horizontal alignment
     * rules (center most likely). */
    public Integer mLeft = null;
}

package com.amazon.firecard.template;

import com.amazon.firecard.template.utils.ValidationException;
import com.amazon.firecard.template.utils.ValidationUtils;

import java.util.List;

/**
 * Provides utility methods for validating different fields present within templates and cards.
 */
public final class TemplateUtils {

    /**
     * Holds only static helpers, so the private constructor keeps anyone from creating an
     * instance.
     */
    private TemplateUtils() { }

    /**
     * Checks if all the aspectRatioHint fields are valid.
     *
     * @param imageItems List of {@link ImageItem} objects
     * @throws ValidationException if any imageItem has an invalid aspectRatioHint field.
     */
    public static void checkAspectRatioHints(List<? extends ImageItem> imageItems) throws ValidationException {
        // Stops at the first item that fails, so later items are not checked. An empty list
        // passes, and a null list or null item throws NullPointerException.
        for (ImageItem imageItem : imageItems) {
            // Only checks that the hint is present; its value is not inspected here.
            ValidationUtils.checkNotNull(imageItem.getAspectRatioHint(), "aspectRatioHint");
        }
    }

    /**
     * Checks if all the {@link BrandedImageItem#getBranding()} fields meet the constraints for valid branding
     * size.
     *
     * @param imageItems List of {@link BrandedImageItem} objects
     * @param maxAllowedBrandChars maximum number of brands allowed per item
     * @throws ValidationException if any brandedImageItem has more brands than allowed.
     */
    public static void checkBrandingSize(List<? extends BrandedImageItem> imageItems, int maxAllowedBrandChars) throws ValidationException {
        // Stops at the first failing item. An empty list passes, and a null branding list throws
        // NullPointerException on size().
        for (BrandedImageItem imageItem : imageItems) {
            // Passes the remaining allowance, not the raw count. For example, a limit of 3 with 2
            // brands gives 1, and with 4 brands gives -1. The parameter limits brands per item,
            // not characters.
            ValidationUtils.checkGreaterOrEqualComparedTo(maxAllowedBrandChars - imageItem.getBranding().size(),
                    "Max allowed brands", "Actual brands provided");
        }
    }

    /**
     * Checks whether the {@link TaggedItem#getMainItem()} method details return the required large
     * and small image paths.
     *
     * @param taggedItems List of tagged items.
     * @throws ValidationException if any attribute is null or is not valid.
     */
    public static void checkLargeAndSmallImagePathForTaggedItems(List<? extends TaggedItem> taggedItems)
            throws ValidationException {
        // Stops at the first failing item. An empty list passes, and a tagged item whose main item
        // is null throws NullPointerException.
        for (TaggedItem taggedItem : taggedItems) {
            // The null check must come before validate(), otherwise a missing location throws
            // NullPointerException instead of ValidationException.
            ValidationUtils.checkNotNull(taggedItem.getMainItem().getLargeImageLocation(), "largeImageLocation");
            taggedItem.getMainItem().getLargeImageLocation().validate();
            // The small image is checked only after the large one passes, so the error reports the
            // first missing or invalid field.
            ValidationUtils.checkNotNull(taggedItem.getMainItem().getSmallImageLocation(), "smallImageLocation");
            taggedItem.getMainItem().getSmallImageLocation().validate();
        }
    }

    /**
     * Checks whether the largeImageLocation and smallImageLocation attributes exist
     * and that are valid.
     *
     * @param imageItems List of {@link ImageItem} objects.
     * @throws ValidationException if any attribute is null or is not valid.
     */
    public static void checkLargeAndSmallImagePaths(List<? extends ImageItem> imageItems)
            throws ValidationException {
        // Stops at the first failing item. An empty list passes, and a null list or null item
        // throws NullPointerException.
        for (ImageItem imageItem : imageItems) {
            // The null check must come before validate(), so a missing location surfaces as
            // ValidationException rather than NullPointerException.
            ValidationUtils.checkNotNull(imageItem.getLargeImageLocation(), "largeImageLocation");
            imageItem.getLargeImageLocation().validate();
            ValidationUtils.checkNotNull(imageItem.getSmallImageLocation(), "smallImageLocation");
            imageItem.getSmallImageLocation().validate();
        }
    }

    /**
     * Checks whether the largeImageLocation attribute exists
     * and is valid.
     *
     * @param imageItems List of {@link ImageItem} objects.
     * @throws ValidationException if imageItem has a invalid largeImageLocation field.
     */
    public static void checkLargeImagePath(List<? extends ImageItem> imageItems) throws ValidationException {
        // Only the large image is required here; the small and medium locations are not looked at.
        // An empty list passes.
        for (ImageItem imageItem : imageItems) {
            // The null check must come before validate(), so a missing location surfaces as
            // ValidationException.
            ValidationUtils.checkNotNull(imageItem.getLargeImageLocation(), "largeImageLocation");
            imageItem.getLargeImageLocation().validate();
        }
    }

    /**
     * Checks whether the largeImageLocation, smallImageLocation and mediumImageLocation attributes exist
     * and that are valid.
     *
     * @param imageItems List of {@link ImageItem} objects
     * @throws ValidationException if the imageItem function does not have a valid imagepath.
     */
    public static void checkLargeMediumAndSmallImagePaths(List<? extends ImageItem> imageItems)
            throws ValidationException {
        // Checks the large, medium and small locations in that order and stops at the first
        // failure. An empty list passes.
        for (ImageItem imageItem : imageItems) {
            // Each null check comes before its validate() call, so a missing location surfaces as
            // ValidationException.
            ValidationUtils.checkNotNull(imageItem.getLargeImageLocation(), "largeImageLocation");
            imageItem.getLargeImageLocation().validate();
            ValidationUtils.checkNotNull(imageItem.getMediumImageLocation(), "mediumImageLocation");
            imageItem.getMediumImageLocation().validate();
            ValidationUtils.checkNotNull(imageItem.getSmallImageLocation(), "smallImageLocation");
            imageItem.getSmallImageLocation().validate();
        }
    }
}

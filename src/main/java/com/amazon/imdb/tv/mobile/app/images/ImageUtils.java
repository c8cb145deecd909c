/*
 * Exposes one shared instance; the private constructor prevents creating others.
 */
package com.amazon.imdb.tv.mobile.app.images;

    public final class ImageUtils
    {
        public static final ImageUtils INSTANCE = new ImageUtils();

        private ImageUtils()
        {
        }
    }

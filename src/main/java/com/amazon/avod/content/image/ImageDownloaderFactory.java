package com.amazon.avod.content.image;

import com.amazon.avod.acos.StorageHelper;

/**
 * Holds the dependencies used for creating image downloaders.
 */
public class ImageDownloaderFactory {
    public final StorageHelper mStorageHelper;
    public final ImageDownloaderConfig mConfig;

    /**
     * Both dependencies come from process-wide singletons. This factory is built once, on the
     * first access to SingletonHolder.INSTANCE.
     */
    private ImageDownloaderFactory() {
        mStorageHelper = StorageHelper.Holder.sInstance;
        mConfig = ImageDownloaderConfig.SingletonHolder.INSTANCE;
    }

    /**
     * Lazily created singleton instance holder.
     */
    public static final class SingletonHolder {
        public static final ImageDownloaderFactory INSTANCE = new ImageDownloaderFactory();

        private SingletonHolder() {}
    }
}

package com.amazon.avod.media.framework.platform;

/**
 * Detects the properties of the device we are running on.
 */
public class DeviceConfiguration {
    /**
     * Public and mutable, so the getters return whatever was last written here, without
     * validation.
     */
    public int mScreenWidth;
    public int mScreenHeight;
    
    /**
     * Get the screen height.
     * 
     * @return The screen height.
     */
    public int getScreenHeight() {
        return mScreenHeight;
    }
    
    /**
     * Get the screen width.
     * 
     * @return The screen width.
     */
    public int getScreenWidth() {
        return mScreenWidth;
    }
}

/*
 * Enumeration of owner application kinds, each tied to a wire string that equals the constant's
 * name.
 */
package com.amazon.av.clientdownloadservice;

import com.amazon.avod.util.json.NamedEnum;

/**
 * Nine constants; getValue returns the stored string for the NamedEnum contract.
 */
public enum OwnerApplicationType implements NamedEnum
{
    
    PVVR_ANDROID("PVVR_ANDROID"),
    
    DEFAULT_ANDROID("DEFAULT_ANDROID"),
    
    DEFAULT_IOS("DEFAULT_IOS"),
    
    KFT_ANDROID("KFT_ANDROID"),
    
    WINDOWS_APP("WINDOWS_APP"),
    
    FTV_ANDROID("FTV_ANDROID"),
    
    MACOS_APP("MACOS_APP"),
    
    READY_NOW_ANDROID("READY_NOW_ANDROID"),
    
    UNKNOWN_ANDROID("UNKNOWN_ANDROID"),;

    public final String strValue;

    OwnerApplicationType(final String value)
    {
        // The string is passed in explicitly rather than taken from name(), so renaming a constant
        // does not change its wire value.
        strValue = value;
    }

    @Override
    public String getValue()
    {
        return strValue;
    }
}

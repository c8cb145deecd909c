/*
 * Pairs a profile name with a value stored as text, which generateDefaultProfileConfigValue writes
 * as a "name:value;" entry.
 */
package com.amazon.avod.media.framework.config.profiles;

import com.google.common.base.Preconditions;

public class ThirdPartyProfileConfigData {
    private final ThirdPartyProfileName mThirdPartyProfileName;
    private final String mValue;

    public ThirdPartyProfileConfigData(final ThirdPartyProfileName thirdPartyProfileName) {
       // Defaults to "true", so new ThirdPartyProfileConfigData(HD) yields "HD:true;".
       this(thirdPartyProfileName, Boolean.TRUE);
    }

    public ThirdPartyProfileName getThirdPartyProfileName() {
        return mThirdPartyProfileName;
    }

    public String getValue() {
        return mValue;
    }

    public ThirdPartyProfileConfigData(final ThirdPartyProfileName thirdPartyProfileName, final Object value) {
        mThirdPartyProfileName = Preconditions.checkNotNull(thirdPartyProfileName, "thirdPartyProfileName");
        // A null value throws before toString runs.
        mValue = Preconditions.checkNotNull(value, "value").toString();
    }

}

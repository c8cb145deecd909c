/*
 * A value object with no setters that pairs whether SMS retrieval is supported with an app hash
 * string, created directly or through the nested builder. Equality and hashing use both fields
 * through the getters, and two null hashes count as equal. The builder only stores values until
 * build passes them to the constructor.
 */
package com.amazon.identity.auth.device;

public class SmsRetrieverSupportInfo {
    private boolean mIsSupported;
    private String mAppHash;

    public SmsRetrieverSupportInfo(boolean isSupported, String appHash) {
        this.mIsSupported = isSupported;
        this.mAppHash = appHash;
    }

    /**
     * equals asks the other object this question, so a subclass that overrides it can decline
     * equality with the base class and keep the relation symmetric.
     */
    public boolean canEqual(Object o) {
        return o instanceof SmsRetrieverSupportInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SmsRetrieverSupportInfo)) {
            return false;
        }
        SmsRetrieverSupportInfo other = (SmsRetrieverSupportInfo) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (isSupported() != other.isSupported()) {
            return false;
        }
        String appHash = getAppHash();
        String otherAppHash = other.getAppHash();
        // This null-safe comparison treats two missing hashes as equal without calling equals on
        // null.
        return appHash == null ? otherAppHash == null : appHash.equals(otherAppHash);
    }

    public String getAppHash() {
        return mAppHash;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // For an unsupported info with a null hash, this gives 1*59+97=156, then 156*59+43=9247.
        result = result * 59 + (isSupported() ? 79 : 97);
        String appHash = getAppHash();
        return result * 59 + (appHash == null ? 43 : appHash.hashCode());
    }

    public boolean isSupported() {
        return mIsSupported;
    }

    @Override
    public String toString() {
        return "SmsRetrieverSupportInfo(mIsSupported=" + isSupported() + ", mAppHash=" + getAppHash() + ")";
    }

    /**
     * Fields start as false and null; build may be called repeatedly, and each call makes a new
     * instance from whatever was set last.
     */
    public static class SmsRetrieverSupportInfoBuilder {
        private boolean isSupported;
        private String appHash;

        public SmsRetrieverSupportInfoBuilder appHash(String appHash) {
            this.appHash = appHash;
            return this;
        }

        public SmsRetrieverSupportInfo build() {
            return new SmsRetrieverSupportInfo(this.isSupported, this.appHash);
        }

        public SmsRetrieverSupportInfoBuilder isSupported(boolean isSupported) {
            this.isSupported = isSupported;
            return this;
        }

        @Override
        public String toString() {
            return "SmsRetrieverSupportInfo.SmsRetrieverSupportInfoBuilder(isSupported="
                    + isSupported + ", appHash=" + appHash + ")";
        }
    }
}

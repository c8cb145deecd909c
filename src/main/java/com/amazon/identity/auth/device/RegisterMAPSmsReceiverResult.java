/*
 * A value object with no setters that carries whether an SMS receiver was registered plus an SMS
 * string, built either through the constructor or through the nested builder. The builder collects
 * both values, and build passes them to the constructor. equals, hashCode and toString all read
 * through the getters, so the two fields define identity.
 */
package com.amazon.identity.auth.device;

public class RegisterMAPSmsReceiverResult {
    private boolean mIsRegistered;
    private String mSms;

    public RegisterMAPSmsReceiverResult(boolean isRegistered, String mSms) {
        this.mIsRegistered = isRegistered;
        this.mSms = mSms;
    }

    /**
     * equals calls this on the other object, so a subclass that overrides it can refuse to be
     * equal to a plain instance, which keeps equality symmetric.
     */
    public boolean canEqual(Object o) {
        return o instanceof RegisterMAPSmsReceiverResult;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RegisterMAPSmsReceiverResult)) {
            return false;
        }
        RegisterMAPSmsReceiverResult other = (RegisterMAPSmsReceiverResult) o;
        if (!other.canEqual(this)) {
            return false;
        }
        if (isRegistered() != other.isRegistered()) {
            return false;
        }
        String sms = getSms();
        String otherSms = other.getSms();
        // A null SMS equals only another null SMS, which avoids calling equals on null.
        return sms == null ? otherSms == null : sms.equals(otherSms);
    }

    public String getSms() {
        return mSms;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // For a registered result with a null SMS, this gives 1*59+79=138, then 138*59+43=8185.
        result = result * 59 + (isRegistered() ? 79 : 97);
        String sms = getSms();
        return result * 59 + (sms == null ? 43 : sms.hashCode());
    }

    public boolean isRegistered() {
        return mIsRegistered;
    }

    @Override
    public String toString() {
        return "RegisterMAPSmsReceiverResult(mIsRegistered=" + isRegistered() + ", mSms=" + getSms() + ")";
    }

    /**
     * Unset fields default to false and null; each build call creates a new result from the
     * current values.
     */
    public static class RegisterMAPSmsReceiverResultBuilder {
        private boolean isRegistered;
        private String sms;

        public RegisterMAPSmsReceiverResultBuilder sms(String sms) {
            this.sms = sms;
            return this;
        }

        public RegisterMAPSmsReceiverResult build() {
            return new RegisterMAPSmsReceiverResult(this.isRegistered, this.sms);
        }

        public RegisterMAPSmsReceiverResultBuilder isRegistered(boolean isRegistered) {
            this.isRegistered = isRegistered;
            return this;
        }

        @Override
        public String toString() {
            return "RegisterMAPSmsReceiverResult.RegisterMAPSmsReceiverResultBuilder(isRegistered="
                    + isRegistered + ", sms=" + sms + ")";
        }
    }
}

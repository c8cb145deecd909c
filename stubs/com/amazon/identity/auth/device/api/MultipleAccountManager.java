// Stand-in for the sign-in service API (MAP), which the tree lacks and which needs the on-device
// identity component and the sign-in service. Plain: keeps the accounts it registers, on this device.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/** Maps accounts to packages, sessions and profiles; the stand-in keeps the mappings it is given. */
public class MultipleAccountManager {
    private final MAPAccountManager mAccounts;

    public MultipleAccountManager(Context context) {
        mAccounts = new MAPAccountManager(context);
    }

    /** @return false when the account is not registered */
    public boolean setAccountMappings(String account, AccountMappingType... mappings) {
        if (!mAccounts.isAccountRegistered(account)) {
            return false;
        }
        for (AccountMappingType mapping : mappings) {
            mAccounts.putAttribute(account, "mapping." + mapping.mType, mapping.mValue);
        }
        return true;
    }

    /** One mapping of an account. */
    public abstract static class AccountMappingType {
        final String mType;
        final String mValue;

        AccountMappingType(String type, String value) {
            mType = type;
            mValue = value;
        }
    }

    public static class PackageMappingType extends AccountMappingType {
        public PackageMappingType(String packageName) {
            super("package", packageName);
        }
    }

    public static class SessionPackageMappingType extends AccountMappingType {
        private SessionPackageMappingType(String packageName) {
            super("session_package", packageName);
        }

        public static SessionPackageMappingType createSessionPackageMappingInstance(Context context) {
            return new SessionPackageMappingType(context.getPackageName());
        }
    }

    public static class SessionUserMappingType extends AccountMappingType {
        public SessionUserMappingType() {
            super("session_user", "current");
        }
    }

    public static class PrimaryUserMappingType extends AccountMappingType {
        public PrimaryUserMappingType() {
            this("primary");
        }

        private PrimaryUserMappingType(String profile) {
            super("primary_user", profile);
        }

        public static PrimaryUserMappingType createPrimaryMappingForProfile(int profile) {
            return new PrimaryUserMappingType(String.valueOf(profile));
        }
    }
}

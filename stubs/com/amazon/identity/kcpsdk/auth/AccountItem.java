// Stand-in for a part of the sign-in library (MAP) that the tree lacks.
package com.amazon.identity.kcpsdk.auth;

/** A named value of a registered account. */
public class AccountItem {
    public final String mName;
    public final String mValue;

    public AccountItem(String name, String value) {
        mName = name;
        mValue = value;
    }
}

package com.amazon.avod.identity;

/**
 * A listener to get updated when the identity of the app changes. This can result in the customer id being added,
 * removed, or a new user profile being activated.
 */
public abstract class IdentityChangeListener {

}

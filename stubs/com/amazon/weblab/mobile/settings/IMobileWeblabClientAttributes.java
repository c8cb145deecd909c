// Stand-in for a class of the A/B-testing client (com.amazon.weblab.mobile) that the tree lacks.
package com.amazon.weblab.mobile.settings;

/** Who the client is and which weblabs it knows. */
public interface IMobileWeblabClientAttributes {
}

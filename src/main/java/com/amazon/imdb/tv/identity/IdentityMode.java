/*
 * Two identity modes, SSO and ISOLATION, used by IdentityManager's mode switching.
 */
package com.amazon.imdb.tv.identity;

public enum IdentityMode {
  SSO,
  ISOLATION;
}

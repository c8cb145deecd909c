// Stand-in for the Fire OS SDK marker annotation (com.amazon.fireos.sdk.annotations), not served by any registry.
package com.amazon.fireos.sdk.annotations;

import java.lang.annotation.Documented;

/** Marks a member as part of the Fire OS SDK surface. */
@Documented
public @interface FireOsSdk {
}

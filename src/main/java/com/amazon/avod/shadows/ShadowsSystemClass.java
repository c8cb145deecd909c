package com.amazon.avod.shadows;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation representing that a ShadowClass shadows a system Class.
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface ShadowsSystemClass {

    /**
     * @return Android OS version before which the class shadows a system class
     */
    int beforeAndroidVersion() default Integer.MAX_VALUE;

    /**
     * @return FireOS version before which the class shadows a system class
     */
    float beforeFireOSVersion() default Float.MAX_VALUE;

}

// Stand-in for the EasyCache library (com.stormagain.easycache), which the package registry does
// not serve: only the part of it this app uses.
package com.stormagain.easycache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a cache interface method that returns the value stored under key, read back as
 * getClassType, or null when nothing is stored.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LoadCache {
    String key();

    Class<?> getClassType();
}

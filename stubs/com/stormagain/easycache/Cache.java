// Stand-in for the EasyCache library (com.stormagain.easycache), which the package registry does
// not serve: only the part of it this app uses.
package com.stormagain.easycache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a cache interface method that stores each of its @Key parameters under that key.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
}

// Stand-in for the EasyCache library (com.stormagain.easycache), which the package registry does
// not serve: only the part of it this app uses.
package com.stormagain.easycache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The key a parameter of a @Cache method is stored under.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
    String value();
}

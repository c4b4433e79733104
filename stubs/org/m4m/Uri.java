// Plain stand-in for the Uri class of the Media for Mobile composer library (org.m4m), which the
// package registry does not serve: only the part of it this app uses.
package org.m4m;

/**
 * The location of a source file, as a path or file: URI string.
 */
public class Uri {
    private final String mString;

    public Uri(String uri) {
        mString = uri;
    }

    public String getString() {
        return mString;
    }

    @Override
    public String toString() {
        return mString;
    }
}

// Plain stand-in for the IEglUtil interface of the Media for Mobile composer library
// (org.m4m.domain.graphics), which the package registry does not serve: only the part of it this
// app uses (it is only handed on to the video effects).
package org.m4m.domain.graphics;

/**
 * The GL helper video effects draw with.
 */
public interface IEglUtil {
}

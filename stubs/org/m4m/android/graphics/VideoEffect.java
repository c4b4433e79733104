// Plain stand-in for the VideoEffect class of the Media for Mobile composer library
// (org.m4m.android.graphics), which the package registry does not serve: only the part of it this
// app uses.
package org.m4m.android.graphics;

import org.m4m.domain.graphics.IEglUtil;

/**
 * A per-frame video effect that turns frames by the given angle. No frames pass through this
 * stand-in, so nothing is drawn.
 */
public class VideoEffect {
    protected final int angle;
    protected final IEglUtil eglUtil;

    public VideoEffect(int angle, IEglUtil eglUtil) {
        this.angle = angle;
        this.eglUtil = eglUtil;
    }
}

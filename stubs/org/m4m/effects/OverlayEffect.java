// Plain stand-in for the OverlayEffect class of the Media for Mobile composer library
// (org.m4m.effects), which the package registry does not serve: only the part of it this app uses.
package org.m4m.effects;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.graphics.IEglUtil;

/**
 * A video effect that lets a subclass draw over each frame with a Canvas. No frames pass through
 * this stand-in, so drawCanvas is never called and bitmap stays null.
 */
public abstract class OverlayEffect extends VideoEffect {
    /** The frame-sized bitmap the overlay canvas draws into. */
    protected Bitmap bitmap;

    public OverlayEffect(int angle, IEglUtil eglUtil) {
        super(angle, eglUtil);
    }

    protected abstract void drawCanvas(Canvas canvas);
}

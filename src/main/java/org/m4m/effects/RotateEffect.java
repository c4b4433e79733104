/*
 * Video effect adding nothing of its own; rotation and the EGL utility go to VideoEffect.
 */
package org.m4m.effects;

import org.m4m.android.graphics.VideoEffect;
import org.m4m.domain.graphics.IEglUtil;

public class RotateEffect extends VideoEffect {

	public RotateEffect(int rotation, IEglUtil eglUtill) {
		super(rotation, eglUtill);
	}
}

package io.lanbevio.sdk.av;

/**
 * The full-screen quad a recorder draws its frames with; only its screen rotations are used in
 * this version.
 */
public class FullFrameRect {

    /**
     * Ordinals follow the declaration order; reordering changes any stored or compared ordinal.
     */
    public enum SCREEN_ROTATION {
        LANDSCAPE, VERTICAL, UPSIDEDOWN_LANDSCAPE, UPSIDEDOWN_VERTICAL
    }
}

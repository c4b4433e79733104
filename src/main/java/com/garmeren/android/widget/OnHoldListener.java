package com.garmeren.android.widget;

import android.view.View;

/**
 * Press-and-hold callbacks of the hold buttons (HoldButton, HoldTextButton, HoldProgressButton).
 * A hold starts on a long press and ends on release or on the button's timeout; onHoldMove gives
 * the distance moved from the press point, and a short tap without a hold comes as onClick.
 */
public interface OnHoldListener {
    void onHoldStart(View v);

    void onHoldEnd(View v);

    void onHoldMove(View v, float distance);

    void onClick(View v);
}

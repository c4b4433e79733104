package com.garmeren.android.events;

/**
 * Tells the broadcast UI that a connected call was hung up; the counterpart of CallRtcSuccessEvent.
 */
public class CallRtcSuccessCancel {
}

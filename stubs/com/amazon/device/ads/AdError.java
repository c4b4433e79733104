// Plain stand-in for the AdError class of the Amazon Mobile Ads SDK (com.amazon.device.ads), which
// the package registry does not serve: only the part of it this app uses.
package com.amazon.device.ads;

/**
 * Why an ad failed to load.
 */
public class AdError {
    public enum ErrorCode {
        /**
         * The SDK has more codes, but only NO_FILL exists here.
         */
        NO_FILL
    }

    private final ErrorCode mCode;
    private final String mMessage;

    public AdError(ErrorCode code, String message) {
        mCode = code;
        mMessage = message;
    }

    public ErrorCode getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}

package io.lanbevio.sdk.exception;

/**
 * A failure of the broadcaster: capture, encoding, segmenting or uploading went wrong.
 */
public class LanbevioException extends Exception {

    public LanbevioException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause for the stack trace.
     */
    public LanbevioException(String message, Throwable cause) {
        super(message, cause);
    }
}

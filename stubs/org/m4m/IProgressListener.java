// Plain stand-in for the IProgressListener interface of the Media for Mobile composer library
// (org.m4m), which the package registry does not serve: only the part of it this app uses.
package org.m4m;

/**
 * Told how a MediaComposer run goes. Progress runs from 0 to 1.
 */
public interface IProgressListener {
    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}

package com.garmeren.android;

import android.os.Bundle;

/**
 * A fragment a host screen builds by name and hands its arguments to, before the fragment is
 * added.
 */
public interface ComponentFragment {
    void setBundle(Bundle bundle);
}

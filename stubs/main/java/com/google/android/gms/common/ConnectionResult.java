// Stand-in for Google Play Games services / Google+ sign-in (a sign-in service stand-in).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** A failed sign-in. The stand-in never has a resolution to offer. */
public class ConnectionResult {
    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }

    /** Without a resolution this does nothing, as the real one does. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}

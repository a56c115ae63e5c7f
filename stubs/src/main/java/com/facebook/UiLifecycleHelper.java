// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): ties sessions and share dialogs
// to an activity's life cycle. A tracked dialog call (there never is one: dialogs can't be presented here)
// is answered with an error when the activity gets its result.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.addCallback(callback);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    // The SDK keeps the pending dialog call in outState for a recreated activity; none is ever pending here.
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Unlike the SDK, requestCode is ignored, and any tracked call gets an error.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        if (call != null && dialogCallback != null) {
            dialogCallback.onError(call, new FacebookException("Share dialog is not available"), null);
        }
    }
}

// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): the native share dialog.
// There is no Facebook app on this host, so it can never be presented: canPresentShareDialog answers false and
// build() fails as the real builder does when the app is missing.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;

public class FacebookDialog {
    private FacebookDialog() {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return false;
    }

    public PendingCall present() {
        return new PendingCall();
    }

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class ShareDialogBuilder {
        public ShareDialogBuilder(Activity activity) {
        }

        /**
         * These setters drop their values, unlike the SDK's builder, which keeps them.
         */
        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public FacebookDialog build() {
            throw new FacebookException("Unable to create Intent; this likely means the Facebook app is not installed.");
        }
    }
}

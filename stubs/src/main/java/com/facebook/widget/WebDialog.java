// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): the web feed dialog.
// Nobody is signed in here, so showing it ends at once (on the main thread) with no values and an error,
// as a dialog that was not completed.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    private final OnCompleteListener listener;

    private WebDialog(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(null, new FacebookException("Attempted to use a Session that was not open."));
                }
            }
        });
    }

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private OnCompleteListener listener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
        }

        public FeedDialogBuilder setName(String name) {
            return this;
        }

        public FeedDialogBuilder setPicture(String picture) {
            return this;
        }

        public FeedDialogBuilder setDescription(String description) {
            return this;
        }

        public FeedDialogBuilder setLink(String link) {
            return this;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(listener);
        }
    }
}

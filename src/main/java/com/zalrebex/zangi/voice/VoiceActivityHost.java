/*
 * Declares host operations: starting activities with request codes, bundles, intents or target
 * classes; opening the gallery for a DestinationType from an activity or a fragment; and querying
 * permission, activity visibility, string resources and extras. It extends ServiceState and adds
 * restoring from a saved Bundle and accepting a Runnable through runWhenReady.
 */
package com.zalrebex.zangi.voice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalrebex.zangi.core.services.ServiceState;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;

public interface VoiceActivityHost extends ServiceState {
    void startActivityForResult(Activity activity, int req, Bundle extras);

    void startActivity2(Activity activity, Bundle extras);

    void openGallery(Activity activity, DestinationType dest, int req, Bundle extras);

    void openGalleryWithOptions(Activity activity, DestinationType dest, Bundle extras);

    void openGalleryFromFragment(Fragment fragment, DestinationType dest, int req, Bundle extras);

    boolean hasPermission();

    boolean restoreState(Bundle savedInstanceState);

    void runWhenReady(Runnable task);

    boolean isActivityVisible(Class<?> cls);

    boolean startActivityOf(Class<?> cls, Intent data, Activity activity);

    boolean startActivityOfIf(Class<?> cls, Intent data, Activity activity, Boolean flag);

    boolean startActivityWithBundle(Class<?> cls, Bundle extras);

    String getString(int resId);

    boolean hasExtra(String key);
}

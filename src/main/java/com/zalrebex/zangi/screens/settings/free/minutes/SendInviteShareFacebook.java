/*
 * Opens a Facebook share for inviting others, through the native share dialog when the installed
 * app supports it and through a web feed dialog otherwise, then closes the activity when the share
 * ends. onCreate sets default share texts, starts a background request that may replace them from
 * the server, then reuses, restores or creates the active Session and either posts at once or
 * starts login. Every session state change goes through FacebookStatusCallback to updateView,
 * which posts once the session is open. Native dialog results come back through onActivityResult
 * into dialogCallback, while the web dialog reports through its own completion listener.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.voice.VoiceActivityHost;
import com.facebook.FacebookException;
import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SendInviteShareFacebook extends FragmentActivity {

    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    private final static String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    private String getUserFriends;
    private String userInfo;
    private static enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }
    public static String fbId;
    private UiLifecycleHelper uiHelper;
    private boolean canPresentShareDialog;
    /**
     * Starts as NONE and is set to POST_STATUS_UPDATE right after the web feed dialog is shown.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private ListItem userInfoItem = new ListItem();
    private List<ListItem> friendList;
    private JSONObject jsonArray = null;

    /**
     * One callback instance serves the UiLifecycleHelper, every session open call, and the
     * onStart/onStop registration.
     */
    private Session.StatusCallback statusCallback = new FacebookStatusCallback();

    /**
     * These four share fields are read only when a dialog is built, so server texts take effect
     * only if they arrive before posting.
     */
    private String shareLink;
    private String shareCaption;
    private String logoLink;
    private String sharedescription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is built with the same status callback and must get onCreate with the saved
        // state before the session is touched.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The fetch is started before the defaults below are assigned, but its onPostExecute runs
        // on the main thread after onCreate returns, so server values are applied over these
        // defaults and not the other way round.
        getShareLinkText();
        shareCaption = "Voxo";
        logoLink = "https://app.example/application/images/share/app_share.png";
        // A device language of "ru" picks the Russian default description; any other language gets
        // the English one.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            sharedescription = "Сегодня я нашел решение для бесплатных звонков. Я рекомендую его для вас тоже, имя Воксо";
        } else {
            sharedescription = "Today I found a solution for free calls. I recommend it for you too, the name is Voxo";
        }
        shareLink = "https://app.example/en/free_calls";

        // Makes the Facebook SDK's logging include access tokens.
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // An existing active session is reused as is; otherwise one is restored from the saved
        // bundle, or else newly created, and a session that already holds a cached token
        // (CREATED_TOKEN_LOADED) is opened for read without waiting for login.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }
        // Decided once per creation; true picks the native share dialog path in postStatusUpdate.
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        if (!Session.getActiveSession().isOpened()) {
            onClickLogin();
        } else {
            postStatusUpdate();
        }
    }

    /**
     * Asks the server for the "fb.share" texts in the device language; an IOException or null
     * result leaves every field as it was, and each returned key replaces its field only when its
     * value is non-null.
     */
    public void getShareLinkText() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {

            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                ServiceResult<Map<String, String>> serviceResult = null;
                try {
                    serviceResult = ZangiHttpService.getInstance().getFacebookText("fb.share", Locale.getDefault().getLanguage(),false);
                } catch (IOException e1) {
                    Logger.error("", e1.getMessage(), e1);
                }
                return serviceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> serviceResult) {
                super.onPostExecute(serviceResult);
                if (serviceResult != null && serviceResult.getBody() != null) {
                    Map<String, String> body = serviceResult.getBody();
                    if (body.get("fb.share.link") != null) {
                        shareLink = body.get("fb.share.link");
                    }
                    if (body.get("fb.share.caption") != null) {
                        shareCaption = body.get("fb.share.caption");
                    }
                    if (body.get("fb.share.logo.link") != null) {
                        logoLink = body.get("fb.share.logo.link");
                    }
                    if (body.get("fb.share.desc") != null) {
                        sharedescription = body.get("fb.share.desc");
                    }
                }
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    protected VoiceActivityHost getScreenService() {
        // The singleton is cast to NotificationEngine to reach its backend.
        return ((NotificationEngine) NotificationEngine.getInstance()).getBackend();
    }

    protected PreferencesService getConfigurationService() {
        return NotificationEngine.getInstance().getPreferencesService();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so session changes while stopped do not trigger
        // updateView and a post.
        Session.getActiveSession().addCallback(statusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(statusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The session needs the result to finish login, and the helper needs it to match a tracked
        // share dialog call and dispatch to dialogCallback; any RESULT_CANCELED, such as backing
        // out of login or the share, closes the activity.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
        if (resultCode == Activity.RESULT_CANCELED){
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the session here is what lets the restoreSession branch in onCreate work after
        // recreation.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    private void updateView() {

        // Runs on every status change, so each callback received while the session is open
        // presents the share again.
        Session session = Session.getActiveSession();
        if (session.isOpened()) {
            postStatusUpdate();
            session.getAccessToken();
        }
    }

    /**
     * A session that is neither opened nor closed, such as a freshly created one, is opened in
     * place; a closed session cannot reopen, so openActiveSession builds a new one and allows the
     * login UI.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
    }

    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    private void postStatusUpdate() {
        // The native path hands the PendingCall to the helper so its result routes back via
        // onActivityResult to dialogCallback.
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {

            // The web fallback starts from an empty parameter bundle and sets the texts through
            // the builder.
            Bundle bundle = new Bundle();
            WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), bundle)
                    .setName(shareCaption)
                    .setPicture(logoLink)
                    .setDescription(sharedescription)
                    .setLink(shareLink)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // A null bundle or an empty one closes the activity; otherwise it
                            // closes only when the value under the first key in the set's
                            // iteration order is non-null, for example values {post_id="123"}
                            // closes it.
                            if (values != null) {
                                Set<String> keys = values.keySet();
                                List<String> tmpKeys = new ArrayList<String>();
                                tmpKeys.addAll(keys);
                                if (tmpKeys.size() > 0) {
                                    String postId = (String) values.get(tmpKeys.get(0));
                                    if (postId != null) {
                                        finish();
                                    }
                                } else {
                                    finish();
                                }
                            } else {
                                finish();
                            }
                        }
                    });
            WebDialog feedDialog = builder.build();
            new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle bundle, FacebookException e) {
                    Toast.makeText(getApplication(), "5454456489746554848498447984", Toast.LENGTH_LONG);
                }
            };

            feedDialog.show();
            // Marks that a post was started through the web dialog.
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Ignores the session, state and exception it receives and defers to updateView, which checks
     * the active session itself.
     */
    private class FacebookStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }
    }


    /**
     * Receives native share dialog results routed by the helper.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            // Errors are only logged; the activity stays open unless onActivityResult saw a
            // cancel.
            Logger.debug("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            // Closes whenever a result bundle is present, whatever the completion gesture was; the
            // success line is logged in both cases.
            if (data != null) {
                Set<String> keys = data.keySet();
                List<String> tmpKeys = new ArrayList<String>();
                tmpKeys.addAll(keys);
                String key = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");

                finish();
            }
            Logger.debug("HelloFacebook", "Success!");
        }
    };
}

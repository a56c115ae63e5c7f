/*
 * Lets the user earn a sticker pack by posting a promotional link to Facebook. On start,
 * getShareLinkText loads the post's link, caption, picture and description from the server into
 * four fields. The button either opens a Facebook session, whose callback calls postStatusUpdate
 * once the session is OPENED, or posts right away. postStatusUpdate shows the native share dialog,
 * whose result comes back through onActivityResult to dialogCallback, or else a web feed dialog
 * with its own listener. A confirmed post fetches the user's Graph id and passes it to afterPost,
 * which reports the share with sharingStickerId. A cancelled post raises an alert that offers to
 * retry.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.http.ListItem;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.voice.VoiceActivityHost;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.simusamobi.voip.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ShareGetFreeStickerPakActivity extends AppModeNotifierActivity {

    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    /**
     * These four share fields are set only by getShareLinkText's result and read by both share
     * dialogs. They stay null until the first server response arrives.
     */
    private String shareLink;
    private String shareCaption;
    private String logoLink;
    private String sharedescription;
    private RelativeLayout buttonLoginLogout;
    private RelativeLayout dialog;
    private TextView countyCountText;
    private String facebookId;
    private PendingAction pendingAction = PendingAction.NONE;
    private ListItem userInfoItem = new ListItem();
    private JSONObject jsonArray = null;
    /**
     * Decided once in onCreate. True sends postStatusUpdate to the native share dialog, false to
     * the web feed dialog.
     */
    private boolean canPresentShareDialog;
    /**
     * Pack id taken from the launching intent and sent to the server by afterPost. It is null when
     * the intent lacks the extra.
     */
    private String sharingStickerId;

    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    @Override
    protected com.zalrebex.zangi.navigation.ScreenNavigator getScreenService() {
        return ((NotificationEngine) NotificationEngine.getInstance()).getBackend();
    }

    @Override
    protected PreferencesService getConfigurationService() {
        return NotificationEngine.getInstance().getPreferencesService();
    }

    protected ZangiMainApplication getAppZangiMain() {
        return (ZangiMainApplication) getApplication();
    }

    private UiLifecycleHelper uiHelper;

    // Posts the status update as soon as the session has been opened
    private Session.StatusCallback statusCallback = new SessionStatusListener() {
        // This overrides SessionStatusListener.call, so updateView is not run through this
        // callback. A session error ends the call without posting.
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                return;
            }
            if (state == SessionState.OPENED) {
                postStatusUpdate();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // uiHelper must exist before postStatusUpdate or onActivityResult run, because both use
        // it. It is given the same saved state that onSaveInstanceState writes.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.share_get_free_stickers_pac);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.share_get_free_title);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        countyCountText = (TextView) findViewById(R.id.text_id);
        dialog = (RelativeLayout) findViewById(R.id.progressBar);
        buttonLoginLogout = (RelativeLayout) findViewById(R.id.layout_id);

        // Reuses a process-wide active session if there is one. Otherwise it restores the session
        // saved in onSaveInstanceState, or makes a new one. The session is opened automatically
        // only when a cached token was loaded (CREATED_TOKEN_LOADED).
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

        sharingStickerId = getIntent().getStringExtra(Constants.sharingStickerIdExtra);

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        // Captured once. The click handler below checks this session until updateView replaces the
        // handler with one bound to the session that was active when it opened.
        final Session finalSession = Session.getActiveSession();

        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The fetch is asynchronous, so the post made just below uses the fields from the
                // earlier fetch started in onStart, not from this one.
                getShareLinkText();
                if (!finalSession.isOpened()) {
                    onClickLogin();
                } else {
                    postStatusUpdate();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both branches read the four share fields. The native dialog's outcome arrives later in
     * dialogCallback via onActivityResult. The web dialog reports to the inline listener below.
     */
    final void postStatusUpdate() {
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            final Bundle params = new Bundle();
            WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params))
                    .setName(shareCaption)
                    .setPicture(logoLink)
                    .setDescription(sharedescription)
                    .setLink(shareLink)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle bundle, FacebookException facebookException) {
                            // On completion the web dialog returns a bundle, and the value of its
                            // first key in keySet order is taken as the post result. A null bundle
                            // or a bundle with no keys leads to the retry alert. A key whose value
                            // is null ends the call with nothing done.
                            if (bundle != null) {
                                Set<String> keySet = bundle.keySet();
                                ArrayList<String> arrayList = new ArrayList<String>();
                                arrayList.addAll(keySet);
                                if (arrayList.size() > 0) {
                                    String key = arrayList.get(0);
                                    String value = (String) bundle.get(key);
                                    if (value != null) {
                                        // The Graph "me" request resolves the user id
                                        // asynchronously. afterPost runs only if a user comes
                                        // back.
                                        if (Session.getActiveSession().isOpened()) {
                                            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                                @Override
                                                public void onCompleted(GraphUser user, Response response) {
                                                    if (user != null) {
                                                        afterPost(user.getId());
                                                    }
                                                }
                                            }).executeAsync();
                                        }
                                        // Logout is called right after the request is scheduled,
                                        // not from the request's callback.
                                        ZangiMainApplication.callFacebookLogout(ShareGetFreeStickerPakActivity.this);
                                    }
                                } else {
                                    getFreeMinutesAlert();
                                }
                            } else {
                                getFreeMinutesAlert();
                            }
                        }
                    })
                    .build();
            feedDialog.show();

            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Builds the native dialog from the same four fields the web feed dialog uses.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    /**
     * Called from SessionStatusListener.call. Once the session is open, it swaps the button
     * handler for one that checks this session on each click and refetches the text before
     * posting. While the session is closed it changes nothing.
     */
    private void updateView() {
        final Session session = Session.getActiveSession();
        if (session.isOpened()) {
            session.getAccessToken();
            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!session.isOpened()) {
                        onClickLogin();
                    }else {
                        getShareLinkText();
                        postStatusUpdate();
                    }
                }
            });
        }
    }

    /**
     * Fetches the "fb.share" text set for the device language on a background thread, then stores
     * four keyed strings on the main thread. An IOException is logged and leaves the result null,
     * so the fields keep their earlier values. A key missing from the body sets its field to null.
     */
    public void getShareLinkText() {
        new AsyncTask() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyResult((ServiceResult<Map<String, String>>) o);
            }

            protected ServiceResult<Map<String, String>> loadInBackground(Void... voids) {
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getFacebookText("fb.share", Locale.getDefault().getLanguage(), false);
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }

                return result;
            }

            protected void applyResult(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    shareLink = result.getBody().get("fb.share.link");
                    shareCaption = result.getBody().get("fb.share.caption");
                    logoLink = result.getBody().get("fb.share.logo.link");
                    sharedescription = result.getBody().get("fb.share.desc");
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * A session that is neither opened nor closed is opened in place with statusCallback.
     * Otherwise openActiveSession is asked for a fresh active session, with login UI allowed by
     * the true argument.
     */
    private void onClickLogin() {
        Session session = Session.getActiveSession();
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }

    }

    /**
     * Base callback that refreshes the button through updateView. statusCallback extends it but
     * replaces call.
     */
    class SessionStatusListener implements Session.StatusCallback {
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }
    }

    /**
     * Shown when a post was cancelled or did not complete. Continue reruns postStatusUpdate, so
     * the alert can come back until the user posts or closes. Close only sends an analytics cancel
     * event. The dialog is registered with AlertDialogHelper as the current one.
     */
    private void getFreeMinutesAlert() {
        AlertDialog.Builder builder = AlertDialogHelper.createBuilder(this);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.free_minutes_alert_text);

        builder.setPositiveButton(getString(R.string.continue_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                postStatusUpdate();
            }
        });
        builder.setNegativeButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                com.google.android.gms.analytics.Tracker defaultTracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                defaultTracker.setScreenName("UserPromotionsDescription");
                defaultTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Social").setAction("Canceled (Get Free Minutes)").setLabel("Facebook").build());
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Width comes from Constants.ALERT_DIALOG_WIDTH. Height -2 is
        // ViewGroup.LayoutParams.WRAP_CONTENT.
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, -2);
        AlertDialogHelper.setCurrentDialog(dialog);

    }

    /**
     * Shows the progress overlay, then reports the share with the stored username, action "add",
     * sharingStickerId and the Facebook user id. On an OK result it sends analytics, shows a
     * toast, hides the overlay and saves two flags. A null result (after an IOException) or a
     * reply that is not OK shows the balance toast and finishes the activity.
     */
    private void afterPost(final String facebookId) {
        dialog.setVisibility(View.VISIBLE);
        Session.getActiveSession();
        new AsyncTask() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Object[] params) {
                return loadInBackground((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object o) {
                applyResult((ServiceResult<Boolean>) o);
            }

            protected ServiceResult<Boolean> loadInBackground(Void... voids) {
                ServiceResult<Boolean> result = null;
                try {
                    // Stored username, or an empty string when it is unset.
                    String username = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
                    result = ZangiHttpService.getInstance().shareStickerOnFacebook(username, "add", sharingStickerId, facebookId, false);
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
                return result;
            }

            protected void applyResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.isOk()) {
                    com.google.android.gms.analytics.Tracker defaultTracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                    defaultTracker.setScreenName("UserPromotionsDescription");
                    defaultTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("Social").setAction("Get Free Minutes").setLabel("Facebook").build());
                    BaseScreenFragment.showCustomToastRes(ShareGetFreeStickerPakActivity.this, R.string.sticker_share_complite);
                    dialog.setVisibility(View.GONE);
                    // Setting this flag to 0 hides the free label that StickersListAdapter shows
                    // when the flag equals 1. The completion flag is written through
                    // putBooleanAndCommit.
                    getConfigurationService().putInt(Constants.stickerShareAvailableAction, 0);
                    getConfigurationService().putBooleanAndCommit(Constants.facebookShareCompleteForStickerAction, true, true);
                } else {
                    BaseScreenFragment.showCustomToastRes(ShareGetFreeStickerPakActivity.this, R.string.sticker_buy_text_sms_balance);
                    dialog.setVisibility(View.GONE);
                    finish();
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The share text is refreshed on every start, so it has usually loaded before the user
        // taps. The callback is added here and removed in onStop, so session changes reach only a
        // started activity.
        getShareLinkText();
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
        // The session consumes the login result first, so it can reach OPENED and fire
        // statusCallback. The helper then routes native share dialog results to dialogCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        final Session session = Session.getActiveSession();
        facebookId = session.getApplicationId();
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    /**
     * Handles results from the native share dialog. Errors are only logged.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.log("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            if (data != null) {
                Set<String> keySet = data.keySet();
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.addAll(keySet);
                // When a completion gesture is reported, only the gesture "post" with DID_COMPLETE
                // true counts as a share. Without a gesture, DID_COMPLETE alone decides. A counted
                // share resolves the user id and calls afterPost. Any other outcome shows the
                // retry alert.
                boolean postID = (Boolean) data.get("com.facebook.platform.extra.DID_COMPLETE");
                String completionGesture = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");
                if (completionGesture != null) {
                    if (postID && completionGesture.equals("post")) {
                        if (Session.getActiveSession().isOpened()) {
                            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        afterPost(user.getId());
                                    }
                                }
                            }).executeAsync();
                        }
                    } else {
                        getFreeMinutesAlert();
                    }
                } else {
                    if (postID) {
                        if (Session.getActiveSession().isOpened()) {
                            Request.newMeRequest(Session.getActiveSession(), new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    if (user != null) {
                                        afterPost(user.getId());
                                    }
                                }
                            }).executeAsync();
                        }
                    } else {
                        getFreeMinutesAlert();
                    }
                }
            }
            // Logged for every completion, including null data. Null data neither calls afterPost
            // nor shows the alert.
            Logger.log("HelloFacebook", "Success!");
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Session.restoreSession in onCreate reads this saved session back after the activity is
        // recreated.
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
        uiHelper.onSaveInstanceState(outState);
    }
}

/*
 * Runs the share-on-Facebook flow that grants free minutes, using the Facebook SDK's Session and
 * UiLifecycleHelper. onCreate reuses or restores the active session, or creates one, and opens it
 * silently when a cached token exists; statusCallback then posts as soon as the state reaches
 * OPENED. Share texts are fetched from the app server in the background and stored in four fields,
 * which the native share dialog or the web feed dialog reads when posting. After a confirmed post,
 * afterPost reads the user's profile and friend list from the Graph API and sends them with fbId
 * to the app server. The result appears as a toast. A cancelled share brings up an alert that
 * offers to try again.
 */
package com.zalrebex.zangi.screens.settings.free.minutes;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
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
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.voice.VoiceActivityHost;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.simusamobi.voip.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFacebookActivity extends FragmentActivity {
    /**
     * This class only reads this static id, in afterPost, where it is passed to shareOnFacebook;
     * its value must be set before a post completes.
     */
    public static String fbId;
    /**
     * Profile endpoint for the logged-in user; afterPost reads the "name" and "id" fields of its
     * JSON response.
     */
    public final String URL_PREFIX_USER = "https://graph.facebook.com/me";
    private static final String URL_PREFIX_FRIENDS = "https://graph.facebook.com/me/friends";
    /**
     * Set once in onCreate: true means a native share dialog can be shown, false means
     * postStatusUpdate falls back to the web feed dialog.
     */
    private boolean canPresentShareDialog;

    private enum PendingAction {
        NONE,
        POST_STATUS_UPDATE
    }

    private UiLifecycleHelper uiHelper;
    // Posts the status update as soon as the session has been opened
    private Session.StatusCallback statusCallback = new SessionCallback() {
        // This override replaces SessionCallback.call, so updateView is not run for this callback.
        // Errors are ignored, and only the OPENED state posts.
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (exception != null) {
                return;
            }
            if (state == SessionState.OPENED) {
                postStatusUpdate();
                return;
            }
        }
    };

    private RelativeLayout buttonLoginLogout;
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Filled on the background thread in afterPost and then sent to the server as the posting
     * user.
     */
    private ListItem userInfoItem = new ListItem();

    private TextView countyCountText;
    /**
     * Progress overlay, found by the progressBar id; afterPost shows it and the share result hides
     * it. It is not an AlertDialog.
     */
    private RelativeLayout dialog;
    private ImageView backButton;

    private JSONObject jsonArray = null;
    private String getUserFriends;
    private List<ListItem> friendList;
    private String userInfo;
    /**
     * This field and the three below stay null until getShareLinkText gets a non-empty response,
     * and are overwritten on each later success.
     */
    private String shareLink;
    private String shareCaption;
    private String logoLink;
    private String sharedescription;

    // Requests the given Graph API url with the access token and returns the response body
    public static String getInfo(String url, String token) {
        // The result starts empty and is only appended to, so a failed request returns "" rather
        // than null. The token is appended to the query string unencoded.
        String result = "";
        String strURL = url + "?access_token=" + token;
        String line = "";
        try {
            URL urlObj = new URL(strURL);
            HttpURLConnection httpConn = (HttpURLConnection) urlObj.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(false);
            httpConn.setUseCaches(false);
            httpConn.setDefaultUseCaches(false);
            httpConn.setRequestProperty("Content-type", "text/html");
            httpConn.setRequestProperty("Connection", "close");
            httpConn.connect();
            // readLine strips line breaks, so the lines are joined with no separator; JSON bodies
            // still parse.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
            bufferedReader.close();
            httpConn.disconnect();
        } catch (Exception e) {
            // Any exception, including the IOException that HttpURLConnection raises for an error
            // status, is logged, and whatever text was read so far is returned.
            Logger.error("", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Backend of the NotificationEngine singleton, used here for navigation by both back paths.
     */
    protected VoiceActivityHost getScreenService() {
        return ((NotificationEngine) NotificationEngine.getInstance()).getBackend();
    }

    protected ZangiMainApplication getAppZangiMain() {
        return (ZangiMainApplication) getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper gets statusCallback and is fed onActivityResult below, so native dialog
        // results reach dialogCallback.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_share_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        countyCountText = (TextView) findViewById(R.id.text_id);
        dialog = (RelativeLayout) findViewById(R.id.progressBar);
        backButton = (ImageView) findViewById(R.id.back_button_id);
        buttonLoginLogout = (RelativeLayout) findViewById(R.id.layout_id);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getScreenService().isActivityVisible(FreeMinutesFragment.class);
            }
        });

        // Session setup runs only when no session is active: restore from saved state if possible,
        // otherwise create one, then make it active. A cached token (CREATED_TOKEN_LOADED) is
        // opened without UI, and reaching OPENED makes statusCallback show the share dialog right
        // away.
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

        canPresentShareDialog = FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);

        // This captures the session active at this moment; the listener below checks this
        // instance's state, and updateView later replaces the listener.
        final Session session1 = Session.getActiveSession();

        buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The fetch runs asynchronously, so a post on the next lines still uses the texts
                // from an earlier fetch, such as the one in onStart.
                getShareLinkText();
                if (!session1.isOpened()) {
                    onClickLogin();
                } else {
                    postStatusUpdate();
                }
            }
        });
    }

    /**
     * Shown when a share is not completed: Continue runs postStatusUpdate again, and Close only
     * sends a "Canceled" analytics event.
     */
    private void getFreeMinutesAlert() {
        AlertDialog.Builder alert = AlertDialogHelper.createBuilder(this);
        alert.setTitle(R.string.titel_zangi);
        alert.setMessage(R.string.free_minutes_alert_text);
        alert.setPositiveButton(getString(R.string.continue_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                postStatusUpdate();
            }
        });
        alert.setNegativeButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Tracker tracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                tracker.setScreenName("UserPromotionsDescription");
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Social")
                        .setAction("Canceled (Get Free Minutes)")
                        .setLabel("Facebook")
                        .build());
            }
        });
        AlertDialog dialog = alert.create();
        // show returns the displayed dialog, whose window then gets the fixed width and a
        // content-wrapping height; the helper records it as the current dialog.
        dialog = alert.show();
        dialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT);
        AlertDialogHelper.setCurrentDialog(dialog);
    }

    /**
     * Shows the overlay, gathers profile and friends in the background, submits them to the server
     * and reports the outcome.
     */
    private void afterPost() {
        dialog.setVisibility(View.VISIBLE);
        // The session is captured on the UI thread; only its access token is read on the worker
        // thread.
        final Session session = Session.getActiveSession();
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                return runInBackground(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                handleShareResult(result);
            }

            protected ServiceResult<Boolean> runInBackground(Void... params) {
                // getInfo never returns null, so this check always passes; an empty or non-JSON
                // body throws JSONException, which is caught and leaves the name and id unset.
                userInfo = getInfo(URL_PREFIX_USER, session.getAccessToken());

                if (userInfo != null) {
                    try {
                        JSONObject jsonArray = new JSONObject(userInfo);
                        userInfoItem.setName(jsonArray.getString("name"));
                        userInfoItem.setFacebookId(jsonArray.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    getUserFriends = getInfo(URL_PREFIX_FRIENDS, session.getAccessToken());

                    if (getUserFriends != null) {
                        ListItem info = null;
                        friendList = new ArrayList<ListItem>();
                        try {
                            // The friends response holds a "data" array whose items each give "id"
                            // and "name"; a parse error keeps the friends already added.
                            JSONArray jsonArray = new JSONObject(getUserFriends).getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                info = new ListItem();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                info.setFacebookId(jsonObject.getString("id"));
                                info.setName(jsonObject.getString("name"));
                                friendList.add(info);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            // An IOException here is logged, and the method falls through to
                            // return null, which the completion code treats as a failure.
                            return ZangiHttpService.getInstance().shareOnFacebook(friendList, userInfoItem, fbId, false);
                        } catch (IOException e) {
                            Logger.error("", e.getMessage(), e);
                        }
                    }
                }
                return null;
            }

            // Success (non-null and isOk) logs an analytics event, shows the added-minutes toast
            // and keeps the activity open. A null or failed result shows the already-connected
            // toast and finishes the activity.
            protected void handleShareResult(ServiceResult<Boolean> result) {
                super.onPostExecute(result);
                if (result != null && result.isOk()) {
                    Tracker tracker = getAppZangiMain().getTracker(ZangiMainApplication.TrackerId.APP_TRACKER);
                    tracker.setScreenName("UserPromotionsDescription");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Social")
                            .setAction("Get Free Minutes")
                            .setLabel("Facebook")
                            .build());

                    BaseScreenFragment.showCustomToastRes(ShareFacebookActivity.this , R.string.free_minutes_is_added);
                    dialog.setVisibility(View.GONE);
                    
                } else {
                    BaseScreenFragment.showCustomToastRes(ShareFacebookActivity.this , R.string.free_minutes_already_connected);
                    dialog.setVisibility(View.GONE);
                    finish();
                }
            }

        }.execute();
    }

    protected PreferencesService getConfigurationService() {
        return NotificationEngine.getInstance().getPreferencesService();
    }

    @Override
    public void onResume() {
        super.onResume();
        getConfigurationService().getString("minutesCount", "11111");
        getConfigurationService().getString("putFreeMinutesCountry", "222222");
        countyCountText.setText(this.getString(R.string.free_minutes_to_call_any));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Texts are fetched each time the activity becomes visible, so they are usually ready
        // before the user taps. The callback added here is removed in onStop, keeping the two
        // calls paired.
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
        // Login results go to the session and native share results go to uiHelper, which passes
        // them to dialogCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Session session = Session.getActiveSession();
        // Stores the session in the bundle so that onCreate can bring it back through
        // restoreSession.
        Session.saveSession(session, outState);
    }

    /**
     * When the session is open, this replaces the button listener with one that fetches texts and
     * then posts; when it is not open, nothing changes.
     */
    private void updateView() {
        final Session session = Session.getActiveSession();
        if (session.isOpened()) {
            session.getAccessToken();
            buttonLoginLogout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!session.isOpened()) {
                        onClickLogin();
                    } else {
                        getShareLinkText();
                        postStatusUpdate();
                    }
                }
            });
        }
    }

    /**
     * A session that is neither opened nor closed, such as a newly created one, is opened in
     * place. Otherwise openActiveSession starts a new active session with the login UI allowed.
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
     * Refreshes the button on every session state change; statusCallback extends this class but
     * overrides call.
     */
    class SessionCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            updateView();
        }
    }

    /**
     * Any of the four texts may still be null if no fetch has finished yet.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
        return new FacebookDialog.ShareDialogBuilder(this)
                .setName(shareCaption)
                .setPicture(logoLink)
                .setDescription(sharedescription)
                .setLink(shareLink);
    }

    /**
     * Requests the "fb.share" texts in the device language (for example "en" from
     * Locale.getDefault()). A null result or body leaves the earlier values in place.
     */
    public void getShareLinkText() {
        new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {
            @Override
            protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
                return fetchShareLinks(params);
            }

            @Override
            protected void onPostExecute(ServiceResult<Map<String, String>> result) {
                applyShareLinks(result);
            }

            protected ServiceResult<Map<String, String>> fetchShareLinks(Void... params) {
                ServiceResult<Map<String, String>> result = null;
                try {
                    result = ZangiHttpService.getInstance().getFacebookText("fb.share", Locale.getDefault().getLanguage(), false);
                } catch (IOException e) {
                    Logger.error("", e.getMessage(), e);
                }
                return result;
            }

            protected void applyShareLinks(ServiceResult<Map<String, String>> result) {
                super.onPostExecute(result);
                if (result != null && result.getBody() != null) {
                    shareLink = result.getBody().get("fb.share.link");
                    shareCaption = result.getBody().get("fb.share.caption");
                    logoLink = result.getBody().get("fb.share.logo.link");
                    sharedescription = result.getBody().get("fb.share.desc");
                }
            }

        }.execute();
    }

    /**
     * The native dialog's outcome arrives later through onActivityResult and dialogCallback; the
     * web dialog reports through its own listener below.
     */
    final void postStatusUpdate() {
        if (canPresentShareDialog) {
            FacebookDialog shareDialog = createShareDialogBuilder().build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            // The params bundle stays empty; all share content is set through the builder.
            Bundle params = new Bundle();

            new WebDialog.FeedDialogBuilder(ShareFacebookActivity.this, Session.getActiveSession(), params)
                    .setName(shareCaption)
                    .setPicture(logoLink)
                    .setDescription(sharedescription)
                    .setLink(shareLink)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // A non-empty bundle whose first value is a non-null string counts as
                            // posted: the reward is claimed and the user is logged out of
                            // Facebook. A null or empty bundle shows the retry alert. A non-empty
                            // bundle with a null first value does nothing.
                            if (values != null) {
                                Set<String> keys = values.keySet();
                                ArrayList<String> arrayList = new ArrayList<String>();
                                arrayList.addAll(keys);
                                if (arrayList.size() > 0) {
                                    String myString = (String) values.get(arrayList.get(0));
                                    if (myString != null) {
                                        afterPost();
                                        ZangiMainApplication.callFacebookLogout(ShareFacebookActivity.this);
                                    }
                                } else {
                                    getFreeMinutesAlert();
                                }
                            } else {
                                getFreeMinutesAlert();
                            }
                        }
                    }).build().show();

            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Handles native share results. Errors are only logged. A "post" completion gesture claims the
     * reward, any other gesture shows the retry alert, and no gesture does nothing. "Success!" is
     * logged in every complete case.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            Logger.debug("HelloFacebook", String.format("Error: %s", error.toString()));
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            if (data != null) {
                Set<String> keys = data.keySet();
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.addAll(keys);

                String gesture = (String) data.get("com.facebook.platform.extra.COMPLETION_GESTURE");

                if (gesture != null) {
                    if (gesture.equals("post"))
                        afterPost();
                    else
                        getFreeMinutesAlert();
                }
            }
            Logger.debug("HelloFacebook", "Success!");
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and makes the same navigation call as the back button, so the
        // activity is not finished here; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getScreenService().isActivityVisible(FreeMinutesFragment.class);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}

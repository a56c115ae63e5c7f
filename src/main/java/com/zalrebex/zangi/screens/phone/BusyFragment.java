/*
 * Shows the screen for an outgoing call that did not connect: the remote party's name, number and
 * avatar, a status line, a hang-up button and a retry button. onCreateView builds it from the
 * session passed to setSession, which must be set first. Status events arrive through
 * processUiEvent, which rewrites the info text and either hides the retry layout or reveals it
 * with a two-step animation. A retry either opens a VoIP call on a background thread through
 * makeVoipCall or hands off to CallHelper.startCall, depending on whether the session reports
 * credit.
 */
package com.zalrebex.zangi.screens.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class BusyFragment extends BaseScreenFragment implements CallScreenListener {
    private static final String TAG = BusyFragment.class.getCanonicalName();

    public BusyFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    private TextView infoText;
    private TextView nameText;
    private TextView numberText;
    private ImageView avatarImage;
    private ImageView hangupButton;
    private ImageView backgroundImage;
    private ImageView retryButtonImage;
    private LinearLayout retryLayout;
    private LinearLayout hangupLayout;
    private Drawable defaultAvatar;
    /**
     * Set through setSession before onCreateView; the retry click checks it for null, but
     * onCreateView does not.
     */
    private ZangiAVSessionUI session;
    private View rootView;

    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("WrongViewCast")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "!!!!!onCreateView");
        rootView = inflater.inflate(R.layout.screen_busy, container, false);
        nameText = (TextView) rootView.findViewById(R.id.dial_display_name);
        numberText = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        infoText = (TextView) rootView.findViewById(R.id.view_call_trying_textView_info);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);
        retryLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        // hangupLayout is the container slid by showViewWithAnimation; the clickable hangupButton
        // is found under a different id further down.
        hangupLayout = (LinearLayout) rootView.findViewById(R.id.view_call_trying_imageButton_hang);

        String remoteId = session.getUsername();
        String zipCode = PhoneNumbers.getZipCode();
        ZangiContact contact = getContactImporter().findContactByNumber(remoteId);

        numberText.setText(DimenUtils.formatDisplayNumber(remoteId));

        String number = PhoneNumbers.toNumberWithoutPlus(remoteId, zipCode, true);
        String displayText = number;

        boolean hasAvatar;
        View bgLayerView = rootView.findViewById(R.id.bg_layer_view);
        
        // A true result hides the separate number line below; false keeps it visible.
        hasAvatar = loadContactAvatar(contact, avatarImage, backgroundImage, bgLayerView, nameText, displayText, 0, false);

        ViewUtils.configureTextView(nameText);
        // The resize is posted so it runs after layout, and the isAdded check skips it if the
        // fragment is no longer attached by then.
        nameText.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    fitTextSize(nameText, nameText.getTextSize());
            }
        });

        if (hasAvatar) {
            numberText.setVisibility(View.GONE);
        } else {
            numberText.setVisibility(View.VISIBLE);
        }

        hangupButton = (ImageView) rootView.findViewById(R.id.vie1w_call_trying_imageButton_hang);
        retryButtonImage = (ImageView) rootView.findViewById(R.id.retry_keypad_button_image);

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // Disabled before ending so repeated taps cannot call endCallIfNoSessions twice.
                hangupButton.setEnabled(false);
                endCallIfNoSessions();
            }
        });

        retryButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled during the attempt so repeated taps do not start parallel calls. Every
                // path that reaches the registration check re-enables it, while the null-session
                // path ends the call and leaves it disabled.
                retryButtonImage.setEnabled(false);
                if (session == null) {
                    closeCall();
                    return;
                }
                // Without a sign-in registration no call is attempted; the user sees not_connected
                // and can tap again.
                if (getSignInService().isRegistered()) {
                    Logger.debug(TAG, "!!!!!Make retry to" + session.getUsername());
                    // With credit, the call goes through makeVoipCall, dialing the callInfo's
                    // number when one exists and the username otherwise. Without credit,
                    // CallHelper.startCall is used with the username.
                    if (session.isHasCredit()) {
                        if (session.getCallInfo() == null) {
                            makeVoipCall(session.getUsername(), session.getUsername());
                        } else {
                            makeVoipCall(session.getUsername(), session.getCallInfo().getCallNumber());
                        }
                    } else {
                        CallHelper.startCall(getActivity(), session.getUsername());
                    }
                    // Re-enabled right after the start is requested; makeVoipCall works on its own
                    // thread, so this line does not wait for the call to open.
                    retryButtonImage.setEnabled(true);
                } else {
                    showMessageRes(R.string.not_connected);
                    retryButtonImage.setEnabled(true);
                }
            }
        });
        return rootView;
    }

    /**
     * Slides hangupLayout with right_to_left_stone and, when that animation ends, fades the given
     * view in with alpha_swipe and makes it visible. The BUSY case sets the view to INVISIBLE
     * before calling this, so it appears only after the slide finishes.
     */
    private void showViewWithAnimation(final View view) {
        final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangupLayout.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_swipe);
                view.startAnimation(anim);
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Re-enables the hang-up button, then opens the call off the main thread. The username is
     * normalized with the current zip code into remoteId, while callNumber is dialed as given; for
     * a session without callInfo both come from the same username. When CallHelper.openCall
     * returns a session, its getIpAddress() value is stored in the activity arguments under the
     * AV_SESSION_ID key; a null result stores nothing.
     */
    private void makeVoipCall(final String username, final String callNumber) {
        hangupButton.setEnabled(true);
        new Thread("VoipCallThread") {
            @Override
            public void run() {
                String remoteId = PhoneNumbers.toNumberWithoutPlus(username, PhoneNumbers.getZipCode(), true);
                AvSession s = CallHelper.openCall(getActivity(), callNumber, remoteId, true);
                if (s != null) {
                    Logger.debug(TAG, "makeVoipCall Put Serializable Session Id = " + s.getIpAddress() + " getActivityArgs()= " + getActivityArguments().toString());
                    getActivityArguments().putString("com.simusamobi.voip.AV_SESSION_ID", s.getIpAddress());
                }
            }
        }.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each case sets infoText to a status string and then decides the retry layout: gone for an
     * incomplete address, a failure or a closed outgoing answer, and animated in only for BUSY.
     */
    @Override
    public void processUiEvent(ZangiUIEventArgs evt) {
        switch (evt.getType()) {
            case INCOMPLETEADDRESS: {
                Logger.debug(TAG, "PING-PONG processUIEvent INCOMPLETEADDRESS");
                infoText.setText(R.string.incomplete_address);
                retryLayout.setVisibility(View.GONE);
                break;
            }
            case BUSY: {
                Logger.debug(TAG, "PING-PONG processUIEvent BUSY");
                if (infoText != null) {
                    infoText.setText(R.string.service_busy);
                }
                if (retryLayout != null) {
                    // INVISIBLE rather than GONE keeps the layout's space, so nothing else moves
                    // when the animation later makes it visible.
                    retryLayout.setVisibility(View.INVISIBLE);
                    showViewWithAnimation(retryLayout);
                }
                break;
            }
            case FAILED: {
                Logger.debug(TAG, "PING-PONG processUIEvent FAILED");
                if (infoText != null) {
                    // When signed in, the failure is shown as contact_offline; when not
                    // registered, it is shown as service_fail.
                    if (getSignInService().isRegistered()) {
                        infoText.setText(R.string.contact_offline);
                    } else {
                        infoText.setText(R.string.service_fail);
                    }
                }
                if (retryLayout != null) {
                    retryLayout.setVisibility(View.GONE);
                }
                break;
            }
            case CLOSE_ANSWERING_OUTGOING: {
                Logger.debug(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_OUTGOING");
                // Like INCOMPLETEADDRESS, this case uses infoText and retryLayout without null
                // checks, so it relies on onCreateView having already run.
                infoText.setText(R.string.service_fail);
                retryLayout.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }
}

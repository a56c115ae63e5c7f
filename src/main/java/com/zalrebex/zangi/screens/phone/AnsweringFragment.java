/*
 * Shows a post-call screen for the remote party of the ZangiAVSessionUI given through setSession,
 * with a hang-up button and a button that calls the same username again. onCreateView looks up the
 * contact from the session's username, fills the name, number and avatar views, wires both buttons
 * and slides the hang-up button in. processUiEvent later hides the retry layout when the incoming
 * answering screen is closed. setSession must run before the view is created, because onCreateView
 * reads the session without a null check.
 */
package com.zalrebex.zangi.screens.phone;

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
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

public class AnsweringFragment extends BaseScreenFragment implements CallScreenListener {
    private static final String TAG = AnsweringFragment.class.getCanonicalName();

    public AnsweringFragment() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.SCREEN_BUSY);
    }

    private TextView nameText;
    private TextView numberText;
    private ImageView avatarImage;
    private ImageView hangupButton;
    private ImageView backgroundImage;
    private ImageView unavailableButtonImage;
    private LinearLayout retryLayout;
    private Drawable defaultAvatar;
    private ZangiAVSessionUI session;
    private View rootView;

    /**
     * Stores the session read by onCreateView and by the call-again click; nothing in this class
     * clears it.
     */
    public void setSession(ZangiAVSessionUI session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_answering_fragment, container, false);
        nameText = (TextView) rootView.findViewById(R.id.dial_display_name);
        numberText = (TextView) rootView.findViewById(R.id.dial_display_number);
        avatarImage = (ImageView) rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        backgroundImage = (ImageView) rootView.findViewById(R.id.calling_screen_bg);

        String remoteId = session.getUsername();
        String zipCode = PhoneNumbers.getZipCode();
        // contact is null for a number with no matching contact, and loadContactAvatar below
        // receives it as is.
        ZangiContact contact = getContactImporter().findContactByNumber(remoteId);

        numberText.setText(DimenUtils.formatDisplayNumber(remoteId));

        String number = PhoneNumbers.toNumberWithoutPlus(remoteId, zipCode, true);
        String displayText = number;

        View bgLayerView = rootView.findViewById(R.id.bg_layer_view);

        boolean hasAvatar;

        // The returned flag decides below whether the separate number line stays visible; 0 and
        // false are passed unchanged to the base-class helper.
        hasAvatar = loadContactAvatar(contact, avatarImage, backgroundImage, bgLayerView, nameText, displayText, 0, false);

        ViewUtils.configureTextView(nameText);
        // The resize is posted so it runs after the name view has been laid out; the isAdded check
        // skips it when the fragment was removed before the runnable ran.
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
        retryLayout = (LinearLayout) rootView.findViewById(R.id.retry_keypad_button);
        unavailableButtonImage = (ImageView) rootView.findViewById(R.id.unavailable_keypad_button_image);

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first means a second tap cannot run endCallIfNoSessions
                // again.
                hangupButton.setEnabled(false);
                endCallIfNoSessions();
            }
        });

        unavailableButtonImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled after a successful start and is re-enabled only when
                // CallHelper.startCall returns false, so the user can try again.
                unavailableButtonImage.setEnabled(false);
                getPreferences().putBoolean("CALL_OUT_ACTION", false);
                if (!CallHelper.startCall(getActivity(), session.getUsername())) {
                    unavailableButtonImage.setEnabled(true);
                }
            }
        });

        // onClose only starts the right_to_left_stone slide on the hang-up button; it runs once
        // here, as the screen is built.
        onClose();
        return rootView;
    }

    private void onClose() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left_stone);
        hangupButton.startAnimation(anim);
    }

    @Override
    public void processUiEvent(ZangiUIEventArgs evt) {
        switch (evt.getType()) {
            // This is the only handled event type; any other type leaves the screen unchanged.
            case CLOSE_ANSWERING_INCOMING: {
                retryLayout.setVisibility(View.GONE);
            }
        }
    }
}

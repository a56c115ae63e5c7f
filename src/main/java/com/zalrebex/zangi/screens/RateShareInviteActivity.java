package com.zalrebex.zangi.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.contacts.ContactsMultiSelectFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.types.ContactMenuAction;

/**
 * Shown after a long call at most once a day: asks in turn to rate the app, to share it, then to invite
 * contacts (state 0, 1, 2 in rateShareInviteScreenStateKey). Doing it moves on to the next ask; "don't ask
 * again" ends the asks (state 3); "later" asks the same again another day.
 */
public class RateShareInviteActivity extends AppModeNotifierActivity {
    private static final int[] MESSAGES = {R.string.rate_share_invite_rate, R.string.rate_share_invite_share, R.string.rate_share_invite_invite};

    private int state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        state = Math.max(0, Math.min(2, Integer.parseInt(settings().getString(Constants.rateShareInviteScreenStateKey, "0"))));
        settings().putString(Constants.rateShareInviteLastTimeKey, String.valueOf(System.currentTimeMillis()));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView message = new TextView(this);
        message.setText(MESSAGES[state]);
        root.addView(message);
        root.addView(button(R.string.ok, () -> {
            act();
            setState(state + 1);
        }));
        root.addView(button(R.string.rate_share_invite_later, () -> {
        }));
        root.addView(button(R.string.rate_share_invite_never, () -> setState(3)));
        setContentView(root);
    }

    private Button button(int text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(v -> {
            action.run();
            finish();
        });
        return button;
    }

    private void act() {
        try {
            if (state == 0) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } else if (state == 1) {
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.sticker_invite_message_text) + " " + getString(R.string.application_link));
                startActivity(Intent.createChooser(share, getString(R.string.invite)));
            } else {
                startActivity(new Intent(this, BaseFragmentActivity.class)
                        .putExtra(BaseFragmentActivity.FRAGMENT_NAME_EXTRA, ContactsMultiSelectFragment.class)
                        .putExtra(Constants.languageCodeAction, ContactMenuAction.INVITE_FRIENDS));
            }
        } catch (ActivityNotFoundException e) {
            // no app for it on this device
        }
    }

    private void setState(int newState) {
        settings().putString(Constants.rateShareInviteScreenStateKey, String.valueOf(newState));
    }

    private static SettingsStorageImpl settings() {
        return NotificationEngine.getInstance().getSettings();
    }
}

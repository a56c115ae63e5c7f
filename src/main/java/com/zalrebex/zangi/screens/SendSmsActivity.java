/*
 * Builds its screen in code. The invitees' numbers arrive as one comma-separated intent extra and
 * are shown with spaces after the commas. An editable field is prefilled with the invite message
 * and link. The Send button opens an SMS compose screen with those numbers and that text, then
 * finishes with RESULT_OK.
 */
package com.zalrebex.zangi.screens;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * Invites the chosen contacts by SMS: shows the numbers and an editable invite text, and hands them to the
 * phone's SMS app.
 */
public class SendSmsActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.invite_by_SMS);
        final String numbers = getIntent().getStringExtra("com.simusamobi.voip.NUMBERS_LIST_INVITE");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels; on a density-2.0 screen that is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        TextView to = new TextView(this);
        to.setText(numbers == null ? "" : numbers.replace(",", ", "));
        root.addView(to);
        final EditText text = new EditText(this);
        text.setText(getString(R.string.sticker_invite_message_text) + " " + getString(R.string.application_link));
        root.addView(text);
        Button send = new Button(this);
        send.setText(R.string.send_invite_btn);
        send.setOnClickListener(v -> {
            // Recipients are separated by semicolons in the smsto URI, so "111,222" becomes
            // "smsto:111;222". With no numbers the URI is just "smsto:".
            Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (numbers == null ? "" : numbers.replace(",", ";"))));
            sms.putExtra("sms_body", text.getText().toString());
            try {
                startActivity(sms);
            } catch (ActivityNotFoundException e) {
                // no SMS app on this device
            }
            // RESULT_OK is returned whether or not an SMS app was found, and the activity closes
            // either way.
            setResult(RESULT_OK);
            finish();
        });
        root.addView(send);
        setContentView(root);
    }
}

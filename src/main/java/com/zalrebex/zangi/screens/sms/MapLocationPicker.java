/*
 * Builds its form in code: a latitude field, a longitude field and a Send button stacked
 * vertically. The fields are prefilled from the device's last known fix, or 0.0 when there is
 * none. On creation it registers itself with ConversationManager through a WeakReference, so that
 * reference does not keep a finished screen alive. Send passes the pair to ConversationManager and
 * closes the screen only when both fields parse.
 */
package com.zalrebex.zangi.screens.sms;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.ConversationManager;

import java.lang.ref.WeakReference;

/**
 * Picks a location to send in the open chat: starts at the last known position (when allowed), the coordinates can be
 * edited; Send hands them to the chat.
 */
public class MapLocationPicker extends AppModeNotifierActivity {
    private EditText latitude;
    private EditText longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConversationManager.INSTANCE.setMapPickerRef(new WeakReference<>(this));
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        latitude = field(root);
        longitude = field(root);
        Location last = lastKnown();
        // With no known fix both fields start at 0.0, which is a valid coordinate pair and can be
        // sent as is.
        latitude.setText(String.valueOf(last != null ? last.getLatitude() : 0.0));
        longitude.setText(String.valueOf(last != null ? last.getLongitude() : 0.0));
        Button send = new Button(this);
        send.setId(R.id.send_button);
        send.setText(R.string.send);
        send.setOnClickListener(v -> {
            try {
                ConversationManager.INSTANCE.updateLocation(Double.parseDouble(latitude.getText().toString()),
                        Double.parseDouble(longitude.getText().toString()));
                finish();
            } catch (NumberFormatException e) {
                latitude.setError("?");
            }
        });
        root.addView(send);
        setContentView(root);
    }

    private EditText field(LinearLayout root) {
        EditText e = new EditText(this);
        // The signed and decimal flags let values such as -33.87 be typed.
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        root.addView(e);
        return e;
    }

    @SuppressLint("MissingPermission")
    private Location lastKnown() {
        try {
            LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS is asked first; the network provider is used only when GPS has no cached fix.
            Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }
}

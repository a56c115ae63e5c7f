/*
 * Shows an in-call dial pad as a bottom sheet. Each key tags its view with a numeric code.
 * keyClickListener turns that code into a tone, a character inserted at the cursor of a read-only
 * display, and a digit sent to the live AvSession when one exists. The hang-up button uses the
 * listener given to setHangupListener, and the close button only dismisses the sheet.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.utils.ViewClickBinder;
import com.simusamobi.voip.R;

public class KeypadBottomSheet extends BottomSheetDialogFragment {

    private ImageView closeButton;
    private EditText numberDisplay;
    private View.OnClickListener hangupListener;

    /**
     * Must be called before onCreateView, which reads the field once when it binds the hang-up
     * button; a later call does not change the bound listener.
     */
    public void setHangupListener(View.OnClickListener listener) {
        this.hangupListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.keypad_bottom_sheet_layout, container, false);

        numberDisplay = (EditText) rootView.findViewById(R.id.screen_tab_dialer_editText_number);
        // Focus is turned off so the field cannot be edited directly; its text changes only
        // through insertAtCursor.
        numberDisplay.setFocusable(false);
        numberDisplay.setFocusableInTouchMode(false);

        closeButton = (ImageView) rootView.findViewById(R.id.close_keypad);

        // the tag is the key code read back in keyClickListener: 10 is '*', 11 is '#'
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button0, String.valueOf(0), "+", 0, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button1, String.valueOf(1), "", 1, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button2, String.valueOf(2), "ABC", 2, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button3, String.valueOf(3), "DEF", 3, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button4, String.valueOf(4), "GHI", 4, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button5, String.valueOf(5), "JKL", 5, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button6, String.valueOf(6), "MNO", 6, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button7, String.valueOf(7), "PQRS", 7, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button8, String.valueOf(8), "TUV", 8, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button9, String.valueOf(9), "WXYZ", 9, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button_shape, "#", "", 11, keyClickListener);
        ViewClickBinder.setTagAndClickForId(rootView, R.id.button_star, "*", "", 10, keyClickListener);

        ImageView hangup = (ImageView) rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        hangup.setOnClickListener(hangupListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               dismiss();
            }
        });

        return rootView;
    }

    /**
     * Inserts at the current selection start while the display holds fewer than 15 characters,
     * then places the cursor just after the insert. With 15 or more characters the press changes
     * nothing here, though keyClickListener still plays the tone and sends the digit. The +1
     * matches the single character each key produces: for example, "123" with the cursor at 2 and
     * "5" becomes "1253" with the cursor at 3.
     */
    private void insertAtCursor(String text) {
        int cursor = numberDisplay.getSelectionStart();
        StringBuilder stringBuilder = new StringBuilder(numberDisplay.getText().toString());
        if (numberDisplay.length() < 15) {
            stringBuilder.insert(cursor, text);
            numberDisplay.setText(stringBuilder.toString());
            numberDisplay.setSelection(cursor+1);
        }
    }

    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag must parse as an integer, and that code goes to playKeyTone unchanged before
            // it is mapped to a character.
            int tag = Integer.parseInt(v.getTag().toString());
            NotificationEngine.getInstance().getSoundService().playKeyTone(tag);
            String sequence;
            if (tag == 10) {
                sequence = "*";
            } else if (tag == 11) {
                sequence = "#";
            } else {
                sequence = Integer.toString(tag);
            }
            insertAtCursor(sequence);
            // The digit is sent only when a live session exists; the display is updated either
            // way.
            if (AvSession.getLiveSession() != null) {
                AvSession.getLiveSession().sendDigit(sequence);
            }
        }
    };
}

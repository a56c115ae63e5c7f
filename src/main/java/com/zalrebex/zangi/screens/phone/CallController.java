/*
 * Builds the answer controls of an incoming call. When the container is a ViewGroup it is cleared
 * and filled with three equal-width buttons. Any other view becomes a single tap target that means
 * Accept. Clicks go through send, which passes the ChatItem on only after activate() and before
 * finalize().
 */
package com.zalrebex.zangi.screens.phone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalrebex.zangi.callbacks.ItemCallback;
import com.zalrebex.zangi.types.ChatItem;

/**
 * The incoming call's answer control: Decline, Message and Accept buttons in the container view, each telling
 * the listener its ChatItem while the control is active.
 */
public class CallController {
    private final View container;
    private ItemCallback listener;
    /**
     * Starts false: clicks before activate() are dropped.
     */
    private boolean active;

    public CallController(View container, ItemCallback listener) {
        this.container = container;
        this.listener = listener;
        if (container instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) container;
            // Removes any views already in the container, so only these three buttons remain.
            group.removeAllViews();
            addButton(group, "Decline", ChatItem.DECLINE);
            addButton(group, "Message", ChatItem.MESSAGE);
            addButton(group, "Accept", ChatItem.ACCEPT);
        } else if (container != null) {
            // A plain view cannot hold buttons, so a tap on it counts as Accept.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(ChatItem.ACCEPT);
                }
            });
        }
    }

    private void addButton(ViewGroup group, String text, final ChatItem item) {
        Button button = new Button(group.getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(item);
            }
        });
        // Width 0 with weight 1 splits the row into three equal parts inside a horizontal
        // LinearLayout.
        group.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    private void send(ChatItem item) {
        // Both checks are needed: finalize() clears the listener, and clicks may arrive before
        // activate().
        if (active && listener != null) {
            listener.onItem(item);
        }
    }

    public void activate() {
        active = true;
        if (container != null) {
            // Visibility is only ever set to VISIBLE here; nothing in this class hides the
            // container again.
            container.setVisibility(View.VISIBLE);
        }
    }

    /** Stops the control: no more answers reach the listener. */
    @Override
    public void finalize() {
        active = false;
        listener = null;
    }
}

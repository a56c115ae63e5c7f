/*
 * Caches the avatar, name and date views of a contact list row so an adapter can fill them through
 * two text setters and hand the avatar view to image-loading code.
 */
package com.zalrebex.zangi.screens.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.simusamobi.voip.R;

public class ContactRowHolder extends RecyclerView.ViewHolder {
    private ImageView avatarIcon;
    private TextView nameText;
    private TextView dateText;

    /**
     * Lookups run once per inflated row; later binds reuse these references.
     */
    public ContactRowHolder(View view) {
        super(view);
        avatarIcon = (ImageView) view.findViewById(R.id.avatar_icon);
        nameText = (TextView) view.findViewById(R.id.name);
        dateText = (TextView) view.findViewById(R.id.date);
    }

    public void setName(CharSequence name) {
        nameText.setText(name);
    }

    public void setDate(CharSequence date) {
        dateText.setText(date);
    }

    /**
     * Exposed as the view itself, not a setter, so a caller can give it to an image loader.
     */
    public ImageView getAvatarIcon() {
        return avatarIcon;
    }
}

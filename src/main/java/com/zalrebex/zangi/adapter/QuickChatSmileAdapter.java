/*
 * Feeds a grid of smiley images from a SmileyList, one ImageView per entry set from that entry's
 * resource id. Count and items are read from the SmileyList on every call, so the grid reflects
 * that list's current contents after a refresh.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.zangi.utils.SmileyList;
import com.simusamobi.voip.R;

public class QuickChatSmileAdapter extends BaseAdapter {

    private SmileyList smileList;
    private Context mContext;
    private final LayoutInflater inflater;

    public QuickChatSmileAdapter(Context context, SmileyList smileList) {
        mContext = context;
        this.smileList = smileList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return smileList.getSmileys().size();
    }

    @Override
    public Object getItem(int position) {
        return smileList.getSmiley(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart; callers must use the position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SmileHolder holder;
        // A null view means nothing to recycle: inflate the cell and keep its ImageView in a
        // holder set as the tag for later reuse.
        if (view == null) {
            view = inflater.inflate(R.layout.smile_grid_vew_item, parent, false);
            holder = new SmileHolder();
            holder.image = (ImageView) view.findViewById(R.id.smile_image_view);
            view.setTag(holder);
        } else {
            holder = (SmileHolder) view.getTag();
        }
        // Setting the image on every bind replaces whatever a recycled cell showed before.
        holder.image.setImageResource(smileList.getSmiley(position).getResourceId());
        return view;
    }

    static class SmileHolder {
        ImageView image;
    }
}

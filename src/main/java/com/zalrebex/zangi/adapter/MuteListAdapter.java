/*
 * Backs a list of AttachmentSelection rows, each showing the item's path as its label and an icon
 * visible only when the item reports isSelected. The caller's list is held by reference, and row
 * views are recycled through a holder stored as the tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.AttachmentSelection;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class MuteListAdapter extends BaseAdapter {
    List<AttachmentSelection> muteList = new ArrayList<>();
    Context context;
    /**
     * Holder of the row most recently bound; it is only meaningful within a single getView call.
     */
    MuteAlertHolder holder;

    public MuteListAdapter(List<AttachmentSelection> muteList, Context context) {
        this.muteList = muteList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return muteList.size();
    }

    @Override
    public Object getItem(int i) {
        return muteList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Uses the same row layout as the language list, so selected_icon and language are
            // this row's icon and label.
            view = inflater.inflate(R.layout.language_alert_item, null);
            holder = new MuteAlertHolder();
            holder.icon = (ImageView) view.findViewById(R.id.selected_icon);

            holder.label = (TextView) view.findViewById(R.id.language);
            view.setTag(holder);
        } else {
            holder = (MuteAlertHolder) view.getTag();
        }
        holder.label.setText(muteList.get(position).getPath());
        // Both branches set visibility so a recycled row never keeps the previous item's icon
        // state.
        if (muteList.get(position).isSelected()) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        return view;
    }

    class MuteAlertHolder {
        ImageView icon;
        TextView label;
    }
}

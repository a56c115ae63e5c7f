/*
 * Backs a list of ContactInfo rows, each showing the item's nickname and an icon that is visible
 * only when the item reports isFavorite. The caller's list is held by reference, so getCount,
 * getItem and getView read its current contents and positions index straight into it. Row views
 * are recycled through a holder stored as the view's tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.items.ContactInfo;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageAlertListAdapter extends BaseAdapter {
    List<ContactInfo> languagesList = new ArrayList<>();
    Context context;
    /**
     * Holder of the row most recently bound by getView; it is shared across calls and is only
     * meaningful within a single getView call.
     */
    LanguageAlertHolder holder;

    public LanguageAlertListAdapter(List<ContactInfo> languagesList, Context context) {
        this.languagesList = languagesList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return languagesList.size();
    }

    @Override
    public Object getItem(int i) {
        return languagesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so an item's id changes if the list is reordered.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null view means nothing can be recycled, so the row is inflated and its two child
        // views are cached in a new holder set as the tag. Recycled views then skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.language_alert_item, null);
            holder = new LanguageAlertHolder();
            holder.icon = (ImageView) view.findViewById(R.id.selected_icon);

            holder.label = (TextView) view.findViewById(R.id.language);
            view.setTag(holder);
        } else {
            holder = (LanguageAlertHolder) view.getTag();
        }
        holder.label.setText(languagesList.get(position).getNickname());
        // Both branches set visibility because a recycled row may still show the icon from its
        // previous item.
        if (languagesList.get(position).isFavorite()) {
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        return view;
    }

    class LanguageAlertHolder {
        ImageView icon;
        TextView label;
    }

}

/*
 * Lists roaming numbers with a country name, the formatted number and an image shown only for an
 * active entry. update copies entries into the adapter's own list and notifies the view. getView
 * looks up the displayed country name through the common storage service's getConversation with
 * the item's country name, and for an active entry also stores its formatted number under
 * ACTIV_ROAMING_NUMBER in NotificationEngine's storage service. That store happens whenever an
 * active row is bound, so it depends on the row being drawn.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.http.ZangiRoamingNumber;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class RoamingListAdapter extends BaseAdapter {
    private Activity context;
    private List<ZangiRoamingNumber> contacts;
    private ZangiRoamingNumber item;

    public RoamingListAdapter(Context context) {
        // Throws ClassCastException if the context is not an Activity; getView needs its layout
        // inflater.
        this.context = (Activity) context;
        contacts = new ArrayList<>();
    }

    public void update(List<ZangiRoamingNumber> list) {
        // Clear then addAll replaces the contents in place; a null argument throws after the old
        // rows are already cleared.
        contacts.clear();
        contacts.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int location) {
        return contacts.get(location);
    }

    @Override
    public long getItemId(int location) {
        // The id comes from the item's hashCode, so equal items can share an id.
        return contacts.get(location).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The result of getConversation is used directly, so it must return an object for every
        // country name in the list or this line throws.
        String country = ZangiApplication.getInstance().getZangiCommonStorageService().getConversation(contacts.get(position).getCountryName()).getName();
        String number = contacts.get(position).getRoamingNumber();
        boolean active = contacts.get(position).getActive();
        if (convertView == null) convertView = context.getLayoutInflater().inflate(R.layout.roaming_list_item, null);
        // A new holder and all findViewById lookups run on every bind, and the tag is overwritten
        // each time.
        RoamingHolder holder = new RoamingHolder();
        holder.country = (TextView) convertView.findViewById(R.id.country);
        holder.country.setText(country);
        holder.zipCode = (TextView) convertView.findViewById(R.id.zip_code);
        holder.number = (TextView) convertView.findViewById(R.id.number);
        String num;
        num = DimenUtils.formatPhoneNumber(number);
        holder.number.setText(num);
        holder.image = (ImageView) convertView.findViewById(R.id.image);
        if (active) {
            // With more than one active entry, the stored value is the one from whichever active
            // row was bound last.
            NotificationEngine.getInstance().getStorageService().putString("ACTIV_ROAMING_NUMBER", num);
            holder.image.setVisibility(View.VISIBLE);
        } else {
            // Hiding the image for inactive entries clears it from a recycled row that belonged to
            // an active entry.
            holder.image.setVisibility(View.GONE);
        }
        if (holder.image.isShown()) {

        }
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class RoamingHolder {
        TextView country;
        TextView zipCode;
        TextView number;
        ImageView image;
    }
}

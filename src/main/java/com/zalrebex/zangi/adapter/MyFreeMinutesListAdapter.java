/*
 * Shows one row per MyFreeMinutesItem with its country and its minute count. The adapter owns its
 * own list: update copies the given entries into it and notifies the view, so later changes to the
 * caller's list are not seen until the next update. The context must be an Activity, because the
 * constructor casts it and getView inflates rows through its layout inflater.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class MyFreeMinutesListAdapter extends BaseAdapter {

    private Activity context;
    private List<MyFreeMinutesItem> itemList;

    public MyFreeMinutesListAdapter(Context context) {
        // Throws ClassCastException if the context is not an Activity.
        this.context = (Activity) context;
        itemList = new ArrayList<>();
    }

    public void update(List<MyFreeMinutesItem> list) {
        // Clear then addAll replaces the contents while keeping the same list object; a null
        // argument throws from addAll after the old rows are already cleared.
        itemList.clear();
        itemList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int location) {
        // The id comes from the item's hashCode, so two equal items can share an id.
        return itemList.get(location).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String country = itemList.get(position).getCountry();
        // The count is a boxed Double, so toString prints its Double form; 5 minutes shows as 5.0,
        // and a null count throws.
        Double count = itemList.get(position).getCount();
        if (convertView == null) convertView = context.getLayoutInflater().inflate(R.layout.my_free_minutes_list_item, null);
        // A new holder and both findViewById lookups run on every bind, even for recycled views,
        // and the tag is overwritten each time.
        FreeMinutesHolder holder = new FreeMinutesHolder();
        holder.country = (TextView) convertView.findViewById(R.id.country);
        holder.country.setText(country);
        holder.minutes = (TextView) convertView.findViewById(R.id.minutes);
        holder.minutes.setText(count.toString());
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    static class FreeMinutesHolder {
        TextView country;
        TextView minutes;
    }
}

/*
 * Feeds a spinner or menu with plain strings, one text row per entry; update swaps the whole list
 * and refreshes.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter  {

    private List<String> itemList;

    private Activity context;

    static class SpinnerViewHolder {
        TextView countryText;
    }

    public SpinerListAdapter(Context context) {
        // The context must be an Activity, because rows are inflated with its layout inflater; any
        // other Context fails this cast with a ClassCastException.
        this.context = (Activity) context;
        itemList = new ArrayList<>();
    }

    public void update(List<String> countries) {
        itemList.clear();
        // The caller's list is copied into the owned list, so later edits to it are not seen.
        itemList.addAll(countries);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // assign the view we are converting to a local variable
        View v = convertView;
        String countryName = itemList.get(position);
        // first check to see if the view is null. if so, we have to inflate it.
        if (v == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated without a parent, so the layout parameters declared on the item layout's
            // root are not applied.
            v = inflater.inflate(R.layout.menu_list_item, null);
        }
        // A fresh holder is built on every call and stored in the tag; the tag is never read back
        // here.
        SpinnerViewHolder viewHolder = new SpinnerViewHolder();
        viewHolder.countryText = (TextView) v.findViewById(R.id.country);
        viewHolder.countryText.setText(countryName);

        v.setTag(viewHolder);
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }



}

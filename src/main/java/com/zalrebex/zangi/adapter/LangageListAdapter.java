/*
 * Lists language names taken from ValueHolder values. update copies the given items into the
 * adapter's own list and refreshes it, and getView fills one text view per row.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.ValueHolder;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {

    private List<ValueHolder> itemList;

    private Activity context;

    static class LanguageViewHolder {
        TextView languageText;
    }

    public void update(List<ValueHolder> items) {
        // Clears and refills the adapter's own list instead of keeping the caller's, so the caller
        // may reuse its list afterwards.
        itemList.clear();
        itemList.addAll(items);
        notifyDataSetChanged();
    }

    public LangageListAdapter(Context context) {
        // The context must be an Activity; any other Context fails this cast with a
        // ClassCastException.
        this.context = (Activity) context;
        this.itemList = new ArrayList<ValueHolder>();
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
    public long getItemId(int i) {
        // Ids come from the item's hashCode, so items with equal hash codes share an id.
        return itemList.get(i).hashCode();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View rowView = view;
        String languageTxt = itemList.get(i).getValue();

        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.language_list_item, null);
        }
        // A fresh holder is built and the text view looked up on every bind, and the tag is
        // overwritten each time.
        LanguageViewHolder viewHolder = new LanguageViewHolder();
        viewHolder.languageText = (TextView) rowView.findViewById(R.id.language);

        viewHolder.languageText.setText(languageTxt);
        rowView.setTag(viewHolder);
        return rowView;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}

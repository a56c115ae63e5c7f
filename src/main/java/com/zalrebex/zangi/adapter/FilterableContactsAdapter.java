/*
 * Lists (name, number) pairs in two-line rows and narrows them with a Filter that matches the
 * typed text against either part of each pair. The constructor copies the pairs into a fixed list.
 * The filter builds a new list from that copy and swaps it in as the shown list, which getCount,
 * getItem, getView and the click handler all read. A tap on the ListView hands the tapped shown
 * pair to the delegate, if one is set.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The (name, number) pairs of a chat's members, filtered by typed text; a tap hands the pair to the delegate. */
public class FilterableContactsAdapter extends BaseAdapter implements Filterable {

    public interface AdapterListener {
        void onContactSelected(Object contact);
    }

    private final Context context;
    private final List<Pair<String, String>> all;
    private List<Pair<String, String>> shown;
    private AdapterListener delegate;
    private Filter filter;

    public FilterableContactsAdapter(Context context, List<Pair<String, String>> contacts, ListView listView) {
        this.context = context;
        // Because the pairs are copied, later changes to the caller's list do not reach the
        // adapter, and a null list gives no rows.
        this.all = contacts != null ? new ArrayList<>(contacts) : new ArrayList<>();
        this.shown = all;
        if (listView != null) {
            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The position is checked against the shown list as it is at tap time, since
                // filtering may have shortened that list.
                if (delegate != null && position < shown.size()) delegate.onContactSelected(shown.get(position));
            });
        }
    }

    public void setDelegate(AdapterListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Pair<String, String> getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to be one built below, with the name view at child 0 and the
        // number view at child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            // Padding in pixels from 8dp: at density 2 this is 16, which gives 32 on the sides and
            // 16 at top and bottom.
            int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            row.addView(new TextView(context));
            row.addView(new TextView(context));
        }
        Pair<String, String> item = getItem(position);
        ((TextView) row.getChildAt(0)).setText(item.first);
        ((TextView) row.getChildAt(1)).setText(item.second);
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Pair<String, String>> result = new ArrayList<>();
                    // The query is trimmed and lower-cased, and an empty or null query keeps every
                    // pair. Names match case-insensitively, while numbers are searched as stored,
                    // so " Ann " matches "Joanna" and "49" matches any number containing 49.
                    String q = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                    for (Pair<String, String> p : all) {
                        if (q.isEmpty() || (p.first != null && p.first.toLowerCase(Locale.ROOT).contains(q))
                                || (p.second != null && p.second.contains(q))) {
                            result.add(p);
                        }
                    }
                    FilterResults r = new FilterResults();
                    r.values = result;
                    r.count = result.size();
                    return r;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown list and redraws; the full list itself is never changed.
                    shown = (List<Pair<String, String>>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}

/*
 * Shows a list of server entries, each row displaying the text of a TextValue item; update
 * replaces the whole list and asks the attached view to redraw.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.TextValue;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collection;

public class ServersListAdapter extends BaseAdapter {

    private ArrayList<TextValue> serversNames;

    private Context context;
    
    public ServersListAdapter(Context ctx) {
        this.context = ctx;
        serversNames = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return serversNames.size();
    }

    @Override
    public Object getItem(int position) {
        return serversNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    /**
     * Clears and refills the owned list, so the caller's collection is copied and not kept. A null
     * collection makes ArrayList.addAll throw a NullPointerException after the old rows have
     * already been cleared.
     */
    public void update(Collection<TextValue> selectedItems) {
        if (serversNames == null) {
            serversNames = new ArrayList<>();
        } else {
            serversNames.clear();
        }
        serversNames.addAll(selectedItems);
        notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ServerViewHolder holder;
        // Rows are recycled: a null view is inflated once with its holder stored in the tag, and
        // later calls reuse that holder and only rebind the text.
        LayoutInflater inflater = LayoutInflater.from(context);
        if (view == null) {
            view = inflater.inflate(R.layout.server_list_item, parent, false);
            holder = new ServerViewHolder();
            holder.text = (TextView) view.findViewById(R.id.server_text_view);
            view.setTag(holder);
        } else {
            holder = (ServerViewHolder) view.getTag();
        }
        holder.text.setText(serversNames.get(position).getText());
        return view;
    }
    
    /**
     * Caches the row's text view so recycled rows skip findViewById.
     */
    private class ServerViewHolder {
        public TextView text;
    }

}

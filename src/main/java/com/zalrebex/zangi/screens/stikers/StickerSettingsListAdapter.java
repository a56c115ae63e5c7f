/*
 * Binds a list of DragItem entries to settings rows that show each item's bitmap, its text and a
 * checked or unchecked box from isSelected. Row views are reused through a holder kept in the view
 * tag, and every bound row gets a drag listener for its item.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.extended.dragview.DragItem;
import com.zalrebex.zangi.extended.dragview.DragItemListener;
import com.simusamobi.voip.R;

import java.util.List;

public class StickerSettingsListAdapter extends BaseAdapter {

    private Context context;
    private List<DragItem> list;

    /**
     * Keeps the given list itself, so changes made elsewhere show after notifyDataSetChanged.
     * context must be an Activity, because getView casts it to get the inflater.
     */
    public StickerSettingsListAdapter(Context context, List<DragItem> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater;
            inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.settings_list_item, null);
            viewHolder = new SettingsViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.item_image_view);
            viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box_image);
            viewHolder.label = (TextView) convertView.findViewById(R.id.item_text_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SettingsViewHolder) convertView.getTag();
        }
        viewHolder.icon.setImageBitmap(list.get(position).getBitmap());
        viewHolder.label.setText(list.get(position).getText());
        if (list.get(position).isSelected()) {
            viewHolder.checkBox.setImageResource(R.drawable.check_box_checked);
        } else {
            viewHolder.checkBox.setImageResource(R.drawable.check_box);
        }
        // A new listener is attached on each bind. A recycled row therefore drags the item now at
        // its position, not the one it first showed.
        convertView.setOnDragListener(new DragItemListener(list.get(position)));
        return convertView;
    }

    /**
     * Returns the adapter's own list, not a copy.
     */
    public List<DragItem> getList() {
        return list;
    }

    static class SettingsViewHolder {
        ImageView icon, checkBox;
        TextView label;
    }
}

/*
 * Feeds a bottom-sheet list in which each SheetItem supplies an optional icon and either a string
 * resource or a literal string. getView inflates bottom_sheet_list_item and keeps the text and
 * icon views in a SheetHolder tag. It treats a resource id of 0 as absent: the text falls back to
 * getText(), and the icon is hidden.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {
    private List<SheetItem> objectList = new ArrayList<>();
    private final LayoutInflater inflater;

    public BottomSheetAdapter(Context context, List<SheetItem> objectList) {
        inflater = LayoutInflater.from(context);
        this.objectList = objectList;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int i) {
        return objectList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SheetHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
            vh = new SheetHolder();
            vh.sheetItemText = (TextView) convertView.findViewById(R.id.sheet_item_text);
            vh.sheetItemIcon = (ImageView) convertView.findViewById(R.id.sheet_item_icon);
            convertView.setTag(vh);
        } else {
            vh = (SheetHolder) convertView.getTag();
        }

        SheetItem si = objectList.get(position);
        // A textRes of 0 means no resource, so the literal text is used instead. With the shown
        // constructor, that text is an empty string.
        if (si.getTextRes() == 0) {
            vh.sheetItemText.setText(si.getText());
        } else {
            vh.sheetItemText.setText(si.getTextRes());
        }
        // An iconRes of 0 hides the icon, and a non-zero id loads that drawable. For example, a
        // SheetItem built with iconRes 0 shows text only.
        if (si.getIconRes() == 0) {
            vh.sheetItemIcon.setVisibility(View.GONE);
        } else {
            vh.sheetItemIcon.setImageResource(si.getIconRes());
        }
        return convertView;
    }

    /**
     * Holds one row's description; its fields are set only in the constructor. A value of 0 in
     * either resource field marks that field as unused.
     */
    public static class SheetItem {
        private int iconRes;
        private int textRes;
        private String text;

        public SheetItem(int iconRes, int textRes) {
            super();
            this.iconRes = iconRes;
            this.textRes = textRes;
            this.text = "";
        }
        
        public int getIconRes() {
            return iconRes;
        }

        public int getTextRes() {
            return textRes;
        }

        public String getText() {
            return text;
        }
    }

    private class SheetHolder {
        TextView sheetItemText;
        ImageView sheetItemIcon;
    }
}

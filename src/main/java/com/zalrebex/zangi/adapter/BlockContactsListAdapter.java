/*
 * Shows blocked numbers as rows of contact name, number type and formatted number. Each row comes
 * from a TripleText whose first, second and third parts map to those three fields. The list
 * reference given to the constructor is kept as is, not copied. Rows use the holder-in-tag
 * pattern, and ids are row positions.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.items.TripleText;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {
    private List<TripleText> zangiNumbers = new ArrayList<>();
    private LayoutInflater inflater;
    private Context mContext;

    public BlockContactsListAdapter(List<TripleText> zangiNumbers, Context context) {
        this.zangiNumbers = zangiNumbers;
        inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    /**
     * Returns null instead of an empty list, so callers must check for null before iterating. A
     * list with two entries comes back as the same list object the adapter holds.
     */
    public List<TripleText> getItems() {
        return zangiNumbers.size() > 0 ? zangiNumbers : null;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiNumbers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockedHolder vh = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
            vh = new BlockedHolder();
            vh.contactName = (TextView) convertView.findViewById(R.id.blocked_contact_name);
            vh.contactNumber = (TextView) convertView.findViewById(R.id.blocked_contact_number);
            vh.numberType = (TextView) convertView.findViewById(R.id.number_type);
            convertView.setTag(vh);
        } else {
            vh = (BlockedHolder) convertView.getTag();
        }
        TripleText zn = zangiNumbers.get(position);
        // Only the third part, the number, goes through DimenUtils.formatNumber; the name and the
        // type are shown as stored.
        String displayNumber = DimenUtils.formatNumber(zn.getThird());
        vh.contactName.setText(zn.getFirst());
        vh.contactNumber.setText(displayNumber);
        vh.numberType.setText(zn.getSecond());
        return convertView;
    }

    private class BlockedHolder {
        public TextView contactName;
        public TextView contactNumber;
        public TextView numberType;
    }
}

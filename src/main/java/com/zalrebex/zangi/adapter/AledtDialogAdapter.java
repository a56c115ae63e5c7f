/*
 * Backs a phone-number list with one row per ZangiNumber, showing the formatted number and an icon
 * that is visible only when isZangi() is true. The list is either passed in directly or built from
 * a contact's numbers through the NumberFilter chosen at construction. After construction the
 * adapter only reads it. getView inflates alert_dialog_item once per recycled row and keeps its
 * two TextViews in a NumberHolder stored as the view's tag.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {

    Context context;
    Drawable icon;
    NumberHolder holder;
    /**
     * Starts as an empty ArrayList so the filtered constructor cases can add to it. The list
     * constructor and the ALL case replace it with the caller's list object.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<ZangiNumber>();

    public enum NumberFilter {
        ALL,
        ZANGI_CONTACTS,
        NO_FAVORITES;
    }

    public AledtDialogAdapter(Context context, List<ZangiNumber> zangiNumbers) {
        this.context = context;
        this.zangiNumbers = zangiNumbers; 
    }

    public AledtDialogAdapter(Context context, ZangiContact contact, NumberFilter numberFilter) {
        this.context = context;
        // ALL keeps the contact's own list object, while the two filters copy the matching numbers
        // into the fresh list. For example, a contact with three numbers, one of them a favorite,
        // yields two rows under NO_FAVORITES.
        switch (numberFilter) {
            case ALL:
                zangiNumbers = contact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (number.isZangi()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
            case NO_FAVORITES:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (!number.isFavorite()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = vi.inflate(R.layout.alert_dialog_item, null);
            holder = new NumberHolder();
            holder.zangiIcon = (TextView) convertView.findViewById(R.id.zangi_icon);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        } else {
            holder = (NumberHolder) convertView.getTag();
        }
        // Visibility is set in both branches because a recycled row may still carry the previous
        // number's icon state.
        if (zangiNumbers.get(position).isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        String displayNumber = DimenUtils.formatNumber(zangiNumbers.get(position).getNumber());
        holder.contactNumber.setText(displayNumber);
        return convertView;
    }

    class NumberHolder {
        TextView zangiIcon;
        TextView contactNumber;
    }
}

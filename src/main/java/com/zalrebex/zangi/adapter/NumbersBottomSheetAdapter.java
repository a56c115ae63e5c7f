/*
 * Lists a contact's phone numbers for a bottom sheet. The constructor picks the source once,
 * either every number or only the contact's Zangi numbers list, and then narrows it by a
 * DisplayFilter. Each row shows the number formatted by DimenUtils and an icon visible only for
 * numbers flagged isZangi. The chosen list is fixed after construction and is exposed through
 * getZangiNumbers so a caller can map a clicked position back to its number.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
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

public class NumbersBottomSheetAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts as an empty list so the filtering branches can add to it; the ALL branch replaces it
     * with the contact's own list instead.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();
    private final LayoutInflater inflater;

    public NumbersBottomSheetAdapter(Context context, ZangiContact contact, DisplayFilter filter, boolean isOnlyZangi) {
         mContext = context;
         inflater = LayoutInflater.from(mContext);
        // Example: with NO_FAVORITES and isOnlyZangi false, a contact with numbers A (favorite)
        // and B yields only B; with ALL it yields both.
        switch (filter){
            case ALL :
                // For ALL the contact's list object is kept as returned, not copied, so
                // getZangiNumbers hands back that same list.
                if (isOnlyZangi) {
                    zangiNumbers = contact.getOnlyZangiNumbersList();
                } else {
                    zangiNumbers = contact.getNumbers();
                }
                break;
            case ZANGI_CONTACTS:
                if (isOnlyZangi) {
                    // ZANGI_CONTACTS keeps only entries whose isZangi is true, checked again even
                    // when the source is already the Zangi-only list.
                    for (ZangiNumber zn : contact.getOnlyZangiNumbersList()){
                        if (zn.isZangi()){
                            zangiNumbers.add(zn);
                        }
                    }
                } else {
                    for (ZangiNumber zn : contact.getNumbers()) {
                        if (zn.isZangi()){
                            zangiNumbers.add(zn);
                        }
                    }
                }
                break;
            case NO_FAVORITES:
                if (isOnlyZangi) {
                    for (ZangiNumber zn : contact.getOnlyZangiNumbersList()) {
                        // NO_FAVORITES keeps every entry whose isFavorite is false, whether or not
                        // it is a Zangi number.
                        if ( !zn.isFavorite()){
                            zangiNumbers.add(zn);
                        }
                    }
                } else {
                    for (ZangiNumber zn : contact.getNumbers()) {
                        if ( !zn.isFavorite()){
                            zangiNumbers.add(zn);
                        }
                    }
                }
                break;
         // Every DisplayFilter value has its own case, so this branch leaves the list empty.
         default:
             break;

        }
    }

    public enum DisplayFilter{
        ALL,
        ZANGI_CONTACTS,
        NO_FAVORITES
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
        // The id is the position, which stays valid because the list does not change after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        NumberSheetHolder holder ;
        if (view == null){
            view = inflater.inflate(R.layout.numbers_bottom_sheet_item, parent, false);
            holder = new NumberSheetHolder();
            holder.text = (TextView) view.findViewById(R.id.sheet_item_text);
            holder.icon = (TextView) view.findViewById(R.id.sheet_item_icon);
            view.setTag(holder);
        } else {
            holder = (NumberSheetHolder) view.getTag();
        }

        // Both branches set visibility so a recycled row does not keep the previous number's icon.
        if (zangiNumbers.get(position).isZangi()){
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        String number = DimenUtils.formatPhoneNumber(zangiNumbers.get(position).getNumber());
        holder.text.setText(number);

        return view;
    }

    /**
     * Returns the internal list rather than a copy; its indexes match getItem positions.
     */
    public List<ZangiNumber> getZangiNumbers() {
        return zangiNumbers;
    }

    class NumberSheetHolder {
        TextView text;
        TextView icon;
    }
}

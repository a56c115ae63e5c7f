/*
 * Feeds a dialog list with rows built from two parallel arrays: an icon resource id and a title
 * for each position. getView inflates or reuses a row, keeps its views in a holder stored as the
 * view tag, binds the icon and text, and shows a divider line under every row except the last.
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

public class DialerAlertDialogAdapter extends BaseAdapter {
    Context mContext;
    /**
     * Drawable resource ids, read at the same index as itemTitle; it must hold at least as many
     * entries as itemTitle, or getView indexes past its end.
     */
    private int[] drawableId;
    private String[] itemTitle;

    class DialerAlertDialogViewHolder {
        ImageView icon;
        TextView contactNumber;
        View underline;
    }

    public DialerAlertDialogAdapter(String[] itemName, Context context, int[] imageId) {
        this.itemTitle = itemName;
        this.mContext = context;
        this.drawableId = imageId;
    }

    @Override
    public int getCount() {
        // The row count comes from the titles array alone.
        return this.itemTitle.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object; only positions are used.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DialerAlertDialogViewHolder dialerAlertDialogViewHolder;
        LayoutInflater inflator = (LayoutInflater) this.mContext.getSystemService("layout_inflater");
        if (view != null) {
            dialerAlertDialogViewHolder = (DialerAlertDialogViewHolder) view.getTag();
        } else {
            view = inflator.inflate(R.layout.dialer_alert_dialog_item, null);
            dialerAlertDialogViewHolder = new DialerAlertDialogViewHolder();
            dialerAlertDialogViewHolder.icon = (ImageView) view.findViewById(R.id.icon_id);
            dialerAlertDialogViewHolder.contactNumber = (TextView) view.findViewById(R.id.contact_number);
            dialerAlertDialogViewHolder.underline = (View) view.findViewById(R.id.underline_view);
            view.setTag(dialerAlertDialogViewHolder);
        }
        dialerAlertDialogViewHolder.icon.setImageResource(this.drawableId[position]);
        dialerAlertDialogViewHolder.contactNumber.setText(this.itemTitle[position]);
        // The last row hides the underline (8 is View.GONE) so no divider sits below the list.
        // With 3 titles, only position 2 hides it. Every other row sets it back to visible (0)
        // because a recycled row may still carry the hidden state.
        if (position == getCount() - 1) {
            dialerAlertDialogViewHolder.underline.setVisibility(8);
            return view;
        }
        dialerAlertDialogViewHolder.underline.setVisibility(0);
        return view;
    }
}

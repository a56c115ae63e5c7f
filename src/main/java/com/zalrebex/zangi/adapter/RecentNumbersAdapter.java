/*
 * Lists a contact's numbers in the recent-call details, each row with a label, the formatted
 * number, a Zangi mark and a favorite star, and draws the number the recent call used in a
 * highlight colour. The numbers come from update, which keeps the caller's list by reference.
 * setRecentNumber and setZangiContact only store state, so their effect shows when rows are next
 * rebound, for example after update or notifyDataSetChanged.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class RecentNumbersAdapter extends BaseAdapter {

    private static final String TAG = RecentNumbersAdapter.class.getCanonicalName();

    private Context context;
    /**
     * Starts empty so getCount is 0 until update is called.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();
	private final LayoutInflater inflater;
	private ListView listView;
    private String recentNumber;
    private ZangiContact zangiContact;

	public RecentNumbersAdapter(Context context, ListView listView, ZangiContact zangiContact) {
        this.context = context;
        this.listView = listView;
        this.zangiContact = zangiContact;
		inflater = LayoutInflater.from(context);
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
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void update(List<ZangiNumber> zangiRecentList) {
		// The caller's list is kept by reference and notifyDataSetChanged rebinds the rows.
		this.zangiNumbers = zangiRecentList;
        notifyDataSetChanged();
	}

    /**
     * Not applied until rows are rebound; a null value matches no row, so every number keeps the
     * default colour.
     */
    public void setRecentNumber(String recentNumber){
        this.recentNumber = recentNumber;
    }

    public void setZangiContact(ZangiContact zangiContact) {
        this.zangiContact = zangiContact;
    }

    @Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		RecentNumberHolder holder;
		if (view == null) {
            view = inflater.inflate(R.layout.contact_number_info_item, parent, false);
			holder = new RecentNumberHolder();
			holder.label = (TextView) view.findViewById(R.id.contact_number_label);
            holder.number = (TextView) view.findViewById(R.id.contact_number);
			holder.zangiMark = (TextView) view.findViewById(R.id.number_is_zangi);
			holder.favoriteStar = (ImageView) view.findViewById(R.id.recent_is_favorite);
			view.setTag(holder);
		} else {
			holder = (RecentNumberHolder) view.getTag();
		}

        ZangiNumber zn = zangiNumbers.get(position);
        // DimenUtils turns the stored label into display text using the context.
        String label = DimenUtils.getLabelText(zn.getLabel(), context);
        holder.label.setText(label);
        String number = DimenUtils.formatPhoneNumber(zn.getNumber());
        holder.number.setText(number);


		if (zangiContact != null && zangiContact.getExtId() != null && zangiContact.isZangi()) {
		}

		// INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not the
		// number is a Zangi number.
		if (zangiNumbers.get(position).isZangi()) {
			holder.zangiMark.setVisibility(View.VISIBLE);
		} else {
			holder.zangiMark.setVisibility(View.INVISIBLE);
		}

		if (zangiNumbers.get(position).isFavorite()) {
			holder.favoriteStar.setBackgroundResource(R.drawable.favorite_star);
		} else {
			// Resource 0 clears the background so a recycled row loses a previous number's star.
			holder.favoriteStar.setBackgroundResource(0);
		}

        // Highlight the number the recent call was made with
        if (zn.getNumber().equals(recentNumber)){
            holder.number.setTextColor(Color.parseColor("#f26921"));
        } else {
            // Resetting the default colour is needed because a recycled row may still carry the
            // highlight from another number.
            holder.number.setTextColor(Color.parseColor("#333333"));

        }

        String text = holder.number.getText().toString();

		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row reports disabled, so none of the numbers is clickable or selectable in the
		// list.
		return false;
	}


	private class RecentNumberHolder {
		public TextView label;
        public TextView number;
		public TextView zangiMark;
		public ImageView favoriteStar;
	}
}

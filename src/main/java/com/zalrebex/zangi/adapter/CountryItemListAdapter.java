/*
 * Lists countries for selection. Each row shows a flag, the dialing code in brackets, the name cut
 * to 20 characters, and a check mark on the country whose ISO code matches the one stored in
 * preferences. getCount and getItem read mItems rather than the ArrayAdapter's own storage, so
 * setItems changes what is shown, but only after the caller triggers a refresh. Flags go through
 * an ImageLoader whose loadBitmap turns an ISO string into a flag bitmap.
 */
package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class CountryItemListAdapter extends ArrayAdapter<Country> {

	private String activeCountryIso = null;
	private List<Country> mItems = new ArrayList<Country>();
	private static final String TAG = CountryItemListAdapter.class.getCanonicalName();
	private ImageLoader imageLoader;

	public CountryItemListAdapter(Activity activity, List<Country> mItems, ListView listView) {
		super(activity, 0, mItems);
		this.mItems = mItems;
		// The active ISO code is read once, so a later change in preferences needs a new adapter
		// to move the check mark.
		this.activeCountryIso = getConfigurationService().getString("ACTIVE_COUNTRY_ISO", "");
		imageLoader = new ImageLoader(activity, false) {

			@Override
			protected Bitmap loadBitmap(Object data) {
				// Only String keys produce a bitmap; any other data gives null.
				return data instanceof String ? DimenUtils.getFlagBitmap((String) data) : null;
			}
		};
	}
	
	protected PreferencesService getConfigurationService() {
        return NotificationEngine.getInstance().getPreferencesService();
     }

	public void setItems(List<Country> mItems) {
		this.mItems = mItems;
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Country getItem(int position) {
		return mItems.get(position);
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Country item = getItem(position);
        CountryItemViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.country_item, parent, false);
            holder = new CountryItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CountryItemViewHolder) convertView.getTag();
        }
        // The country's ISO code is the key for the flag image.
        imageLoader.loadImage(item.getIso(), holder.flagView, 0);
		if (activeCountryIso.equals(item.getIso())) {
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		if (holder.zipCodeView != null) {
			// For example, zip code 374 becomes "(374)" after digit formatting.
			String zipCode = "(" + DimenUtils.formatDigits(String.valueOf(item.getZipCode())) + ")";
			holder.zipCodeView.setText(zipCode);
		}
		if (holder.nameView != null) {
			String country = item.getName();
			// A 25-character name keeps its first 20 characters plus "...", 23 characters in all.
			if (country.length() > 20) {
				country = country.substring(0, 20) + "...";
			}
			holder.nameView.setText(country);
		}
        return convertView;
    }
	
	/**
	 * Extends RecyclerView.ViewHolder only to hold the row's views; here it lives in the ListView
	 * row's tag.
	 */
	public class CountryItemViewHolder extends RecyclerView.ViewHolder {
		
        public TextView zipCodeView;
        public TextView nameView;
        public ImageView flagView;
        public ImageView checkBox;

	    public CountryItemViewHolder(View itemView) {
	    super(itemView);
	        nameView = (TextView) itemView.findViewById(R.id.itemCountry);
	        zipCodeView = (TextView) itemView.findViewById(R.id.itemZipCode);
	        this.flagView = (ImageView) itemView.findViewById(R.id.flag_image_view);
	        checkBox = (ImageView) itemView.findViewById(R.id.chakc_box);
	    }
	}
}

/*
 * Lists call prices per destination. Each row shows the destination, the dialing code prefixed
 * with "+", and the price multiplied by currencyRate, to three decimals, followed by the currency
 * code and a per-minute suffix. Two lists are kept: countryPricesListItems is what is displayed,
 * and mOriginalValues is the full set the filter searches. Both start as the same list. The filter
 * runs on a worker thread and publishes on the UI thread, replacing the displayed list and
 * refreshing.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.http.CountryPriceItems;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryPricesListAdapter extends BaseAdapter implements Filterable {
	private List<CountryPriceItems> countryPricesListItems;
	/**
	 * The full, unfiltered set. It is the same reference as the displayed list until a filter
	 * result replaces the displayed one.
	 */
	private List<CountryPriceItems> mOriginalValues;
    private LayoutInflater inflater;
    private double currencyRate;
    private String currencyCode;
    
    private Context mContext;
    
    public CountryPricesListAdapter(List<CountryPriceItems> data,Context mContext,double currencyRate,String currencyCode) {
        countryPricesListItems = data;
        this.mOriginalValues = countryPricesListItems;
        inflater = LayoutInflater.from(mContext);
        this.mContext = mContext;
        this.currencyRate = currencyRate;
        this.currencyCode = currencyCode;
    }

    
	@Override
	public int getCount() {
		return countryPricesListItems.size();
	}

	@Override
	public CountryPriceItems getItem(int position) {
		return countryPricesListItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
    	CountryPricesViewHolder holder = null;
        View countryViewHolder = view;
        if (null == countryViewHolder) {
            View convertView = inflater.inflate(R.layout.country_prices_list, parent, false);
            holder = new CountryPricesViewHolder();
            holder.destinationView = (TextView) convertView.findViewById(R.id.country_operator_name);
            holder.codeView = (TextView) convertView.findViewById(R.id.country_phone_code);
            holder.priceView = (TextView) convertView.findViewById(R.id.country_number_prise);
            countryViewHolder = convertView;
            countryViewHolder.setTag(holder);
        } else {
        	holder = (CountryPricesViewHolder) countryViewHolder.getTag();
        }
        
        holder.destinationView.setText(countryPricesListItems.get(position).getDestination());
        String phoneCode = "+" + DimenUtils.formatDigits(countryPricesListItems.get(position).getCode());
        holder.codeView.setText(phoneCode);
        // For example, a price of 0.02 at rate 2.5 gives 0.05, shown as "0.050". The separator
        // follows the default locale, so some locales show "0,050".
        double itemPrise = countryPricesListItems.get(position).getPrice();
        double iprise = itemPrise * currencyRate;
        String rezult = String.format(Locale.getDefault(), "%.3f", Double.valueOf(DimenUtils.round(iprise, 3)));
        holder.priceView.setText(rezult + " " + currencyCode + mContext.getString(R.string.value_minute));
    	return countryViewHolder;
	}
	
	 private class CountryPricesViewHolder {
		    public TextView destinationView;
		    public TextView codeView;
		    public TextView priceView;
		}
	 
	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
			  // Runs on the UI thread, so the displayed list is swapped there before the refresh.
			  countryPricesListItems = (ArrayList<CountryPriceItems>) results.values;
			  notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<CountryPriceItems> values_filtered_list = new ArrayList<CountryPriceItems>();
				// Rebuilt from the displayed list only if no full set has been kept.
				if(mOriginalValues == null) {
					mOriginalValues = new ArrayList<CountryPriceItems>(countryPricesListItems);
				}
				// An empty or null constraint returns the full set.
				if (constraint == null || constraint.length() == 0) {
					filterResults.count = mOriginalValues.size();
					filterResults.values = mOriginalValues;
					values_filtered_list.addAll(mOriginalValues);
				} else {
					// the typed text is matched after the chosen country's zip code
					String exconst = "CHOOSEN_COUNRTY_ZIP_CODEcom.beint.zangi.core.c.b";
					CharSequence ch = NotificationEngine.getInstance().getPreferencesService().getString(exconst, "") + constraint;
					constraint = ch.toString().toLowerCase();
					for (int i = 0; i < mOriginalValues.size(); i++) {
						String data = mOriginalValues.get(i).getCode();
						// Both sides are lowercased, so only a case-insensitive prefix of the code
						// counts.
						if (data.toLowerCase().startsWith(constraint.toString())) {
							values_filtered_list.add(mOriginalValues.get(i));
						}
					}
					filterResults.count = values_filtered_list.size();
					filterResults.values = values_filtered_list;
				}
	            return filterResults;
	        }
	    };
	}
}

/*
 * Lists country call rates with a flag, the country name and a plus-prefixed phone code, and
 * filters them by typed prefix. Two lists are kept: mOriginalValues is the full set and
 * ratesListItemArrayList is what the view shows, and both start as the same list reference. The
 * filter from getFilter computes matches from mOriginalValues in performFiltering, then
 * publishResults swaps the shown list and notifies the view.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RateCountryAdapter extends BaseAdapter implements Filterable{
	/**
	 * The list the view currently shows; getCount, getItem and getView all read this one.
	 */
	private List<CountriesRateResponseItem> ratesListItemArrayList;
	/**
	 * The full unfiltered list; each filtering pass starts from it, so an earlier filter never
	 * narrows a later one.
	 */
	private List<CountriesRateResponseItem> mOriginalValues;
	private LayoutInflater inflater = null;
    private Context mContext;

    public RateCountryAdapter(List<CountriesRateResponseItem> mOriginalValues, Context context) {
        this.mOriginalValues = mOriginalValues;
        this.ratesListItemArrayList = mOriginalValues;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        return ratesListItemArrayList.size();
    }

    @Override
    public CountriesRateResponseItem getItem(int position) {
        return ratesListItemArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so rows are identified only by position.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RateHolder holder;
        if (view == null){
            view = inflater.inflate(R.layout.country_rate_lint_item, parent, false);
            holder = new RateHolder();
            holder.flag = (ImageView) view.findViewById(R.id.flag_image);
            holder.name = (TextView) view.findViewById(R.id.country_name);
            holder.geoCode = (TextView) view.findViewById(R.id.geo_code_text);
            view.setTag(holder);
        } else {
            holder = (RateHolder) view.getTag();
        }

        // Maps the item's description to a country code and builds the asset path from it, e.g. a
        // code DE becomes flags/de.png; a null code throws at toLowerCase.
        String cCode = CountryCodeResolver.getInstance().getCountryCode(ratesListItemArrayList.get(position).getDescription());
        AssetManager mngr = ZangiMainApplication.getContext().getAssets();
        InputStream in = null;
        // When the asset cannot be opened, the exception is printed and in stays null.
        try {
            in = mngr.open("flags/" + cCode.toLowerCase() + ".png");
        } catch (IOException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        Bitmap bitmap=null;
        // Decode failures are swallowed and leave bitmap null, and setImageBitmap(null) clears the
        // flag so a recycled row does not show the previous country's flag.
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        }
        holder.flag.setImageBitmap(bitmap);
        holder.name.setText(ratesListItemArrayList.get(position).getDescription());
        // A leading plus is added to the result of formatPhoneNumber on the raw phone code.
        String geo = "+"+DimenUtils.formatPhoneNumber(ratesListItemArrayList.get(position).getPhoneCode());
        holder.geoCode.setText(geo);
        return view;
    }

    private class RateHolder{
        public ImageView flag;
        public TextView name;
        public TextView geoCode;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Replaces the shown list with the filter's result; for an empty constraint this
                // is mOriginalValues itself, not a copy.
                ratesListItemArrayList = (ArrayList<CountriesRateResponseItem>) results.values;
                notifyDataSetChanged();

            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<CountriesRateResponseItem> filteredArrayList = new ArrayList<>();
                // Rebuilds the full list from the shown one if it has become null.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(ratesListItemArrayList);
                }
                // Null or empty text restores the full list.
                if (constraint == null || constraint.length() == 0) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Lowercased once so each comparison below is case-insensitive on both sides.
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        String data = mOriginalValues.get(i).getDescription();
                        String phoneCode = mOriginalValues.get(i).getPhoneCode();
                        // A row matches when its description or its phone code starts with the
                        // text; the else-if adds a row only once even when both match. Example:
                        // text 37 matches a phone code of 374 but no description starting with a
                        // letter.
                        if (data.toLowerCase().startsWith(constraint.toString())) {
                            filteredArrayList.add(mOriginalValues.get(i));
                        } else if (phoneCode.toLowerCase().startsWith(constraint.toString())) {
                            filteredArrayList.add(mOriginalValues.get(i));
                        }
                    }
                    results.count = filteredArrayList.size();
                    results.values = filteredArrayList;
                }
                return results;
            }
        };

    }
}

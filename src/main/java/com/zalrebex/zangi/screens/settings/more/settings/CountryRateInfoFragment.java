/*
 * Shows one country's call rates and a searchable price list fetched from the server for that
 * country. The host sets the country and the rates screen before the view is built. onCreateView
 * binds the views and, when a country is set, showCountry fills the header from the item and
 * starts loadCountryPrices with the currency read at construction. A successful response builds
 * the CountryPricesListAdapter that searchWatcher filters as the user types. A failed or unusable
 * response finishes the hosting activity and shows a connection error.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.CountryPricesListAdapter;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.core.model.http.CountryRateResponse;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CountriesRateView;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CountryRateInfoFragment extends BaseScreenFragment {

    private static final String TAG = CountryRateInfoFragment.class.getCanonicalName();
    private ImageView flagImage;
    private TextView countryName;
    private TextView geoCodeText;
    private TextView landlinePrice;
    private TextView mobilePrice;
    private ListView numberInfoList;
    private EditText searchField;
    /**
     * Length of the search text at the last keystroke, compared with the new length to tell typing
     * apart from deleting.
     */
    private int lastSearchLength;
    private CountryPricesListAdapter priceAdapter;

    private CountriesRateResponseItem country;
    private FrameLayout progressBarLayout;
    private CountriesRateView ratesScreen;
    private String currency;

    {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.RATES_FRAGMENT);
        // The currency code is read once, when the instance is built, with an empty default. It is
        // then reused both for the request and for every price label.
        currency = getContactManager().getString(Constants.currencyCodeValueExtra,"");
    }

    /**
     * Must be called before onCreateView, otherwise the header stays empty and no prices are
     * requested.
     */
    public void setCountry(CountriesRateResponseItem country) {
        this.country = country;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Returns the screen given to setRatesScreen, or null if none was set.
     */
    public CountriesRateView onCreateContactRequested() {
        return ratesScreen;
    }

    public void setRatesScreen(CountriesRateView ratesScreen) {
        this.ratesScreen = ratesScreen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check lets the fragment be created without a host screen. When one is present,
        // back navigation is enabled from this detail view.
        if (onCreateContactRequested() != null) {
            onCreateContactRequested().setCanGoBack(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rate_country_info, container, false);

        progressBarLayout = (FrameLayout) v.findViewById(R.id.progress_bar_layout);
        countryName = (TextView) v.findViewById(R.id.choose_country_name);
        flagImage = (ImageView) v.findViewById(R.id.choose_country_flag_image_view);
        landlinePrice = (TextView) v.findViewById(R.id.choose_country_landline_price);
        mobilePrice = (TextView) v.findViewById(R.id.choose_country_mobile_price);
        searchField = (EditText) v.findViewById(R.id.number_search_et);
        geoCodeText = (TextView) v.findViewById(R.id.geo_code_text);
        numberInfoList = (ListView) v.findViewById(R.id.choosen_country_number_info);

        // The watcher is attached before loading starts. loadCountryPrices keeps the field
        // disabled until a successful response has created the adapter the watcher filters.
        searchField.addTextChangedListener(this.searchWatcher);

        if (country != null) {
            showCountry(country, currency, progressBarLayout);
        }

        return v;
    }

    private void showCountry(final CountriesRateResponseItem country,final String currency, final FrameLayout progressBarLayout) {
        String country_code = country.getCountryCode();
        // Without a country code nothing is requested and no view is filled.
        if (country_code == null) {
            return;
        }
        // The request is only started here. The adapter is built later in the callback, while the
        // header below is filled right away from the item.
        loadCountryPrices(country_code, currency, progressBarLayout);
        countryName.setText(country.getDescription());
        String landline;
        String mobile;
        String geoCode;

        // "%.3f" always prints exactly three decimals, using the device locale's decimal
        // separator.
        landline = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(country.getLendline(), 3));
        mobile = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(country.getMobile(), 3));
        geoCode = "+" + DimenUtils.formatPhoneCode(country.getPhoneCode());

        landlinePrice.setText(landline + " " + currency + getResources().getString(R.string.value_minute));
        mobilePrice.setText(mobile + " " + currency + getResources().getString(R.string.value_minute));
        geoCodeText.setText(geoCode);
        // Saves the country's phone code in preferences under the concatenated key.
        getPreferences().putString("CHOOSEN_COUNRTY_ZIP_CODE" + "com.zalrebex.zangi.core.c.b", country.getPhoneCode());

        Bitmap bitmap = DimenUtils.getFlagBitmap(country_code);
        flagImage.setImageBitmap(bitmap);
    }

    private void loadCountryPrices(String iso,final String currencyName, final FrameLayout layout) {
        // The progress overlay is shown and search is disabled for as long as the request is in
        // flight.
        layout.setVisibility(View.VISIBLE);
        searchField.setEnabled(false);
        Callback<RequestResponse<CountryRateResponse>> retrofitCallback = new Callback<RequestResponse<CountryRateResponse>>() {

            @Override
            public void onResponse(Call<RequestResponse<CountryRateResponse>> call, Response<RequestResponse<CountryRateResponse>> response) {
                // Success needs all four checks: an HTTP success, a body, no error flag and a
                // non-null result. Only then is the overlay hidden and search re-enabled.
                if (response.isSuccessful() && response.body() != null && !response.body().getError() && response.body().getResult() != null) {
                    layout.setVisibility(View.GONE);
                    searchField.setEnabled(true);
                    // A new adapter replaces any earlier one. It gets the result's price and rate
                    // lists plus the currency for display.
                    priceAdapter = new CountryPricesListAdapter(response.body().getResult().getPrice(), ZangiMainApplication.getContext(), response.body().getResult().getRate(), currencyName);
                    numberInfoList.setAdapter(priceAdapter);
                } else {
                    // getActivity is null once the fragment is detached, so finishing is skipped
                    // in that case. The message is shown either way.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showMessageRes(R.string.not_connected_server_error);
                }
            }

            @Override
            public void onFailure(Call<RequestResponse<CountryRateResponse>> call, Throwable t) {
                layout.setVisibility(View.GONE);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                showMessageRes(R.string.not_connected_server_error);
                Log.d(TAG, "downloadCountryList failure = " + t);
            }
        };
        HTTPServices.INSTANCE.requestCountryPrice(currencyName, iso, retrofitCallback);

    }

    /**
     * A longer text filters only when the adapter holds more than one row. A shorter or
     * same-length text always re-filters, so deleting widens the results again. A "+" is stripped
     * first. Example: "+37" records length 3 and filters "37"; deleting back to "+3" gives 2,
     * which is not above 3, so it filters "3".
     */
    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String searchTxt = searchField.getText().toString();
            if (lastSearchLength < searchTxt.length()) {
                // When the text grows, the length is recorded even if no adapter exists yet.
                lastSearchLength = searchTxt.length();
                if (priceAdapter != null) {
                    if (priceAdapter.getCount() > 1) {
                    searchTxt = searchTxt.replace("+", "");
                    priceAdapter.getFilter().filter(searchTxt);
                    }
                }
            } else {
                if (priceAdapter != null) {
                    lastSearchLength = searchTxt.length();
                    searchTxt = searchTxt.replace("+", "");
                    priceAdapter.getFilter().filter(searchTxt);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}

/*
 * Lists call rates for every country in the stored currency and highlights the user's own country
 * and the top destinations. The host screen comes from setRatesScreen or, failing that, from an
 * activity implementing CountriesRateView. onClose returns it, and it supplies the country list
 * view and opens the country info screen. onCreateView starts loadCountriesPrices, and a good
 * response reaches showCountries. showCountries sets the list adapter, fills the header for the
 * user's country and adds one row per top destination. Tapping the header or a row opens that
 * item's details, while a failed request finishes the activity with an error.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.RateCountryAdapter;
import com.zalrebex.zangi.callbacks.Marker;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.core.model.country.CountryCodeResolver;
import com.zalrebex.zangi.core.model.http.CountriesRateResponse;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.CountriesRateView;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.utils.DimenUtils;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.simusamobi.voip.R;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RatesListFragment  extends BaseScreenFragment {

    private static final String TAG = RatesListFragment.class.getCanonicalName();
    private CountriesRateView ratesScreen;
    private LinearLayout topDestinationLayout;
    private ImageView flagImage;
    /**
     * Starts as an empty item with no description, so the header click does nothing until
     * showCountries assigns a real country.
     */
    private CountriesRateResponseItem selectedCountry = new CountriesRateResponseItem();
    private TextView countryName;
    private TextView landlinePrice;
    private TextView mobilePrice;
    private boolean loading = false;
    private View topDestination;
    public String currency;
    private View horizontalLine;
    private View ratesYourLocation;
    private RateCountryAdapter countryAdapter;
    protected FrameLayout progressBarLayout;
    private View currentCountry;

    {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.RATES_FRAGMENT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A host set beforehand gets back navigation turned off. Otherwise the activity is adopted
        // as host when it implements the interface, and back navigation is left unchanged.
        if (onClose() != null) {
            onClose().setCanGoBack(false);
        } else if (getActivity() instanceof CountriesRateView) {
            setRatesScreen((CountriesRateView) getActivity());
        }
    }

    private Marker countryListener = new Marker() {
    };

    /**
     * Reveals the top-destination section. It is called only after the price list has arrived.
     */
    private void onMenuAnimationEnd() {
        topDestination.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.rates_fragment, container, false);
        progressBarLayout = (FrameLayout) v.findViewById(R.id.progress_bar_layout);
        topDestinationLayout = (LinearLayout) v.findViewById(R.id.top_destination_layout);
        countryName = (TextView) v.findViewById(R.id.country_name);
        landlinePrice = (TextView) v.findViewById(R.id.landline_price);
        mobilePrice = (TextView) v.findViewById(R.id.mobile_price);
        flagImage = (ImageView) v.findViewById(R.id.flag_image_view);
        currentCountry = v.findViewById(R.id.curent_country);
        topDestination = v.findViewById(R.id.top_destination);
        horizontalLine = v.findViewById(R.id.horizontal_line);
        ratesYourLocation = v.findViewById(R.id.rates_your_loaction);
        // With an empty stored currency no request is made, so the progress overlay, list and
        // header all stay untouched.
        this.currency = getContactManager().getString(Constants.currencyCodeValueExtra, "");
        if (currency.length() > 0) {
            loadCountriesPrices(this.currency);
        }

        currentCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a click before showCountries has picked the user's country.
                if (selectedCountry != null && selectedCountry.getDescription() != null) {
                    showCountryInfo(selectedCountry, currency);
                }
            }
        });

        return v;
    }

    /**
     * Asks the host to open the COUNTRY_INFO screen for the item. This needs a host; with none,
     * onClose returns null.
     */
    private void showCountryInfo(CountriesRateResponseItem country, String currency) {
        onClose().show(RatesFragmentActivity.RatesScreenListener.COUNTRY_INFO, country);
    }

    private void loadCountriesPrices(String currencyName) {
        progressBarLayout.setVisibility(View.VISIBLE);
        Callback<RequestResponse<CountriesRateResponse>> retrofitCallback = new Callback<RequestResponse<CountriesRateResponse>>() {

            @Override
            public void onResponse(Call<RequestResponse<CountriesRateResponse>> call, Response<RequestResponse<CountriesRateResponse>> response) {
                // After the fragment is detached, the response is dropped before any view is
                // touched.
                if (getActivity() == null) { // the user has left the screen
                    return;
                }
                if (response.isSuccessful() && response.body() != null && !response.body().getError() && response.body().getResult() != null) {
                    showCountries(response.body().getResult());
                } else {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    showMessageRes(R.string.not_connected_server_error);
                }
            }

            @Override
            public void onFailure(Call<RequestResponse<CountriesRateResponse>> call, Throwable t) {
                progressBarLayout.setVisibility(View.GONE);
                if (getActivity() != null) {
                    getActivity().finish();
                }
                showMessageRes(R.string.not_connected_server_error);
                Log.d(TAG, "downloadCountryList failure = " + t);
            }
        };

        HTTPServices.INSTANCE.requestCountriesPriceList(currencyName, retrofitCallback);
    }


    /**
     * The steps run in order: hide progress, reveal top destinations, set the full list adapter on
     * the host's list view, then fill the header and the top rows. The header and top rows are
     * filled only when the local storage lookup for the user's dialing code returns at least one
     * country.
     */
    private void showCountries(CountriesRateResponse country) {
        progressBarLayout.setVisibility(View.GONE);
        onMenuAnimationEnd();
        List<CountriesRateResponseItem> countries = country.getCountries();
        List<String> topList = country.getTop();
        countryAdapter = new RateCountryAdapter(countries, ZangiMainApplication.getContext());
        onClose().getCountryListView().setAdapter(countryAdapter);
        String zipCode = PhoneNumbers.getZipCode();
        // The dialing code from PhoneNumbers is parsed as an int. A non-numeric value throws
        // NumberFormatException.
        List<Country> countryDescriptionList = ZangiApplication.getInstance().getZangiCommonStorageService().getConversationsByType(Integer.parseInt(zipCode));
        if (countryDescriptionList != null && countryDescriptionList.size() > 0) {
            // Several countries can share a dialing code. This call returns the code's main
            // region, for example "US" for 1, and the loop keeps the name of the last stored
            // country with that region.
            String region = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(Integer.parseInt(zipCode));
            String countryDescription = "";
            for (int i = 0; i < countryDescriptionList.size(); i++) {
                if (countryDescriptionList.get(i).getRegionCode().equals(region)) {
                    countryDescription = countryDescriptionList.get(i).getName();
                }

            }
            // show the rates of the user's own country at the top
            for (int i = 0; i < countries.size(); i++) {
                // Matching is by exact description text. The first match fills the header and
                // becomes selectedCountry, and the break stops the search.
                if (countryDescription.equals(countries.get(i).getDescription())) {
                    // The flag is looked up by converting the description back to a country code.
                    Bitmap bitmap = DimenUtils.getFlagBitmap(CountryCodeResolver.getInstance().getCodeByName(countries.get(i).getDescription()));
                    selectedCountry = countries.get(i);
                    if (countryName != null || landlinePrice != null || mobilePrice != null || flagImage != null) {
                        String lend = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(countries.get(i).getLendline(), 3));
                        String mob = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(countries.get(i).getMobile(), 3));
                        countryName.setText(countryDescription);
                        // The currency shown is the code returned in the response, not the stored
                        // currency the request was made with.
                        landlinePrice.setText(lend + " " + country.getCode() + getResources().getString(R.string.value_minute));
                        mobilePrice.setText(mob + " " + country.getCode() + getResources().getString(R.string.value_minute));
                        flagImage.setImageBitmap(bitmap);

                    }
                    break;
                }
            }
            // Rows follow the order of the countries list, not the top list. Every top entry equal
            // to a country's description adds one row, so a name repeated in the top list adds
            // repeated rows.
            for (int a = 0; a < countries.size(); a++) {
                for (int i = 0; i < topList.size(); i++) {
                    if (countries.get(a).getDescription().equals(topList.get(i))) {
                        CountriesRateResponseItem topReateItem = countries.get(a);
                        final String code = CountryCodeResolver.getInstance().getCodeByName(topReateItem.getDescription());
                        // createTopDestinationView inflates through the activity, so rows are only
                        // built while it is attached.
                        if (getActivity() != null) {
                            View v = createTopDestinationView(code, topReateItem.getDescription(), topReateItem.getLendline(), topReateItem.getMobile(), country.getCode(), topReateItem);
                            topDestinationLayout.addView(v);
                        }
                    }
                }
            }

            loading = false;
        }
    }
    /**
     * Returns the list adapter, which stays null until showCountries has run.
     */
    public RateCountryAdapter onCreateContactRequested() {
        return countryAdapter;
    }


    private View createTopDestinationView(String code, String countryDescription, double landlinePriceValue, double mobilePriceValue ,String currencyName,final CountriesRateResponseItem item) {
        // With a null root, the XML root's layout attributes are dropped; the row's layout params
        // come from topDestinationLayout when it is added.
        View v = getActivity().getLayoutInflater().inflate(R.layout.top_destination_view, null);
        TextView countryName = (TextView) v.findViewById(R.id.country_name);
        TextView landlinePrice = (TextView) v.findViewById(R.id.landline_price);
        TextView mobilePrice = (TextView) v.findViewById(R.id.mobile_price);
        ImageView flagImage = (ImageView) v.findViewById(R.id.flag_image_view);

        Bitmap bitmap = DimenUtils.getFlagBitmap(code);
        countryName.setText(countryDescription);

        String landline;
        String mobile;

        landline = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(landlinePriceValue, 3));
        mobile = String.format(Locale.getDefault(), "%.3f", DimenUtils.round(mobilePriceValue, 3));

        landlinePrice.setText(landline + " " + currencyName + getResources().getString(R.string.value_minute));
        mobilePrice.setText(mobile + " " + currencyName + getResources().getString(R.string.value_minute));
        flagImage.setImageBitmap(bitmap);

        // The listener captures this row's item and currency, so each row opens its own country's
        // details.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryInfo(item, currencyName);
            }
        });

        return v;
    }

    /**
     * Returns the host screen given to setRatesScreen, or null before one is set.
     */
    public CountriesRateView onClose() {
        return ratesScreen;
    }

    public void setRatesScreen(CountriesRateView ratesScreen) {
        this.ratesScreen = ratesScreen;
    }
}

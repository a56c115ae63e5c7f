/*
 * Hosts the rates fragments in one container next to a country ListView and passes itself to them
 * as the CountriesRateView they talk to. The list fragment sits at the bottom of the back stack.
 * Tapping a country pushes a country-info fragment on top of it. A back-stack listener hides the
 * country list and shows the Up arrow while such a fragment is shown, and Up and Back both pop it.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;
import com.zalrebex.zangi.screens.settings.more.settings.CountryRateInfoFragment;
import com.zalrebex.zangi.screens.settings.more.settings.RatesListFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * The call rates: the rates screen (the user's own country on top) over the list of all countries; picking a
 * country shows its rates.
 */
public class RatesFragmentActivity extends AppModeNotifierActivity implements CountriesRateView {

    /** The screens the rates list asks this activity to show. */
    public enum RatesScreenListener {
        COUNTRY_INFO
    }

    /**
     * Exposed to the fragments through getCountryListView.
     */
    private ListView countryListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rates_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.rates_toolbar));
        setTitle(R.string.rates_title);
        countryListView = (ListView) findViewById(R.id.rates_country_list);
        countryListView.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            // Rows of any other type are ignored.
            if (item instanceof CountriesRateResponseItem) {
                show(RatesScreenListener.COUNTRY_INFO, (CountriesRateResponseItem) item);
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // An empty back stack means only the list fragment is left, so the country list shows
            // again and the Up arrow goes away. One or more entries mean a country-info screen is
            // on top.
            boolean list = getSupportFragmentManager().getBackStackEntryCount() == 0;
            countryListView.setVisibility(list ? View.VISIBLE : View.GONE);
            setCanGoBack(!list);
        });
        // On recreation the fragment manager restores the fragments itself, so the list fragment
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            RatesListFragment fragment = new RatesListFragment();
            fragment.setRatesScreen(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.rates_container, fragment).commit();
        }
    }

    @Override
    public void show(RatesScreenListener screen, CountriesRateResponseItem rateResponseItem) {
        if (screen == RatesScreenListener.COUNTRY_INFO) {
            CountryRateInfoFragment fragment = new CountryRateInfoFragment();
            fragment.setRatesScreen(this);
            fragment.setCountry(rateResponseItem);
            // addToBackStack lets Back or Up return to the list fragment. That pop is what fires
            // the back-stack listener set in onCreate.
            getSupportFragmentManager().beginTransaction().replace(R.id.rates_container, fragment)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void setCanGoBack(boolean canGoBack) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
        }
    }

    @Override
    public ListView getCountryListView() {
        return countryListView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back and pops the country screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

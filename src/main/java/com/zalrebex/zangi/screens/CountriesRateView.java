/*
 * Contract for a rates screen view: show one country's rate with a screen listener, toggle whether
 * back navigation is allowed, and expose the country list.
 */
package com.zalrebex.zangi.screens;

import android.widget.ListView;

import com.zalrebex.zangi.core.model.http.CountriesRateResponseItem;

public interface CountriesRateView {
    void show(RatesFragmentActivity.RatesScreenListener ratesScreenListener, CountriesRateResponseItem rateResponseItem);

    void setCanGoBack(boolean canGoBack);

    ListView getCountryListView();

}

/*
 * Builds the country picker's layout in code: a search box above a list of countries. Each edit to
 * the box reloads the list from the common storage service. A tap on a row stores that country's
 * iso in the preferences and closes the activity with RESULT_OK.
 */
package com.zalrebex.zangi.screens.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.CountryItemListAdapter;
import com.zalrebex.zangi.core.services.impl.ContactServiceImpl;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.List;

/**
 * Picks a country from the country table (CountryItemListAdapter), searched by name or code as it is typed. The pick
 * is saved as ACTIVE_COUNTRY_ISO and the screen ends with RESULT_OK; the callers read the country back by that iso.
 */
public class CountryPickerFragment extends BaseScreenFragment {
    /**
     * Made in onCreateView and then reused by the text watcher and the click listener, so both
     * work on the list's live adapter.
     */
    private CountryItemListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.choose_country);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        EditText search = new EditText(getActivity());
        search.setId(R.id.search);
        search.setHint(R.string.search);
        search.setSingleLine(true);
        root.addView(search);
        ListView list = new ListView(getActivity());
        // The list starts unfiltered: the empty string makes countries() return the whole table.
        adapter = new CountryItemListAdapter(getActivity(), countries(""), list);
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes a query of spaces alone count as empty, so the full list comes
                // back rather than a search for blanks.
                adapter.setItems(countries(s.toString().trim()));
                // setItems alone does not redraw the list; the ListView only refreshes after this
                // notification.
                adapter.notifyDataSetChanged();
            }
        });
        // position indexes the adapter's current, filtered items, so the row tapped after a search
        // maps to the right country.
        list.setOnItemClickListener((parent, view, position, id) -> pick(adapter.getItem(position)));
        return root;
    }

    /**
     * An empty text returns the whole table; any other text goes to the service's group query as
     * typed, for example "ar" rather than "".
     */
    private static List<Country> countries(String text) {
        ContactServiceImpl table = ZangiApplication.getInstance().getZangiCommonStorageService();
        return text.isEmpty() ? table.getAllConversations() : table.getConversationsByGroup(text);
    }

    private void pick(Country country) {
        // The pick goes to the preferences, not the result Intent, so callers must read
        // ACTIVE_COUNTRY_ISO once this screen returns.
        getPreferences().putStringAndCommit("ACTIVE_COUNTRY_ISO", country.getIso(), true);
        // The result Intent is empty; RESULT_OK only tells the caller that a pick was stored.
        getActivity().setResult(Activity.RESULT_OK, new android.content.Intent());
        getActivity().finish();
    }
}

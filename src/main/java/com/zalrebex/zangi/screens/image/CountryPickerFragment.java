package com.zalrebex.zangi.screens.image;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.country.Country;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks a country from the country table, filtered by what is typed. The pick is saved as ACTIVE_COUNTRY_ISO
 * and the screen ends with RESULT_OK; the callers read the country back by that iso.
 */
public class CountryPickerFragment extends BaseScreenFragment {
    private final List<Country> all = new ArrayList<>();
    private final List<Country> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.choose_country);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        EditText search = new EditText(getActivity());
        search.setSingleLine(true);
        root.addView(search);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        List<Country> countries = ZangiApplication.getInstance().getZangiCommonStorageService().getAllConversations();
        if (countries != null) {
            all.addAll(countries);
        }
        filter("");
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> pick(shown.get(position)));
        return root;
    }

    private void filter(String text) {
        String query = text.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        adapter.clear();
        for (Country country : all) {
            String name = country.getName() == null ? "" : country.getName();
            if (query.isEmpty() || name.toLowerCase(Locale.ROOT).contains(query) || String.valueOf(country.getPhoneCode()).startsWith(query)) {
                shown.add(country);
                adapter.add(name + " (+" + country.getPhoneCode() + ")");
            }
        }
    }

    private void pick(Country country) {
        getPreferences().putStringAndCommit("ACTIVE_COUNTRY_ISO", country.getIso(), true);
        getActivity().setResult(Activity.RESULT_OK, new android.content.Intent());
        getActivity().finish();
    }
}

/*
 * Builds a list of language choices from a fixed code table and checks the row whose code is
 * stored in the preferences. When a row is tapped, it saves the chosen code, sets a flag that the
 * language changed, applies any code other than "default" to the process locale and the resources,
 * then closes the activity. LanguageAdapter reports the tapped row position through
 * onLanguageSelected, and that position indexes CODES directly, so the rows and the array must
 * keep the same order.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.adapter.LanguageAdapter;
import com.zalrebex.zangi.items.ContactInfo;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Picks the app's language: saved as the language code the sticker and server requests send, and applied to the resources. */
public class ChooseLanguageFragment extends BaseScreenFragment implements LanguageAdapter.LanguageSelectListener {
    /**
     * Index 0, "default", follows the device locale. Adding or reordering codes changes which row
     * maps to which code.
     */
    private static final String[] CODES = {"default", "en", "ru", "es", "fr", "de", "it", "pt", "tr", "ar", "hy", "zh"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.choose_language);
        // Falls back to "default" when nothing is stored, so the first row is checked on first
        // run.
        String current = getPreferences().getString(Constants.languageCodeAction, "default");
        List<ContactInfo> languages = new ArrayList<>();
        for (int i = 0; i < CODES.length; i++) {
            // Row 0 shows the device language in the device's language. Every other row shows the
            // language's name in that language, for example "de" gives "Deutsch".
            Locale locale = i == 0 ? Locale.getDefault() : new Locale(CODES[i]);
            String name = i == 0 ? locale.getDisplayLanguage() : displayName(CODES[i]);
            // The second value is the language name in the current default locale. At most one row
            // is checked, and none is when the stored code is not in CODES.
            languages.add(new ContactInfo(name, locale.getDisplayLanguage(), CODES[i].equals(current)));
        }
        RecyclerView list = new RecyclerView(getActivity());
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new LanguageAdapter(this, languages));
        return list;
    }

    @Override
    public void onLanguageSelected(int position) {
        choose(CODES[position]);
    }

    private static String displayName(String code) {
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        // An empty display name falls back to the raw code. Otherwise only the first letter is
        // capitalised, so "español" becomes "Español".
        return name.isEmpty() ? code : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void choose(String code) {
        getPreferences().putStringAndCommit(Constants.languageCodeAction, code, true);
        getPreferences().putBooleanAndCommit(Constants.isLanguageChangeAction, true, true);
        // Choosing "default" stores the code and the flag but leaves the running locale and
        // resources as they are.
        if (!"default".equals(code)) {
            Locale locale = new Locale(code, Locale.getDefault().getCountry()); // the country stays: numbers are read with it
            Locale.setDefault(locale);
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        getActivity().finish();
    }
}

package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.Locale;

/** Picks the app's language: saved as the language code the sticker and server requests send, and applied to the resources. */
public class ChooseLanguageFragment extends BaseScreenFragment {
    private static final String[] CODES = {"default", "en", "ru", "es", "fr", "de", "it", "pt", "tr", "ar", "hy", "zh"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.choose_language);
        String[] names = new String[CODES.length];
        for (int i = 0; i < CODES.length; i++) {
            names[i] = i == 0 ? Locale.getDefault().getDisplayLanguage() : displayName(CODES[i]);
        }
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, names));
        String current = getPreferences().getString(Constants.languageCodeAction, "default");
        for (int i = 0; i < CODES.length; i++) {
            if (CODES[i].equals(current)) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener((parent, view, position, id) -> choose(CODES[position]));
        return list;
    }

    private static String displayName(String code) {
        Locale locale = new Locale(code);
        String name = locale.getDisplayLanguage(locale);
        return name.isEmpty() ? code : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private void choose(String code) {
        getPreferences().putStringAndCommit(Constants.languageCodeAction, code, true);
        getPreferences().putBooleanAndCommit(Constants.isLanguageChangeAction, true, true);
        if (!"default".equals(code)) {
            Locale locale = new Locale(code);
            Locale.setDefault(locale);
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
        getActivity().finish();
    }
}

/*
 * Builds one map per process, from each ISO country's English display name in lowercase to its
 * two-letter code. Every lookup method trims and lowercases the given name and then reads that
 * map, so a null name or an unknown name gives null.
 */
package com.zalrebex.zangi.core.model.country;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Finds a country's ISO code ("AM") from its English name, as the rates answers name countries. */
public class CountryCodeResolver {
    private static CountryCodeResolver instance;
    private final Map<String, String> codesByName = new HashMap<>();

    /**
     * Synchronized, so two threads making the first call cannot each build a resolver.
     */
    public static synchronized CountryCodeResolver getInstance() {
        if (instance == null) {
            instance = new CountryCodeResolver();
        }
        return instance;
    }

    private CountryCodeResolver() {
        for (String iso : Locale.getISOCountries()) {
            // The key is the English name of a locale with an empty language and the ISO code as
            // its region, lowercased, for example "armenia" for "AM".
            codesByName.put(new Locale("", iso).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ROOT), iso);
        }
    }

    public String getCodeByName(String name) {
        return name == null ? null : codesByName.get(name.trim().toLowerCase(Locale.ROOT));
    }

    public String getCountryCode(String name) {
        return getCodeByName(name);
    }

    public String resolveCountry(String name) {
        return getCodeByName(name);
    }
}

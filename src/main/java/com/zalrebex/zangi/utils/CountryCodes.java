/*
 * Lazily turns a bundled XML asset into country entries, each with an ISO code, a calling code and
 * a name, and answers lookups from that cache. The first getCountries call runs parseCountries.
 * That method calls loadCountriesXml to open the asset, then reads every dict element into a map
 * keyed by ISO code, which is kept in countryCache for later calls. getCountryCallingCode does not
 * use the asset: it converts a number to E.164 and asks libphonenumber for its country calling
 * code.
 */
package com.zalrebex.zangi.utils;

import android.content.res.AssetManager;

import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Contains all countries with name, country code and dialing code in a list sorted by country name.
 * <p/>
 * Also knows the country based on dailing code.
 */

public class CountryCodes {

    private final static String LOG_TAG = "k";

    /**
     * Created when the class loads; the private constructor keeps it the only instance, so every
     * field below is shared by all callers.
     */
    private static CountryCodes instance = new CountryCodes();

    /**
     * Maps country name to ISO code and is filled as a side effect of parseCountries. A repeated
     * name overwrites the earlier ISO code.
     */
    private Map<String, String> countryToIso = new TreeMap<>();
    /**
     * Wraps the asset stream opened by loadCountriesXml. The parser consumes the stream, so each
     * source serves one parse.
     */
    private InputSource inputSource;

    private CountryCodes() {
    }

    /**
     * Opens the asset as UTF-8 only while countryCache is still null. parseCountries calls this
     * before its result is assigned to the cache, so the first parse always gets a fresh source.
     * Exceptions from opening the asset propagate, and parseCountries catches them.
     */
    public void loadCountriesXml(AssetManager assetManager) throws Exception {

        if (countryCache == null) {
            InputStream is = assetManager.open("country_names_ISO_codes.xml");
            InputStreamReader inputStreamReader = new InputStreamReader(is, "UTF-8");

            inputSource = new InputSource(inputStreamReader);
        }
    }

    /**
     * Scans the name-sorted list, so when several countries share a calling code, the one whose
     * name sorts first is returned. Returns "" when nothing matches, including when code is null.
     */
    public String getCountryNameByPhoneCode(String code) {
        List<CountryEntry> countryEntries = getInstance().getCountries();
        for (CountryEntry entry : countryEntries) {
            if (entry.phoneCode.equals(code)) {
                return entry.countryName;
            }
        }
        return "";
    }

    public static CountryCodes getInstance() {
        return instance;
    }

    private Map<String, CountryEntry> countryCache = null;
    /**
     * Parses once and caches the result. The cache is assigned even when parsing stopped early, so
     * a failed parse leaves a partial or empty map that is never retried. Each call copies the
     * entries into a TreeSet ordered by case-insensitive name, which merges names that differ only
     * in case. It then returns a new list, although the entry objects themselves are shared.
     */
    public List<CountryEntry> getCountries() {

        if (countryCache == null) {
            countryCache = parseCountries();
        }
        SortedSet<CountryEntry> countries = new TreeSet<>();
        countries.addAll(countryCache.values());
        return new ArrayList<>(countries);
    }

    /**
     * Returns the value of the first child node of the first tagName descendant. A missing tag
     * makes item(0) null, and an empty element has no child node. Either case throws a
     * NullPointerException, which ends the loop through the catch in parseCountries.
     */
    private String getXmlValue(String tagName, Element element) {
        NodeList nlList = element.getElementsByTagName(tagName).item(0).getChildNodes();
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * Every dict element yields one entry stored under its iso value, so a repeated iso keeps the
     * last entry read. Any exception is logged, and the entries collected so far are returned.
     */
    private Map<String, CountryEntry> parseCountries() {
        Map<String, CountryEntry> result = new TreeMap<>();
        try {

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Opens the asset right before the parse so that inputSource holds an unread stream.
            loadCountriesXml(ZangiMainApplication.getContext().getAssets());
            Document doc = dBuilder.parse(inputSource);

            // normalize merges adjacent text nodes, so the first child that getXmlValue reads
            // holds the whole text value.
            doc.getDocumentElement().normalize();

            NodeList nList = doc.getElementsByTagName("dict");

            for (int k = 0; k < nList.getLength(); k++) {
                Node nNode = nList.item(k);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element eElement = (Element) nNode;

                    String name = getXmlValue("country", eElement);
                    String iso = getXmlValue("iso", eElement);
                    String code = getXmlValue("code", eElement);
                    CountryEntry countryEntry = new CountryEntry(iso, code, name);
                    result.put(iso, countryEntry);
                    countryToIso.put(name, iso);
                }
            }

        } catch (Exception e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Converts the number to E.164 using the zip code from PhoneNumbers, then parses it with an
     * empty default region. libphonenumber accepts that only for numbers carrying a leading '+';
     * for example, a result starting "+44" yields "44". When parsing fails, countryCode stays -1
     * and "-1" is returned instead of null.
     */
    public String getCountryCallingCode(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String phoneNumberE164 = PhoneNumbers.toE164Number(number, PhoneNumbers.getZipCode(), false);
        int countryCode = -1;
        try {
            countryCode = phoneUtil.parse(phoneNumberE164, "").getCountryCode();
        } catch (NumberParseException e1) {
        }
        return String.valueOf(countryCode);
    }

    /**
     * Natural order is by country name ignoring case, and getCountries relies on it for sorting
     * and de-duplication. compareTo casts its argument, so comparing with any other type throws
     * ClassCastException.
     */
    public static class CountryEntry implements Serializable, Comparable {
        public String isoCode;
        public String phoneCode;
        public String countryName;

        public CountryEntry(String isoCode, String phoneCode, String countryName) {
            this.countryName = countryName;
            this.isoCode = isoCode;
            this.phoneCode = phoneCode;
        }

        @Override
        public int compareTo(Object another) {
            return compareCountryNames((CountryEntry) another);
        }

        public int compareCountryNames(CountryEntry another) {
            return countryName.compareToIgnoreCase(another.countryName);
        }
    }

}

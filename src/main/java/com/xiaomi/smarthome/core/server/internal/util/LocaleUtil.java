/*
 * Converts locales to string codes and looks up localized text stored under such codes. Each
 * lookup walks a fixed fallback order: from the most specific key (language plus country), through
 * language-only and ISO 639-2 codes, to the country code alone and finally "en". getLanguageName
 * works on any container through Callback, and its overloads supply key readers for JSONObject and
 * Map. getZh supplies the first two steps of that order, once with mixed-case keys and once
 * lower-cased. getI18nString walks a similar chain directly on a JSONObject, and the remaining
 * methods are stateless comparisons and code formatting.
 */
package com.xiaomi.smarthome.core.server.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class LocaleUtil {
    private static final String TAG = "LocaleUtil";

    /**
     * Reads the text stored under key in item (a JSON object, a map ...); null when absent.
     */
    public interface Callback<T, E> {
        T getItem(E item, String key);
    }

    /**
     * Matched in getZh, where Hong Kong text falls back to the zh_CN entry when no zh_HK entry
     * exists.
     */
    public static final Locale LOCALE_HK = new Locale("zh", "HK");
    public static final Locale LOCALE_KO = new Locale("ko", "KR");
    public static final Locale LOCALE_ES = new Locale("es", "ES");
    public static final Locale LOCALE_RU = new Locale("ru", "RU");
    public static final Locale LOCALE_POLAND = new Locale("pl", "PL");
    public static final Locale LOCALE_VIETNAM = new Locale("vi", "VN");
    public static final Locale LOCALE_THAILAND = new Locale("th", "TH");
    public static final Locale LOCALE_AR = new Locale("ar", "AE");
    public static final Locale LOCALE_INDONESIA = new Locale("in", "ID");
    public static final Locale LOCALE_EN_GB = new Locale("en", "GB");
    public static final Locale LOCALE_BRAZIL = new Locale("pt", "BR");
    public static final Locale LOCALE_TURKEY = new Locale("tr", "TR");
    public static final Locale LOCALE_NETHERLANDS = new Locale("nl", "NL");
    /**
     * Uses the legacy code "iw". getString turns it into "he", and getStringShit does the same
     * when the country is IL.
     */
    public static final Locale LOCALE_IW = new Locale("iw", "IL");
    public static final Locale LOCALE_EL = new Locale("el", "GR");
    public static final Locale LOCALE_CS = new Locale("cs", "CZ");
    public static final Locale LOCALE_UK = new Locale("uk", "UA");
    public static final Locale LOCALE_HU = new Locale("hu", "HU");
    public static final Locale LOCALE_RO = new Locale("ro", "RO");
    public static final Locale LOCALE_SV = new Locale("sv", "SE");
    public static final Locale LOCALE_ES_US = new Locale("es", "US");
    public static final Locale LOCALE_PT_PT = new Locale("pt", "PT");
    public static final Locale LOCALE_SK = new Locale("sk", "SK");

    public static final Locale LOCALE_NB = new Locale("nb", "NO");
    public static final Locale LOCALE_FI = new Locale("fi", "FI");

    public static final String PRE_KEY_DEFAULT_LANGUAGE = "default_language";
    public static final String PRE_KEY_DEFAULT_COUNTRY = "default_country";

    /**
     * Compares only language and country, ignoring case, so script and variant differences are
     * ignored. Identical references, including two nulls, are equal, while exactly one null is
     * not.
     */
    public static boolean localeEqual(Locale locale1, Locale locale2) {
        if (locale1 == locale2) {
            return true;
        }
        if (locale1 == null || locale2 == null) {
            return false;
        }

        return locale1.getLanguage().equalsIgnoreCase(locale2.getLanguage())
                && locale1.getCountry().equalsIgnoreCase(locale2.getCountry());
    }

    public static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // The first entry of the configuration's locale list is the preferred one. The default
        // locale covers the case where that list yields no entry.
        Locale locale = config.getLocales().get(0);
        if(locale == null){
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Same result as getString; for example, Locale("in", "ID") gives "id_ID".
     */
    public static String getNewCodeLocaleString(Locale locale){
        return getString(locale);
    }

    /**
     * Languages on the list below come back as their bare lower-case code, and Hebrew in Israel
     * and Indonesian in Indonesia are rewritten from their legacy codes. Every other locale
     * becomes the lower-case language plus "_" plus the country in its original case, so pt/BR
     * gives "pt_BR" and zh/CN gives "zh_CN".
     */
    public static String getStringShit(Locale locale) {
        String lang;
        if (locale.getLanguage() == null) {
            lang = "";
        } else {
            lang = locale.getLanguage().toLowerCase();
        }
        String country = (locale.getCountry() != null) ? locale.getCountry().toLowerCase() : "";

        if (TextUtils.equals("en", lang)
                || TextUtils.equals("ko", lang)
                || TextUtils.equals("ru", lang)
                || TextUtils.equals("es", lang)
                || TextUtils.equals("it", lang)
                || TextUtils.equals("fr", lang)
                || TextUtils.equals("id", lang)
                //添加德语支持
                || TextUtils.equals("de", lang)
                //添加波兰语支持
                || TextUtils.equals("pl", lang)
                //增加越南语支持
                || TextUtils.equals("vi", lang)
                //增加日语支持
                || TextUtils.equals("ja", lang)
                //增加泰语支持
                || TextUtils.equals("th", lang)
                //增加阿拉伯支持
                || TextUtils.equals("ar", lang)

                || TextUtils.equals("he", lang)) {
            // do nothing.
        } else if (TextUtils.equals("iw", lang)
                && TextUtils.equals("il", country)) {
            lang = "he";
        } else if (TextUtils.equals("in", lang) && TextUtils.equals("id", country)
        ) {
            lang = "id";
        } else {
            // The country keeps its original case here, unlike the lower-cased copy used in the
            // tests above. A locale without a country yields a string such as "zh_".
            lang = lang + "_" + locale.getCountry();
        }
        return lang;
    }

    /**
     * Maps the legacy Java language codes iw, ji and in to he, yi and id, and appends "_" and the
     * country only when one is set. Locale("iw","IL") gives "he_IL", a bare Locale("ji") gives
     * "yi", and null gives an empty string.
     */
    public static String getString(Locale locale){
        if (locale == null)
            return "";
        String language = locale.getLanguage();
        if (TextUtils.equals("iw", language)) {
            language = "he";
        }
        else if(TextUtils.equals("ji", language)){
            language = "yi";
        }
        else if(TextUtils.equals("in", language)){
            language = "id";
        }

        String country = locale.getCountry();

        if (TextUtils.isEmpty(country)){
        	return language;
        }else {
        	return language +"_"+country;
        }
    }

    /**
     * Tries, in order, language_COUNTRY, language_country, language, the ISO 639-2 code, the
     * country alone and "en". Because optString returns an empty string for absent keys, a present
     * but empty value also falls through to the next key. For zh/TW the keys are "zh_TW", "zh_tw",
     * "zh", "zho", "TW" and "en", and the result is empty if none match.
     */
    public static String getI18nString(JSONObject pJson, Locale pLocale) {
        String language = pLocale.getLanguage();
        String country = pLocale.getCountry();

        String strValue = pJson.optString(language + "_" + country.toUpperCase(Locale.ENGLISH));

        if (TextUtils.isEmpty(strValue)) {
            strValue = pJson.optString(language + "_" + country.toLowerCase(Locale.ENGLISH));
            if (TextUtils.isEmpty(strValue)) {
                strValue = pJson.optString(language);

                if (TextUtils.isEmpty(strValue)) {
                	strValue = pJson.optString(pLocale.getISO3Language());
                	
                	if (TextUtils.isEmpty(strValue)) {
                		
                		strValue = pJson.optString(country);
                		
                		if (TextUtils.isEmpty(strValue)) {
                			strValue = pJson.optString("en");
                		}
                	}
                }
            }
        }

        return strValue;
    }

    public static boolean isChineseLocale(Context context) {
        // Reads the JVM default locale rather than the given context. It accepts only "zh_CN" or a
        // bare "zh", ignoring case, so zh_TW returns false.
        return Locale.CHINA.toString().equalsIgnoreCase(Locale.getDefault().toString())
                || Locale.CHINESE.toString().equalsIgnoreCase(Locale.getDefault().toString());
    }

    public static String getLanguageName(Locale locale, JSONObject jsonObject) {
        return getLanguageName(locale, jsonObject, (item, language) -> {
            // optString with a null fallback returns null when the key is absent, so each variant
            // is tried in turn: the exact key, then lower case, then upper case.
            Object result = item.optString(language, null);
            if (result == null && language != null)
                result = item.optString(language.toLowerCase(), null);
            if (result == null && language != null)
                result = item.optString(language.toUpperCase(), null);
            return (String) result;
        });
    }

    public static <E> E getLanguageName(Locale locale, Map<String,E> jsonObject) {
        // Map.get serves as the key reader, so keys must match exactly, and a key mapped to null
        // counts as absent.
        return getLanguageName(locale, jsonObject, Map::get);
    }

    /**
     * The first two steps come from getZh, followed by the bare language, the ISO 639-2 code and
     * its two-letter prefix, the lower-cased country and finally "en". A null item returns null
     * without calling the callback. Any exception, such as one from getISO3Language when no
     * three-letter code exists, is logged instead of thrown, and the method returns what result
     * held at that point.
     */
    public static <T,E> T getLanguageName(Locale locale, E item, Callback<T,E> callback) {
        if (item == null)
            return null;
        T result = null;
        try {
            result = getZh(item, callback, locale, false);
            if (result == null) {
                result = getZh(item, callback, locale, true);
                if (result == null) {
                    // 先查找iso2Language
                    String iso2Language = locale.getLanguage();
                    Log.i(TAG, "CardItem.getLanguageName loading getLanguage:" + iso2Language);
                    result = callback.getItem(item, iso2Language);
                    // 如果获取不到，那么再尝试查找iso3Language
                    if (result == null) {
                        String iso3Language = locale.getISO3Language();
                        // Skipped when the three-letter code equals the two-letter one, since that
                        // would repeat the lookup just made.
                        if (iso3Language != null && !iso3Language.equals(iso2Language)) {
                            Log.i(TAG, "CardItem.getLanguageName loading iso3Language:" + iso3Language);
                            result = callback.getItem(item, iso3Language);
                            // iso3 缩减为iso2查找
                            if (result == null && iso3Language.length() > 2) {
                                iso2Language = iso3Language.substring(0, 2);
                                Log.i(TAG, "CardItem.getLanguageName loading iso2Language:" + iso2Language);
                                result = callback.getItem(item, iso2Language);
                            }
                        }
                        // 如果2种iso语言都获取不到，那么尝试获取当前国家的文本
                        if (result == null) {
                            String country = locale.getCountry();
                            // Country keys are matched in lower case here, so a locale of fr/CA
                            // looks up "ca".
                            country = country.toLowerCase(Locale.ENGLISH);
                            Log.i(TAG, "CardItem.getLanguageName loading country:" + country);
                            result = callback.getItem(item, country);
                            // 如果country也获取不到，那么直接取默认返回英文
                            if (result == null) {
                                result = callback.getItem(item, "en");
                                Log.i(TAG, "CardItem.getLanguageName not match return default en:" + result);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "CardItem.getLanguageName error:" + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Mainland, Taiwan and Hong Kong Chinese locales get dedicated keys, and the latter two fall
     * back to zh_CN text. Any other locale is looked up as language_COUNTRY. With isZhCn set every
     * key is lower-cased, so getLanguageName's two calls try, for example, "fr_FR" and then
     * "fr_fr". A locale without a country gives a key such as "fr_".
     */
    private static <T,E> T getZh(E item, Callback<T,E> callback, Locale locale, boolean isZhCn) {
        T result;
        if (localeEqual(locale, Locale.CHINA)) {// 中国大陆
            result = callback.getItem(item, isZhCn ? "zh_cn" : "zh_CN");
        } else if (localeEqual(locale, Locale.TRADITIONAL_CHINESE)) {// 中国台湾
            result = callback.getItem(item, isZhCn ? "zh_tw" : "zh_TW");
            if (result == null) {
                result = callback.getItem(item, isZhCn ? "zh_cn" : "zh_CN");
            }
        } else if (localeEqual(locale, LOCALE_HK)) {//中国香港
            result = callback.getItem(item, isZhCn ? "zh_hk" : "zh_HK");
            if (result == null) {
                result = callback.getItem(item, isZhCn ? "zh_cn" : "zh_CN");
            }
        } else {
            String key = locale.getLanguage() + "_" + locale.getCountry();
            result = callback.getItem(item, isZhCn ? key.toLowerCase() : key);
        }
        return result;
    }
}

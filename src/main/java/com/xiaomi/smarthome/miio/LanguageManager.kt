/*
 * Picks the app's UI locale from a saved language and country pair, falling back to the system
 * locale, and notifies UpdateWatcher listeners when the result changes. The pair is kept in the
 * globaldynamicsetting shared preferences. setSaveLocale writes the pair and then calls
 * updateLocaleLiveData. That method reloads the pair, maps it through transformLocale, dispatches
 * only when the mapped locale differs from the cached uiLocale, and makes it the process default.
 * updateLanguage later pushes the cached uiLocale into a Resources configuration and corrects the
 * RTL layout direction.
 */
package com.xiaomi.smarthome.miio

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.text.TextUtils
import android.util.Log
import android.view.View

import com.xiaomi.smarthome.core.server.internal.util.LocaleUtil
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.common.util.SharePrefsManager
import com.xiaomi.smarthome.utils.UpdateWatcher

import java.util.Locale

/**
 * The private constructor runs init, which reads preferences through
 * MiJiaEnvironment.getAppContext, so the app context must be available before the companion
 * instance is first touched.
 */
class LanguageManager private constructor() : UpdateWatcher<Locale>() {
    /**
     * The effective UI locale, never null; only init and updateLocaleLiveData assign it.
     */
    private var uiLocale: Locale

    /**
     * Built once, on first access. The default entry has a null locale and an empty asset path and
     * stands for following the system. The list has 19 entries, or 32 when the block below is
     * added, which matches the ids 0 to 31.
     */
    val supportLanguages: List<LanguageModel> by lazy {
        mutableListOf<LanguageModel>().apply {
            //defaultlanguage
            add(LanguageModel(null, LANGUAGE_DEFAULT, com.xiaomi.smarthome.library.R.string.settings_language_default, ""))

            add(LanguageModel(Locale.CHINA, LANGUAGE_ZH, com.xiaomi.smarthome.library.R.string.settings_language_zh, "zh"))
            add(LanguageModel(Locale.TRADITIONAL_CHINESE, LANGUAGE_ZH_RTW, com.xiaomi.smarthome.library.R.string.settings_language_zh_rtw, "tw"))
            add(LanguageModel(LocaleUtil.LOCALE_HK, LANGUAGE_ZH_HK, com.xiaomi.smarthome.library.R.string.settings_language_zh_hk, "hk"))
            add(LanguageModel(Locale.US, LANGUAGE_US, com.xiaomi.smarthome.library.R.string.settings_language_us, "us"))
            add(LanguageModel(LocaleUtil.LOCALE_ES, LANGUAGE_ES, com.xiaomi.smarthome.library.R.string.settings_language_es, "es"))
            add(LanguageModel(LocaleUtil.LOCALE_RU, LANGUAGE_RU, com.xiaomi.smarthome.library.R.string.settings_language_ru, "ru"))
            add(LanguageModel(LocaleUtil.LOCALE_KO, LANGUAGE_KO, com.xiaomi.smarthome.library.R.string.settings_language_ko, "ko"))
            add(LanguageModel(Locale.ITALY, LANGUAGE_IT, com.xiaomi.smarthome.library.R.string.settings_language_it, "it"))
            add(LanguageModel(Locale.FRANCE, LANGUAGE_FR, com.xiaomi.smarthome.library.R.string.settings_language_fr, "fr"))
            add(LanguageModel(Locale.GERMANY, LANGUAGE_DE, com.xiaomi.smarthome.library.R.string.settings_language_de, "de"))
            add(LanguageModel(LocaleUtil.LOCALE_INDONESIA, LANGUAGE_ID, com.xiaomi.smarthome.library.R.string.settings_language_id, "id"))
            add(LanguageModel(LocaleUtil.LOCALE_POLAND, LANGUAGE_PL, com.xiaomi.smarthome.library.R.string.settings_language_pl, "pl"))
            add(LanguageModel(LocaleUtil.LOCALE_VIETNAM, LANGUAGE_VI, com.xiaomi.smarthome.library.R.string.settings_language_vi, "vi"))
            add(LanguageModel(Locale.JAPAN, LANGUAGE_JA, com.xiaomi.smarthome.library.R.string.settings_language_ja, "ja"))
            add(LanguageModel(LocaleUtil.LOCALE_THAILAND, LANGUAGE_TH, com.xiaomi.smarthome.library.R.string.settings_language_th, "th"))
            add(LanguageModel(LocaleUtil.LOCALE_NETHERLANDS, LANGUAGE_NL, com.xiaomi.smarthome.library.R.string.settings_language_nl, "nl"))
            add(LanguageModel(LocaleUtil.LOCALE_BRAZIL, LANGUAGE_PT, com.xiaomi.smarthome.library.R.string.settings_language_pt, "pt_BR"))
            add(LanguageModel(LocaleUtil.LOCALE_TURKEY, LANGUAGE_TR, com.xiaomi.smarthome.library.R.string.settings_language_tr, "tr"))
            // checkLocaleSupport reads this same list, so these 13 locales, Arabic included, count
            // as supported only in debug or Google Play builds.
            if (MiJiaEnvironment.isDebugBuildType() || MiJiaEnvironment.isGooglePlayChannel()) {
                add(LanguageModel(LocaleUtil.LOCALE_AR, LANGUAGE_AR, com.xiaomi.smarthome.library.R.string.settings_language_ar, "ar"))
                add(LanguageModel(LocaleUtil.LOCALE_IW, LANGUAGE_IW, com.xiaomi.smarthome.library.R.string.settings_language_iw, "iw"))
                add(LanguageModel(LocaleUtil.LOCALE_EL, LANGUAGE_EL, com.xiaomi.smarthome.library.R.string.settings_language_el, "el"))
                add(LanguageModel(LocaleUtil.LOCALE_CS, LANGUAGE_CS, com.xiaomi.smarthome.library.R.string.settings_language_cs, "cs"))
                add(LanguageModel(LocaleUtil.LOCALE_UK, LANGUAGE_UK, com.xiaomi.smarthome.library.R.string.settings_language_uk, "uk"))
                add(LanguageModel(LocaleUtil.LOCALE_HU, LANGUAGE_HU, com.xiaomi.smarthome.library.R.string.settings_language_hu, "hu"))
                add(LanguageModel(LocaleUtil.LOCALE_RO, LANGUAGE_RO, com.xiaomi.smarthome.library.R.string.settings_language_ro, "ro"))
                add(LanguageModel(LocaleUtil.LOCALE_SV, LANGUAGE_SV, com.xiaomi.smarthome.library.R.string.settings_language_sv, "sv"))
                add(LanguageModel(LocaleUtil.LOCALE_ES_US, LANGUAGE_ES_US, com.xiaomi.smarthome.library.R.string.settings_language_es_us, "es_US"))
                add(LanguageModel(LocaleUtil.LOCALE_PT_PT, LANGUAGE_PT_PT, com.xiaomi.smarthome.library.R.string.settings_language_pt_pt, "pt_PT"))
                add(LanguageModel(LocaleUtil.LOCALE_SK, LANGUAGE_SK, com.xiaomi.smarthome.library.R.string.settings_language_sk, "sk"))
                add(LanguageModel(LocaleUtil.LOCALE_NB, LANGUAGE_NB, com.xiaomi.smarthome.library.R.string.settings_language_nb, "nb"))
                add(LanguageModel(LocaleUtil.LOCALE_FI, LANGUAGE_FI, com.xiaomi.smarthome.library.R.string.settings_language_fi, "fi"))

            }
        }.toList()
    }

    /**
     * A new set of 50 locales is built on every call. Lookup uses Locale equality, so only exact
     * matches count: de_AT matches, while plain de does not.
     */
    private fun getEuropeUnLocales(): Set<Locale> {
        return HashSet<Locale>().apply {
            add(Locale("ca", "AD"))
            add(Locale("ca", "FR"))
            add(Locale("ca", "ES"))
            add(Locale("ca", "IT"))
            add(Locale("sq", "AL"))
            add(Locale("sq", "MK"))
            add(Locale("de", "AT"))
            add(Locale("hr", "BA"))
            add(Locale("sr", "BA"))
            add(Locale("nl", "BE"))
            add(Locale("fr", "BE"))
            add(Locale("de", "BE"))
            add(Locale("en", "BE"))
            add(Locale("bg", "BG"))
            add(Locale("be", "BY"))
            add(Locale("de", "CH"))
            add(Locale("fr", "CH"))
            add(Locale("it", "CH"))
            add(Locale("da", "DK"))
            add(Locale("et", "EE"))
            add(Locale("fo", "FO"))
            add(Locale("fr", "GF"))
            add(Locale("da", "GL"))
            add(Locale("kl", "GL"))
            add(Locale("hr", "HR"))
            add(Locale("ga", "IE"))
            add(Locale("en", "IE"))
            add(Locale("en", "IM"))
            add(Locale("is", "IS"))
            add(Locale("en", "JE"))
            add(Locale("de", "LI"))
            add(Locale("lt", "LT"))
            add(Locale("fr", "LU"))
            add(Locale("de", "LU"))
            add(Locale("lv", "LV"))
            add(Locale("fr", "MC"))
            add(Locale("ru", "MD"))
            add(Locale("sr", "ME"))
            add(Locale("mk", "MK"))
            add(Locale("mt", "MT"))
            add(Locale("no", "NO"))
            add(Locale("nn", "NO"))
            add(Locale("sr", "RS"))
            add(Locale("sl", "SI"))
            add(Locale("it", "SM"))
            add(Locale("it", "VA"))
            add(Locale("en", "GG"))
            add(Locale("en", "GB"))
            add(Locale("gl", "ES"))
            add(Locale("eu", "ES"))
        }
    }

    /**
     * Yields null unless both the language and the country are non-empty. So the empty strings
     * stored for a null locale, or a locale saved without a country, both read back as no choice,
     * and the system locale is used.
     */
    fun getSaveLocale(context: Context): Locale? {
        // Mode 0 is Context.MODE_PRIVATE. setSaveLocale must use the same file name and the same
        // keys.
        val pref = context.getSharedPreferences(
                "com.xiaomi.smarthome.globaldynamicsetting",
                0
        )
        val language = SharePrefsManager.getSettingString(pref, LOCALE_LANGUAGE, "")
        val country = SharePrefsManager.getSettingString(pref, LOCALE_COUNTRY, "")
        val locale = if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
            Locale(language, country)
        } else {
            null
        }
        Log.i(TAG, "getSaveLocale $locale")
        return locale
    }

    /**
     * Passing null stores two empty strings, which clears the choice. The notify step runs even
     * when nothing changed in effect.
     */
    fun setSaveLocale(context: Context, locale: Locale?) {
        val pref = context.getSharedPreferences(
                "com.xiaomi.smarthome.globaldynamicsetting",
                0
        )
        SharePrefsManager.setSettingString(pref, LOCALE_LANGUAGE, locale?.language ?: "")
        SharePrefsManager.setSettingString(pref, LOCALE_COUNTRY, locale?.country ?: "")

        //notify
        updateLocaleLiveData(context)
    }

    fun updateLocaleLiveData(context: Context) {
        // Read back from preferences rather than taken from the caller, so a locale with an empty
        // country resolves like a cleared choice.
        val locale = getSaveLocale( context)
        val newUiLocale = transformLocale(locale)
        val oldUiLocale = uiLocale
        Log.i(TAG, "setSaveLocale $oldUiLocale $locale $newUiLocale")

        // LocaleUtil.localeEqual decides what counts as a change. For example, saving en_US again
        // while uiLocale is already en_US dispatches nothing.
        if (!LocaleUtil.localeEqual(newUiLocale, oldUiLocale)) {
            uiLocale = newUiLocale
            dispatchUpdate(uiLocale)
        }
        // Runs even without a dispatch, so the process-wide default is brought back in line with
        // uiLocale if something else changed it.
        setLocale()
    }

    /**
     * Skips all work when the configuration already holds uiLocale by Locale equality.
     */
    fun updateLanguage(resources: Resources) {
        val locale = uiLocale
        val configuration = resources.configuration
        if (configuration.locale != locale) {
            // Configuration.setLocale also sets the layout direction from the locale, so the
            // direction adjustment must come after it or it would be overwritten.
            configuration.setLocale(locale)
            adjustConfigLayoutDirection(configuration, locale)
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }
    }

    /**
     * Sets the JVM default and a one-entry LocaleList default together. When the JVM default
     * already equals uiLocale, the LocaleList default is left untouched.
     */
    private fun setLocale() {
        uiLocale.let {
            if (it != Locale.getDefault()) {
                Locale.setDefault(it)
                LocaleList.setDefault(LocaleList(it))
            }
        }
    }

    /**
     * Order of resolution: the saved locale, then the system's first locale, then the legacy
     * Configuration.locale field, then simplified Chinese.
     */
    private fun transformLocale(cache: Locale?): Locale {
        return cache?.let {
            // A saved locale becomes LOCALE_EN_GB only when it is in the European set and
            // localeEqual also matches it to Locale.US. Otherwise it is returned as saved.
            if (getEuropeUnLocales().contains(it) && LocaleUtil.localeEqual(Locale.US, cache)) {
                LocaleUtil.LOCALE_EN_GB
            } else {
                cache
            }
        } ?: let {
            //system
            var systemLocale = Resources.getSystem().configuration.locales.get(0)
                    ?: Resources.getSystem().configuration.locale
            // LocaleList.get yields null for an out-of-range index, so an empty system list falls
            // through to the legacy field and then to this default.
            if (systemLocale == null) {
                systemLocale = Locale.SIMPLIFIED_CHINESE
            }

            // A system locale is mapped without checking supportLanguages. For example, system
            // de_AT becomes LOCALE_EN_GB, while de_DE is not in the set and passes through
            // unchanged.
            if (getEuropeUnLocales().contains(systemLocale)) {
                LocaleUtil.LOCALE_EN_GB
            } else {
                systemLocale
            }
        }
    }

    /**
     * Only the language code "ar" passes. This is the first gate in adjustConfigLayoutDirection.
     */
    private fun checkIsRTLLanguageInMihome(locale: Locale): Boolean {
        val language = locale.language
        return TextUtils.equals("ar", language)
    }

    /**
     * In adjustConfigLayoutDirection this runs only after the language has been found to be "ar",
     * which this list contains, so the locale's own direction is then applied.
     */
    private fun checkIsRTLLanguage(locale: Locale): Boolean {
        val language = locale.language
        return TextUtils.equals("ar", language)
                || TextUtils.equals("az", language)
                || TextUtils.equals("dv", language)
                || TextUtils.equals("iw", language)
                || TextUtils.equals("ku", language)
                || TextUtils.equals("fa", language)
                || TextUtils.equals("ur", language)
    }

    /**
     * True if localeEqual matches any entry. The answer depends on the build, because of the
     * optional entries in supportLanguages.
     */
    private fun checkLocaleSupport(locale: Locale): Boolean {
        return supportLanguages.any { item ->
            LocaleUtil.localeEqual(
                    locale,
                    item.locale
            )
        }
    }

    private fun adjustConfigLayoutDirection(config: Configuration, locale: Locale) {
        // Acts only on an unsupported locale that setLocale made right-to-left. A supported locale
        // keeps the direction setLocale chose.
        if (config.layoutDirection == View.LAYOUT_DIRECTION_RTL && !checkLocaleSupport(locale)) {

            // For example, an unsupported fa locale is not Arabic, so it is forced left-to-right
            // through Locale.ENGLISH. An Arabic locale rejected by checkLocaleSupport keeps
            // right-to-left.
            if (!checkIsRTLLanguageInMihome(locale)) {
                //unsupport of RTL
                config.setLayoutDirection(Locale.ENGLISH)
            } else {
                if (checkIsRTLLanguage(locale)) {
                    config.setLayoutDirection(locale)
                }
            }
        }
    }

    companion object {
        /**
         * Preference keys shared by getSaveLocale and setSaveLocale; renaming them makes stored
         * choices unreadable.
         */
        private const val LOCALE_LANGUAGE = "locale_language"
        private const val LOCALE_COUNTRY = "locale_country"
        private const val TAG = "LanguageUtil"

        /**
         * Values for LanguageModel.languageSettingId, each distinct. The list order differs from
         * the numeric order: ZH_HK is 4 but appears before US, which is 3.
         */
        const val LANGUAGE_DEFAULT = 0
        const val LANGUAGE_ZH = 1
        const val LANGUAGE_ZH_RTW = 2
        const val LANGUAGE_US = 3
        const val LANGUAGE_ZH_HK = 4
        const val LANGUAGE_KO = 5
        const val LANGUAGE_ES = 6
        const val LANGUAGE_RU = 7
        const val LANGUAGE_FR = 8
        const val LANGUAGE_IT = 9
        const val LANGUAGE_DE = 10
        const val LANGUAGE_ID = 11
        const val LANGUAGE_PL = 12
        const val LANGUAGE_VI = 13
        const val LANGUAGE_JA = 14
        const val LANGUAGE_TH = 15
        const val LANGUAGE_NL = 16
        const val LANGUAGE_PT = 17
        const val LANGUAGE_TR = 18
        const val LANGUAGE_AR = 19
        const val LANGUAGE_IW = 20
        const val LANGUAGE_EL = 21
        const val LANGUAGE_CS = 22
        const val LANGUAGE_UK = 23
        const val LANGUAGE_HU = 24
        const val LANGUAGE_RO = 25
        const val LANGUAGE_SV = 26
        const val LANGUAGE_ES_US = 27
        const val LANGUAGE_PT_PT = 28
        const val LANGUAGE_SK = 29
        const val LANGUAGE_NB = 30
        const val LANGUAGE_FI = 31


        /**
         * Created eagerly when the companion is initialised, so the saved locale is read at that
         * moment.
         */
        @JvmStatic
        val instance: LanguageManager = LanguageManager()
    }

    /**
     * uiLocale is set here before any watcher can register, so no dispatch happens. Only the
     * process default is applied.
     */
    init {
        val appContext = MiJiaEnvironment.getAppContext()
        uiLocale = transformLocale(getSaveLocale(appContext))
        setLocale()
    }
}

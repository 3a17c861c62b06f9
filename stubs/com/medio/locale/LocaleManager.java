// Stand-in for the maker's locale library (not served): keeps the chosen language in the
// "ARpreferences" preferences and applies it to contexts, the default locale and layout direction.
package com.medio.locale;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private static final String PREFS = "ARpreferences";
    private static final String KEY = "language";
    private static final List RTL = Arrays.asList("ar", "fa", "he", "iw", "ur", "ps", "yi", "dv", "sd", "ug", "ckb");

    private static Locale systemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** The stored language, else the system's. */
    public static String getLanguage(Context context) {
        String language = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        return language != null ? language : systemLocale().getLanguage();
    }

    public static String getCountry(Context context) {
        return systemLocale().getCountry();
    }

    public static Locale getLocale(Context context) {
        return Locale.forLanguageTag(getLanguage(context));
    }

    /** Stores the choice and applies it. */
    public static Context setNewLocale(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, language).commit();
        return updateConfig(context, language);
    }

    public static Context updateConfig(Context context, String language) {
        return apply(context, context.getResources().getConfiguration(), language);
    }

    /** Puts the chosen language back over a changed configuration. */
    public static Context updateConfig(Context context, Configuration config) {
        return apply(context, config, getLanguage(context));
    }

    private static Context apply(Context context, Configuration base, String language) {
        Locale locale = Locale.forLanguageTag(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration(base);
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        return context.createConfigurationContext(config);
    }

    public static void setLayoutDirection(Activity activity, String language) {
        activity.getWindow().getDecorView().setLayoutDirection(
                isRTL(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    /** Whether the language (a code such as "ar" or "fa-IR") is written right to left. */
    public static boolean isRTL(String language) {
        if (language == null) return false;
        return RTL.contains(language.split("[-_]")[0].toLowerCase(Locale.ROOT));
    }
}

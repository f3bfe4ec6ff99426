package im.getsocial.sdk.core.strings;

import java.util.Locale;

public class Localisation {
    /**
     * The user's language, as an ISO 639 code such as "en".
     */
    public static String getUserLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    private static final LanguageStrings languageStrings = new LanguageStrings();

    /**
     * The texts of the SDK's screens, in English.
     */
    public static LanguageStrings getLanguageStrings() {
        return languageStrings;
    }
}

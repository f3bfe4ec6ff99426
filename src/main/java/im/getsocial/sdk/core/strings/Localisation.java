package im.getsocial.sdk.core.strings;

import java.util.Locale;

public class Localisation {
    /**
     * The user's language, as an ISO 639 code such as "en".
     */
    public static String getUserLanguageCode() {
        return Locale.getDefault().getLanguage();
    }
}

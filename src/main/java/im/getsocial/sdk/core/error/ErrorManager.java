/*
 * Shows a short toast with the localised text for the error: NoInternetConnection has its own
 * text, and any other value, null included, gets the generic one.
 */
package im.getsocial.sdk.core.error;

import android.content.Context;
import android.widget.Toast;

import im.getsocial.sdk.core.strings.Localisation;

/**
 * Tells the user that something went wrong.
 */
public class ErrorManager {
    public enum Error {
        NoInternetConnection,
        GenericErrorOccurred
    }

    public static void error(Context context, Error error) {
        String message = error == Error.NoInternetConnection ? Localisation.getLanguageStrings().NoInternetConnection : Localisation.getLanguageStrings().GenericErrorOccurred;
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

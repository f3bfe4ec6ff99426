/*
 * Gathers device and app facts into a JSON object: OS, OS version, maker, model, the default
 * locale's language, the Android ID, and the app's package and version name. The Android ID comes
 * from the SDK's application context, not from the context passed in.
 */
package im.getsocial.sdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * Facts about the device and the app that requests report.
 */
public class SystemInfo {
    /**
     * The device's identifier, or null before init.
     */
    public static String getIdfa() {
        Context context = GetSocial.getInstance().getApplicationContext();
        // Returns null until GetSocial holds an application context.
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void mergeIntoJSONObject(Context context, JsonObject json) {
        json.addProperty("os", "Android");
        json.addProperty("os_version", Build.VERSION.RELEASE);
        json.addProperty("device_manufacturer", Build.MANUFACTURER);
        json.addProperty("device_model", Build.MODEL);
        json.addProperty("language", Localisation.getUserLanguageCode());
        // A null id is written as JSON null, not skipped.
        json.addProperty("idfa", getIdfa());
        json.addProperty("app_package", context.getPackageName());
        try {
            // An unknown package only logs a warning and leaves "app_version" out; the fields
            // above are already written.
            json.addProperty("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("No package info: " + e);
        }
    }
}

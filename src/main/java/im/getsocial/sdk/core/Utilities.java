/*
 * Static helpers shared by the SDK: hashing text, turning a bitmap into base64, converting between
 * flat string maps and Gson objects, and applying a TextStyle to a TextView.
 */
package im.getsocial.sdk.core;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.TypedValue;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.configuration.TextStyle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Utilities {

    /**
     * The SHA-1 of the UTF-8 text, in lowercase hex.
     */
    public static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Each of the 20 digest bytes becomes two hex digits, so the result is always 40
            // characters; %x prints a negative byte as its unsigned value, e.g. -1 gives "ff".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The compressed bitmap as one line of base64.
     */
    public static String encodeBitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality runs from 0 to 100 and only affects lossy formats such as JPEG.
        bitmap.compress(format, quality, out);
        // NO_WRAP leaves out line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static JsonObject mapToJsonObject(Map<String, String> map) {
        JsonObject json = new JsonObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Values go in as JSON strings, so {"n": 5} read by jsonObjectToMap comes back as
            // {"n": "5"}.
            json.addProperty(entry.getKey(), entry.getValue());
        }
        return json;
    }

    public static Map<String, String> jsonObjectToMap(JsonObject json) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Each value must be a JSON primitive; getAsString throws on a nested object or array.
            map.put(entry.getKey(), entry.getValue().getAsString());
        }
        return map;
    }

    public static void setTextStyle(TextView textView, TextStyle textStyle) {
        // Size is in sp, so it follows the user's font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.getTextSize());
        textView.setTextColor(textStyle.getTextColor());
        textView.setTypeface(textStyle.getTypeface());
    }
}

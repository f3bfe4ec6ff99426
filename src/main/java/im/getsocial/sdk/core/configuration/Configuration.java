package im.getsocial.sdk.core.configuration;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.util.GsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The look of the SDK's screens, read from the UI settings file default.json beside this class. A
 * value is a number of dp, a colour "#AARRGGBB", an image path beside the file, or a text style
 * object {"size", "color", "bold"}.
 */
public class Configuration {
    private final JsonObject settings;
    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    public Configuration(JsonObject settings) {
        this.settings = settings;
    }

    /**
     * The settings that ship with the SDK.
     */
    public static Configuration loadDefault() {
        try (InputStream in = Configuration.class.getResourceAsStream("default.json")) {
            return new Configuration(GsonHelper.getGson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class));
        } catch (IOException e) {
            throw new IllegalStateException("The UI settings file can't be read", e);
        }
    }

    /**
     * The value as text, or null when the key is not set.
     */
    public String get(String key) {
        return GsonHelper.asString(settings.get(key), null);
    }

    /**
     * The value in dp, as pixels of this screen.
     */
    public int getDimension(String key) {
        return Math.round(settings.get(key).getAsFloat() * Resources.getSystem().getDisplayMetrics().density);
    }

    public int getColor(String key) {
        return Color.parseColor(get(key));
    }

    /**
     * A colour, or the image at the path that the key names.
     */
    public Drawable getDrawable(String key) {
        String value = get(key);
        return value.startsWith("#") ? new ColorDrawable(Color.parseColor(value)) : new BitmapDrawable(Resources.getSystem(), getBitmap(key));
    }

    /**
     * The image that the key names, scaled to width x height pixels.
     */
    public Drawable getDrawable(String key, int width, int height) {
        return new BitmapDrawable(Resources.getSystem(), Bitmap.createScaledBitmap(getBitmap(key), width, height, true));
    }

    public synchronized Bitmap getBitmap(String key) {
        String path = get(key);
        Bitmap bitmap = bitmaps.get(path);
        if (bitmap == null) {
            try (InputStream in = Configuration.class.getResourceAsStream(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                throw new IllegalStateException("The image " + path + " can't be read", e);
            }
            bitmaps.put(path, bitmap);
        }
        return bitmap;
    }

    public TextStyle getTextStyle(String key) {
        JsonObject style = settings.getAsJsonObject(key);
        return new TextStyle(style.get("size").getAsFloat(), Color.parseColor(style.get("color").getAsString()), style.has("bold") && style.get("bold").getAsBoolean());
    }
}

package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.util.GsonHelper;

/**
 * Builds one of the SDK's pages and shows it over the app's current activity. A builder can also
 * be set from JSON, as another platform sends it.
 */
public abstract class ViewBuilder {

    private String title;
    private ViewBuilderActionObserver viewBuilderActionObserver;

    public ViewBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ViewBuilderActionObserver getViewBuilderActionObserver() {
        return viewBuilderActionObserver;
    }

    public void setViewBuilderActionObserver(ViewBuilderActionObserver viewBuilderActionObserver) {
        this.viewBuilderActionObserver = viewBuilderActionObserver;
    }

    public String serialize() {
        JsonObject jsonObject = new JsonObject();
        onSerialize(jsonObject);
        return jsonObject.toString();
    }

    public void deserialize(String json) {
        onDeserialize(GsonHelper.parseToJsonObject(json));
    }

    public void onSerialize(JsonObject jsonObject) {
        GsonHelper.putOptProperty(jsonObject, "title", title);
    }

    public void onDeserialize(JsonObject jsonObject) {
        title = GsonHelper.asString(jsonObject.get("title"), null);
    }

    /**
     * Builds the page in the app's current activity and opens it; a builder that hands on no page
     * shows nothing.
     */
    public void show() {
        final Activity activity = GetSocial.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getContentView(activity, new OnContentViewListener() {
                    @Override
                    public void onContentView(ContentView contentView) {
                        if (contentView != null) {
                            GetSocial.getController().addContentView(contentView);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds the page and hands it on, or hands on null when it is not to be shown.
     */
    protected abstract void getContentView(Context context, OnContentViewListener onContentViewListener);

    public interface OnContentViewListener {
        void onContentView(ContentView contentView);
    }

    /**
     * Hears what the user did on a page, as an action name and its data.
     */
    public interface ViewBuilderActionObserver {
        void onAction(String action, String data);
    }
}

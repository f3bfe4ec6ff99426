/*
 * Binds a list of activities to reusable rows, each showing the author, text, an optional image, a
 * likes count and a comments count. Images are fetched once per URL and kept in a map shared by
 * all rows. Every fetch result or like change calls notifyDataSetChanged, so the visible rows
 * rebind and pick up the new state. Each row keeps the activity it last bound, and its like and
 * comment taps act on that activity, so a reused row acts on its new content.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetExternalResource;
import im.getsocial.sdk.core.operations.ToggleLike;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.HashMap;
import java.util.Map;

/**
 * A row per activity: its author, text and image, its likes (a tap likes or unlikes it) and its
 * comments count (a tap opens its comments page).
 */
public class ActivitiesAdapter extends BaseAdapter {

    private final ContentView page;
    private final ResourceFactory<Activity> activities;
    private final Configuration configuration = GetSocial.getConfiguration();
    /**
     * Holds one image per URL. A key with a null value means the URL was requested but no bitmap
     * is stored, either because the fetch is still running or because it produced none; a missing
     * key means the URL was never requested.
     */
    private final Map<String, Bitmap> images = new HashMap<>();

    public ActivitiesAdapter(ContentView page, ResourceFactory<Activity> activities) {
        this.page = page;
        this.activities = activities;
    }

    @Override
    public int getCount() {
        return activities.size();
    }

    @Override
    public Object getItem(int position) {
        return activities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a Row is reused; any other view passed back is dropped and a new Row is built.
        Row row = convertView instanceof Row ? (Row) convertView : new Row(parent.getContext());
        row.bind(activities.get(position));
        // Position 0 takes the odd colour and position 1 the even one, so the first row counts as
        // row one.
        row.setBackgroundColor(configuration.getColor(position % 2 == 0 ? "list-item.bg-color-odd" : "list-item.bg-color-even"));
        return row;
    }

    class Row extends LinearLayout {
        final TextView author;
        final TextView text;
        final ImageView image;
        final TextView likes;
        final TextView comments;
        /**
         * Set by bind and read by the tap listeners, so a tap acts on the activity the row shows
         * now.
         */
        Activity activity;

        Row(Context context) {
            super(context);
            setOrientation(VERTICAL);
            int padding = page.scale(8);
            setPadding(padding, padding, padding, padding);

            author = new TextView(context);
            Utilities.setTextStyle(author, configuration.getTextStyle("activity.author.text-style"));
            addView(author);

            text = new TextView(context);
            Utilities.setTextStyle(text, configuration.getTextStyle("activity.text.text-style"));
            addView(text);

            image = new ImageView(context);
            image.setAdjustViewBounds(true);
            addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout bar = new LinearLayout(context);
            addView(bar);

            likes = new TextView(context);
            Utilities.setTextStyle(likes, configuration.getTextStyle("activity.action.text-style"));
            likes.setPadding(0, padding, padding * 2, 0);
            likes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike(activity);
                }
            });
            bar.addView(likes);

            comments = new TextView(context);
            comments.setPadding(0, padding, 0, 0);
            Utilities.setTextStyle(comments, configuration.getTextStyle("activity.action.text-style"));
            comments.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On a comments page the row is its own activity: nothing more to open.
                    if (!(page instanceof im.getsocial.sdk.core.UI.content.Activity)) {
                        GetSocial.getController().addContentView(new im.getsocial.sdk.core.UI.content.Activity(getContext(), activity, true));
                    }
                }
            });
            bar.addView(comments);
        }

        void bind(Activity activity) {
            this.activity = activity;
            author.setText(activity.getAuthor().getDisplayName());
            text.setText(activity.getText());
            // A row with no text hides that field, so no empty line shows.
            text.setVisibility(activity.getText() == null ? GONE : VISIBLE);
            // A liked activity shows its likes in another colour.
            likes.setTextColor(activity.isLikedByMe() ? configuration.getColor("activity.liked-color") : configuration.getTextStyle("activity.action.text-style").getTextColor());
            // The localised string is a format pattern that receives the count.
            likes.setText(String.format(Localisation.getLanguageStrings().ActivityLikes, activity.getNumberOfLikes()));
            comments.setText(String.format(Localisation.getLanguageStrings().ActivityComments, activity.getCommentsSummary().getNumberOfComments()));
            // A URL with no stored bitmap yet keeps the image view visible but empty; the image
            // appears when a later rebind finds the bitmap in the map.
            image.setImageBitmap(activity.getImageUrl() == null ? null : images.get(activity.getImageUrl()));
            image.setVisibility(activity.getImageUrl() == null ? GONE : VISIBLE);
            // containsKey is used rather than a null check, so each rebind does not fetch a URL
            // that was already requested.
            if (activity.getImageUrl() != null && !images.containsKey(activity.getImageUrl())) {
                fetchImage(activity.getImageUrl());
            }
        }
    }

    private void toggleLike(final Activity activity) {
        // The state before the toggle is captured and sent with the request, so a success sets its
        // opposite even if the row rebinds in the meantime.
        final boolean liked = activity.isLikedByMe();
        ToggleLike toggleLike = new ToggleLike();
        toggleLike.liked = liked;
        toggleLike.id = activity.getGuid();
        toggleLike.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                activity.setLikedByMe(!liked);
                // Redraws the visible rows so the likes colour follows the new state.
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // A failed toggle leaves the local state as it was and shows a generic error in
                // the page's context.
                ErrorManager.error(page.getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });
        OperationHandler.getInstance().execute(toggleLike);
    }

    private void fetchImage(final String url) {
        // The null entry goes in before the request, so rows bound while it runs see the URL as
        // already requested.
        images.put(url, null);
        GetExternalResource fetch = new GetExternalResource(Communication.Method.GET, url, null);
        fetch.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                byte[] bytes = ((GetExternalResource) operation).getResponseBody();
                // Missing bytes, or bytes that do not decode, store null, which keeps the URL
                // marked as requested; onFailure leaves the null entry in place.
                images.put(url, bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        OperationHandler.getInstance().execute(fetch);
    }
}

/*
 * Shows the session user's notifications in a list, with an empty-state panel laid over it in one
 * frame. Each onResume executes a ResetNotificationCounter, then loads the notifications and swaps
 * them into the notifications field, which the inner adapter reads on every call. The empty panel
 * shows when the loaded list is empty, or when loading fails before anything has been loaded. A
 * tap goes through markRead, which sends a ToggleRead for an unread item and, once the back end
 * accepts it, flips the item locally so the row redraws in the read colour.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetNotifications;
import im.getsocial.sdk.core.operations.ResetNotificationCounter;
import im.getsocial.sdk.core.operations.ToggleRead;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Notification;
import im.getsocial.sdk.core.strings.LanguageStrings;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * The session user's notifications, newest first, the unread ones in their own colour. Showing
 * the list starts the unread count anew; a tap on an unread one marks it read.
 */
public class NotificationList extends ContentView {

    private final Configuration configuration = GetSocial.getConfiguration();
    /**
     * Not final: each successful load replaces the whole factory, and both the adapter and the
     * click listener read this field, so they always index the latest list. It starts as a factory
     * built here, so the adapter never sees null.
     */
    private ResourceFactory<Notification> notifications = new ResourceFactory<>(Notification.class);
    private final NotificationAdapter adapter = new NotificationAdapter();
    private final EmptyView emptyView;

    public NotificationList(Context context) {
        super(context);
        setTitle(Localisation.getLanguageStrings().NotificationTitle);

        FrameLayout frame = new FrameLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addStaticView(frame);

        ListView list = new ListView(context);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list gets no header views, so the click position is the same index the
                // adapter used for this row.
                markRead(notifications.get(position));
            }
        });
        frame.addView(list);

        emptyView = new EmptyView(context);
        // The no-activity image is the default; a failed first load swaps in the no-network image
        // in the failure handler.
        emptyView.setEmptyImage(configuration.getBitmap("no-activity-placeholder.bg-image"));
        // Hidden until a load result decides whether the list is empty.
        emptyView.setVisibility(GONE);
        frame.addView(emptyView);
    }

    @Override
    public int getSourceIdentifier() {
        return 3;
    }

    @Override
    protected String getNameForAnalytics() {
        return "notifications";
    }

    @Override
    public void onResume() {
        // The counter reset has no observer, so its outcome does not affect the load below.
        operationHandler.execute(new ResetNotificationCounter());

        GetNotifications getNotifications = new GetNotifications();
        getNotifications.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // Replaces rather than merges, so each resume shows exactly what the back end
                // returned this time.
                notifications = ((GetNotifications) operation).notifications;
                adapter.notifyDataSetChanged();
                // A success with zero items shows the no-notifications title without a message;
                // any item hides the panel.
                showEmpty(notifications.size() == 0, Localisation.getLanguageStrings().NotificationsNonePlaceholderTitle, null);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // A failed reload keeps already-loaded notifications on screen; only with nothing
                // to show does it switch to the no-network image and the connection-lost texts.
                if (notifications.size() == 0) {
                    emptyView.setEmptyImage(configuration.getBitmap("no-network-placeholder.bg-image"));
                    showEmpty(true, Localisation.getLanguageStrings().ConnectionLostTitle, Localisation.getLanguageStrings().ConnectionLostMessage);
                }
            }
        });
        operationHandler.execute(getNotifications);
    }

    private void showEmpty(boolean empty, String title, String text) {
        emptyView.setEmptyTitle(title);
        emptyView.setEmptyText(text);
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }

    private void markRead(final Notification notification) {
        // Taps on read notifications do nothing and send no request.
        if (notification.isRead()) {
            return;
        }
        ToggleRead toggleRead = new ToggleRead();
        toggleRead.id = notification.getGuid();
        toggleRead.status = "read";
        toggleRead.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                // The local flag is set only after the back end confirms, so a failed request
                // leaves the row unread and a later tap tries again.
                notification.setRead();
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
            }
        });
        operationHandler.execute(toggleRead);
    }

    class NotificationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            return notifications.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are plain TextViews; a recycled view is reused, and every property below is set
            // again so nothing from its previous notification survives.
            TextView row = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            row.setPadding(scale(8), scale(12), scale(8), scale(12));
            Utilities.setTextStyle(row, configuration.getTextStyle("activity.text.text-style"));
            Notification notification = notifications.get(position);
            LanguageStrings strings = Localisation.getLanguageStrings();
            // Type "like" picks the like text, "comment" the comment text, and any other type,
            // e.g. "share", falls back to the follow text; the chosen format is filled with the
            // actor's display name.
            String format = "like".equals(notification.getType()) ? strings.NotificationLike
                : "comment".equals(notification.getType()) ? strings.NotificationComment : strings.NotificationFollow;
            row.setText(String.format(format, notification.getActor().getDisplayName()));
            // Read rows use the list's odd-row background and unread rows the unread colour, so
            // markRead's notifyDataSetChanged repaints a tapped row.
            row.setBackgroundColor(configuration.getColor(notification.isRead() ? "list-item.bg-color-odd" : "notification.unread.bg-color"));
            return row;
        }
    }
}

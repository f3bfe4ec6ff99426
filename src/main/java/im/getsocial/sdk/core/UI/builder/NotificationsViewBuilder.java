/*
 * Chooses the notifications screen: Notifications when chat is enabled and NotificationList
 * otherwise. The chosen view goes to the listener directly, or through a registered action-perform
 * listener that can let it through or replace it with null.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.NotificationList;
import im.getsocial.sdk.core.UI.content.Notifications;
import im.getsocial.sdk.core.introspection.GetSocialChatWrapper;

public class NotificationsViewBuilder extends ViewBuilder {

    public static NotificationsViewBuilder construct() {
        return new NotificationsViewBuilder();
    }

    protected NotificationsViewBuilder() {
    }

    @Override
    public NotificationsViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        final ContentView contentView;
        // The builder's title is applied only in the NotificationList branch, so with chat enabled
        // a set title has no effect.
        if (GetSocialChatWrapper.isChatEnabled()) {
            contentView = new Notifications(context);
        } else {
            contentView = new NotificationList(context);
            if (getTitle() != null) {
                contentView.setTitle(getTitle());
            }
        }

        // A false canContinue from the finalizer delivers null in place of the view.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_NOTIFICATIONS, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean canContinue) {
                    if (canContinue) {
                        onContentViewListener.onContentView(contentView);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(contentView);
        }
    }
}

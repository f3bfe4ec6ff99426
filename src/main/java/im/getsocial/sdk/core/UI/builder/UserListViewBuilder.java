/*
 * Builds the following or followers list for the current session user and reports the user's
 * choice or a cancel. Each outcome goes to two places: the typed UserListObserver, and the generic
 * view-builder action observer with a string action name and payload. The list type is restored
 * from the JSON key "viewType" as an int code. Delivery of the view follows the same optional
 * approval step through the action-perform listener as the other builders.
 */
package im.getsocial.sdk.core.UI.builder;

import android.content.Context;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ViewBuilder;
import im.getsocial.sdk.core.UI.content.CoreEntityList;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

public class UserListViewBuilder extends ViewBuilder {

    /**
     * The int codes are what "viewType" holds in JSON: 1 for FOLLOWING, 2 for FOLLOWERS.
     */
    public enum UserListType {
        FOLLOWING(1),
        FOLLOWERS(2);

        private int intValue;

        public final int getIntValue() {
            return intValue;
        }

        UserListType(final int intValue) {
            this.intValue = intValue;
        }

        /**
         * Linear scan over the two constants; any other code, for example 3, throws
         * IllegalArgumentException instead of returning null.
         */
        public static UserListType fromInt(final int intValue) {
            for (UserListType type : UserListType.values()) {
                if (type.intValue == intValue) {
                    return type;
                }
            }

            throw new IllegalArgumentException("User list type is not defined for int value: " + intValue);
        }
    }

    /**
     * onDeserialize never sets this, so both callbacks null-check it before use.
     */
    private UserListObserver userListObserver;
    private UserListType userListType;
    /**
     * Defaults to true and is not read from JSON.
     */
    private boolean showInviteButton = true;

    private static final String UserListViewTypeProperty = "viewType";

    /**
     * These action names, with the serialized user or an empty string as payload, are what the
     * generic action observer receives.
     */
    private static final String ACTION_DID_SELECT_USER = "didSelectUser";
    private static final String ACTION_DID_CANCEL_SELECTING_USER = "didCancel";

    protected UserListViewBuilder() {
    }

    public static UserListViewBuilder construct(UserListObserver observer, UserListType userListType) {
        UserListViewBuilder builder = new UserListViewBuilder();
        builder.userListObserver = observer;
        builder.userListType = userListType;
        return builder;
    }

    @Override
    public UserListViewBuilder setTitle(final String title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public void onDeserialize(JsonObject jsonObject) {
        super.onDeserialize(jsonObject);
        // FOLLOWING's code 1 is passed to GsonHelper.asInt as the fallback for "viewType"; an
        // unrecognised number makes fromInt throw, so deserialization fails rather than guessing a
        // type.
        userListType = UserListType.fromInt(GsonHelper.asInt(jsonObject.get(UserListViewTypeProperty), UserListType.FOLLOWING.getIntValue()));
    }

    @Override
    protected void getContentView(Context context, final OnContentViewListener onContentViewListener) {
        final CoreEntityList coreEntityList = new CoreEntityList(context);

        // The list always belongs to the user held in the session.
        coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());

        if (GSWAMPClient.getInstance().isConnected()) {
            coreEntityList.setGuid(Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        }

        // Anything other than FOLLOWING, including a null type, shows the followers list.
        if (userListType == UserListType.FOLLOWING) {
            coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWING, false);
        } else {
            coreEntityList.setListType(GetCoreEntityList.EntityListType.FOLLOWERS, false);
        }

        coreEntityList.setShowInviteButton(showInviteButton);

        // Unlike the other builders, an empty title is skipped here as well as a null one.
        if (getTitle() != null && !getTitle().isEmpty()) {
            coreEntityList.setTitle(getTitle());
        }

        coreEntityList.setOnCoreEntitySelectedListener(new CoreEntityList.OnCoreEntitySelectedListener() {
            @Override
            public void onCoreEntitySelected(final CoreEntity coreEntity) {
                // Entities delivered by this list are treated as InternalUser and wrapped in the
                // public User type before being reported.
                InternalUser user = (InternalUser) coreEntity;
                User selectedUser = new User(user);
                if (userListObserver != null) {
                    userListObserver.onUserSelected(selectedUser);
                }

                if (getViewBuilderActionObserver() != null) {
                    // The action observer gets the selected user in serialized form, after the
                    // typed observer has been called.
                    getViewBuilderActionObserver().onAction(ACTION_DID_SELECT_USER, selectedUser.serialize());
                }
            }

            @Override
            public void onCancel() {
                if (userListObserver != null) {
                    userListObserver.onCancel();
                }

                if (getViewBuilderActionObserver() != null) {
                    // Cancel carries no data, so an empty string is sent as the payload.
                    getViewBuilderActionObserver().onAction(ACTION_DID_CANCEL_SELECTING_USER, "");
                }
            }
        });

        // A refusal from the finalizer delivers null instead of the list view.
        if (GetSocial.getInstance().getOnActionPerformListener() != null) {
            GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.OPEN_FRIENDS_LIST, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                @Override
                public void finalize(boolean canContinue) {
                    if (canContinue) {
                        onContentViewListener.onContentView(coreEntityList);
                    } else {
                        onContentViewListener.onContentView(null);
                    }
                }
            });
        } else {
            onContentViewListener.onContentView(coreEntityList);
        }
    }

    /**
     * Read only when getContentView builds the list, so it must be set before the view is
     * requested.
     */
    public UserListViewBuilder setShowInviteButton(boolean showInviteButton) {
        this.showInviteButton = showInviteButton;
        return this;
    }

    /**
     * Typed callbacks for the two outcomes of the list: a user was picked, or the selection was
     * cancelled.
     */
    public interface UserListObserver {
        void onUserSelected(User user);
        void onCancel();
    }
}

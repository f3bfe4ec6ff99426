/*
 * Looks up an internal user from a provider identity in two chained back-end operations. GetGuid
 * maps the provider and id to a guid, then GetUser loads that user. The second operation is sent
 * only from the first one's success observer, so the calls are strictly ordered. The callback
 * receives the user, null when no user is linked, or a failure whose message names the step that
 * failed.
 */
package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetGuid;
import im.getsocial.sdk.core.operations.GetUser;
import im.getsocial.sdk.core.resources.entities.InternalUser;

public class UserHelper {
    /**
     * Finds the user linked to id at provider: its guid, then the user. No linked user gives null.
     */
    public static void getInternalUser(String provider, String id, final OperationCallback<InternalUser> callback) {
        final GetGuid getGuid = new GetGuid();
        getGuid.provider = provider;
        getGuid.id = id;
        getGuid.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operationBase) {
                // A null guid means no linked user; this counts as success with null, not as a
                // failure, and CurrentUserTest expects exactly that after an identity is removed.
                if (getGuid.guid == null) {
                    callback.onSuccess(null);
                    return;
                }
                final GetUser getUser = new GetUser();
                getUser.guid = getGuid.guid;
                getUser.setObserver(new OperationObserver(true) {
                    @Override
                    protected void onSuccess(OperationBase operationBase) {
                        callback.onSuccess(getUser.user);
                    }

                    @Override
                    protected void onFailure(OperationBase operationBase) {
                        // The operation's own error is not passed on, only this message.
                        callback.onFailure(new Exception("Could not retrieve user"));
                    }
                });
                OperationHandler.getInstance().sendOperation(getUser);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                callback.onFailure(new Exception("Could not retrieve user guid"));
            }
        });
        OperationHandler.getInstance().sendOperation(getGuid);
    }
}

/*
 * Links or unlinks an authentication provider for the user in session by sending a WAMP request to
 * that user's provider path. A null info map sends DELETE; otherwise it sends UPDATE, and avatar,
 * display name and user id are filled in from the current user when absent. On a 200, 201 or 204
 * response the guid in the returned user is compared with the session's. If they differ, the
 * optional AddUserIdentityObserver chooses which user to keep. Taking the remote user replaces the
 * session user, runs AuthenticateWAMP and only then reports success. Failures store a message and
 * code that the getters expose.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.AddUserIdentityObserver;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.User;
import im.getsocial.sdk.core.UserIdentity;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Cache;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

import java.util.Map;

public class UpdateAuthenticationInfo extends Operation {

    /**
     * Used as the last path segment; the String constructor lowercases it, while the UserIdentity
     * constructor keeps it as given.
     */
    private String provider;
    /**
     * Null selects a DELETE of the provider link, non-null an UPDATE.
     */
    private Map<String, String> info;
    /**
     * Both are set only through callObserversOnFailure(String, int); failures raised locally use
     * code -1.
     */
    private String errorMessage;
    private int errorCode;
    /**
     * Stays null until a success response is handled; it then records whether the identity was
     * added or which side won a conflict.
     */
    private AddUserIdentityObserver.AddIdentityResult addIdentityResult;
    /**
     * Optional; when it is null, a conflicting user is always resolved in favour of the remote
     * one.
     */
    private AddUserIdentityObserver addUserIdentityObserver;

    /**
     * With info null, execute sends a DELETE for this provider.
     */
    public UpdateAuthenticationInfo(String provider) {
        this.provider = provider.toLowerCase();
        this.info = null;
    }

    public UpdateAuthenticationInfo(UserIdentity userIdentity) {
        this.provider = userIdentity.getProvider();
        this.info = userIdentity.getInfo();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public AddUserIdentityObserver.AddIdentityResult getAddIdentityResult() {
        return addIdentityResult;
    }

    public void setAddUserIdentityObserver(AddUserIdentityObserver addUserIdentityObserver) {
        this.addUserIdentityObserver = addUserIdentityObserver;
    }

    public AddUserIdentityObserver getAddUserIdentityObserver() {
        return addUserIdentityObserver;
    }

    /**
     * Copies each info entry into a flat JSON object of string properties; a null map yields an
     * empty object, which execute does not send because deletes use JsonNull.
     */
    private JsonObject getJSONFromInfo() {
        JsonObject infoJSON = new JsonObject();
        if (info != null) {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                infoJSON.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return infoJSON;
    }

    @Override
    public void execute() {
        // Without a user in session no request is made, and observers get a failure with
        // errorMessage and errorCode left unset.
        if (session.isUserInSession()) {
            // For example, provider p and user guid abc give the path sessions/abc/providers/p.
            GetSocialCommunication request = new GetSocialCommunication("sessions/" +
                    session.get(Session.Entity.Type.USER).getGuid() + "/providers/" + provider);
            request.setWAMPRequest(true);

            JsonObject infoJSON = getJSONFromInfo();
            JsonObject updateObject = new JsonObject();

            // A delete sends {"info":null,"entity":"user"}.
            if (info == null) {
                request.setOperation(GetSocialCommunication.Operation.DELETE);
                updateObject.add("info", JsonNull.INSTANCE);
            } else {
                request.setOperation(GetSocialCommunication.Operation.UPDATE);
                InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();

                // A missing avatar or display name is taken from the current user, and the body
                // flags it with update_avatar or update_display_name set to false; keys the caller
                // supplied get no flag.
                if (infoJSON.get("avatar") == null) {
                    infoJSON.addProperty("avatar", currentUser.getAvatarUrl());
                    updateObject.addProperty("update_avatar", false);
                }
                if (infoJSON.get("display_name") == null) {
                    infoJSON.addProperty("display_name", currentUser.getDisplayName());
                    updateObject.addProperty("update_display_name", false);
                }
                // user_id defaults to the current user's guid and has no matching flag.
                if (infoJSON.get("user_id") == null) {
                    infoJSON.addProperty("user_id", currentUser.getGuid());
                }
                updateObject.add("info", infoJSON);
            }
            // Gson keeps insertion order, so an update with info {"t":"x"} and no avatar or name
            // becomes
            // {"update_avatar":false,"update_display_name":false,"info":{"t":"x","avatar":...,"display_name":...,"user_id":...},"entity":"user"}.
            updateObject.addProperty("entity", "user");
            request.setRequestBody(updateObject.toString());
            request.setObserver(new CommunicationObserver(false) {

                @Override
                protected void onComplete(Communication communication) {
                    int responseCode = ((GetSocialCommunication) communication).getApiResponseCode();

                    // 200, 201 and 204 are all accepted as success; a 204 carries no user to
                    // update. Any other code reports the communication's own message and code.
                    if (responseCode == 200 || responseCode == 201 || responseCode == 204) {
                        try {
                            final JsonObject response = communication.getResponseBodyAsJSONObject();

                            // Checked before the 204 branch; a body that is null or lacks data
                            // makes isUserChanged false, so a bare 204 falls through to plain
                            // success.
                            if (isUserChanged(response)) {
                                if (addUserIdentityObserver != null) {
                                    // Parsed only so the observer can compare two User objects;
                                    // the session is not touched until resolve is called.
                                    final InternalUser remoteUser = new ResourceFactory<>(InternalUser.class, response).get(0);
                                    InternalUser currentUser = (InternalUser) Session.getInstance().get(Session.Entity.Type.USER).getResource();
                                    // Completion of this operation waits until the observer calls
                                    // resolve.
                                    addUserIdentityObserver.onConflict(new User(currentUser), new User(remoteUser), new AddUserIdentityObserver.UserIdentityResolver() {

                                        @Override
                                        public void resolve(AddUserIdentityObserver.AddIdentityConflictResolutionStrategy resolutionStrategy) {
                                            if (resolutionStrategy == AddUserIdentityObserver.AddIdentityConflictResolutionStrategy.REMOTE) {
                                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                                                updateUser(response);
                                            } else {
                                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_CURRENT;
                                                callObserversOnSuccess();
                                            }
                                        }
                                    });
                                } else {
                                    addIdentityResult = AddUserIdentityObserver.AddIdentityResult.CONFLICT_WAS_RESOLVED_WITH_REMOTE;
                                    updateUser(response);
                                }
                            } else if (responseCode == 204) {
                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
                                callObserversOnSuccess();
                            } else {
                                // The same user came back, so updateUser only refreshes its cached
                                // copy.
                                addIdentityResult = AddUserIdentityObserver.AddIdentityResult.SUCCESSFULLY_ADDED_IDENTITY;
                                updateUser(response);
                            }
                        } catch (ParsingException | ClassCastException | NullPointerException e) {
                            e.printStackTrace();
                            callObserversOnFailure(e.getMessage(), -1);
                        }
                    } else {
                        callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(),
                                ((GetSocialCommunication) communication).getErrorCode());
                    }
                }

                @Override
                protected void onFailure(Communication communication) {
                    callObserversOnFailure(((GetSocialCommunication) communication).getErrorMessage(),
                            ((GetSocialCommunication) communication).getErrorCode());
                }
            });
            runOnMain(request);
        } else {
            callObserversOnFailure();
        }
    }

    /**
     * Stores the message and code before notifying, so observers can read them through the
     * getters.
     */
    private void callObserversOnFailure(String errorMessage, int errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        callObserversOnFailure();
    }

    /**
     * Reads data.user.data.guid and compares it with the session user's guid. A null response, a
     * missing data key, or a missing or non-object level counts as unchanged; the last two also
     * log a warning.
     */
    private boolean isUserChanged(JsonObject response) {
        boolean userChanged = false;
        if (response != null && response.has("data")) {
            try {
                String sessionGuid = Session.getInstance().get(Session.Entity.Type.USER).getGuid();
                final String guid = response.getAsJsonObject("data")
                        .getAsJsonObject("user")
                        .getAsJsonObject("data")
                        .get("guid")
                        .getAsString();
                if (!guid.equals(sessionGuid)) {
                    userChanged = true;
                }
            } catch (ClassCastException | NullPointerException e) {
                Log.w("Failed to parse response: " + response);
            }
        }
        return userChanged;
    }

    /**
     * Caches the response and parses the user. If the guid differs from the session's, it swaps in
     * the new user and re-authenticates WAMP before reporting success; otherwise it reports
     * success at once.
     */
    private void updateUser(final JsonObject response) {
        try {
            final JsonObject data = response
                    .getAsJsonObject("data")
                    .getAsJsonObject("user")
                    .getAsJsonObject("data");

            String guid = data.get("guid").getAsString();
            // The uri is added to the response before caching and parsing; for example, guid abc
            // gives users/abc/for_session, cached under GetSocial.API followed by that path.
            response.addProperty("uri", "users/" + guid + "/for_session");

            Cache.getInstance().cache(GetSocial.API + response.get("uri").getAsString(), null, response.toString().getBytes());

            final InternalUser newUserResource = new ResourceFactory<>(InternalUser.class, response).get(0);

            if (isUserChanged(response)) {
                // The session credential is Utilities.sha1 of the response's salt concatenated
                // with its password.
                Session.getInstance()
                        .put(Session.Entity.Type.USER,
                                guid,
                                Utilities.sha1(data.get("salt").getAsString() + data.get("password").getAsString()),
                                newUserResource);
                // The order matters: the session holds the new user and its push token is cleared
                // before the WAMP client disconnects and AuthenticateWAMP runs.
                Session.getInstance().setPushNotificationsToken(null);
                GSWAMPClient.getInstance().disconnect();

                AuthenticateWAMP authenticateWAMP = new AuthenticateWAMP();
                authenticateWAMP.setObserver(new OperationObserver(false) {
                    @Override
                    protected void onSuccess(OperationBase operationBase) {
                        callObserversOnSuccess();
                    }

                    @Override
                    protected void onFailure(OperationBase operationBase) {
                        // Passes the current errorMessage field, which may still be null, together
                        // with code -1.
                        callObserversOnFailure(errorMessage, -1);
                    }
                });
                OperationHandler.getInstance().execute(authenticateWAMP);
            } else {
                callObserversOnSuccess();
            }
        } catch (ParsingException e) {
            callObserversOnFailure(e.getMessage(), -1);
        }
    }
}

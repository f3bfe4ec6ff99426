/*
 * Opens a back-end session in two asynchronous steps: execute connects the WAMP client, and the
 * connect callback calls openSession, which posts a create on the sessions resource to the main
 * looper. On a 200 reply the app and user are stored in the Session, the queued operations are
 * sent and the observer hears success; a failure at any step reports failure instead.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.Log;

/**
 * Connects to the back end and opens a session for the app key given at init, as the session user
 * or, when there is none, as a new user. Then the queued operations are sent.
 */
public class AuthenticateWAMP extends Operation {

    @Override
    public void execute() {
        GSWAMPClient.getInstance().connect(new OperationVoidCallback() {
            @Override
            public void onSuccess() {
                openSession();
            }

            @Override
            public void onFailure(Exception exception) {
                Log.w("Could not connect: " + exception.getMessage());
                // A failed connection ends the operation; openSession is never reached.
                callObserversOnFailure();
            }
        });
    }

    private void openSession() {
        // Read before the request is made, this user also supplies the secret when the reply
        // carries no salt.
        final Session.Entity user = session.get(Session.Entity.Type.USER);
        JsonObject body = new JsonObject();
        body.addProperty("app_key", GetSocial.getInstance().getAppKey());
        if (user != null) {
            body.addProperty("user", user.getGuid());
            body.addProperty("secret", user.getSecret());
        }

        GetSocialCommunication request = new GetSocialCommunication("sessions");
        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);
        request.setRequestBody(body.toString());
        request.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // Any code other than 200 fails the operation even though a response came, and the
                // queue is left untouched.
                if (communication.getResponseCode() != 200) {
                    callObserversOnFailure();
                    return;
                }
                try {
                    JsonObject reply = communication.getResponseBodyAsJSONObject();
                    JsonObject data = reply.getAsJsonObject("data");
                    InternalUser internalUser = new ResourceFactory<>(InternalUser.class, reply).get(0);
                    // A new user comes with its salt and password, from which its secret is made.
                    JsonObject fields = data.getAsJsonObject("user").getAsJsonObject("data");
                    // For example, salt "ab" and password "cd" give the SHA-1 of "abcd"; without a
                    // salt, the stored user's secret is kept, and with no stored user the
                    // resulting NullPointerException is caught below as a failure.
                    String secret = fields.has("salt")
                            ? Utilities.sha1(fields.get("salt").getAsString() + fields.get("password").getAsString())
                            : user.getSecret();
                    // The app is stored with only its guid; the user entry keeps the guid, the
                    // secret and the parsed user.
                    session.put(Session.Entity.Type.APP, data.get("app_guid").getAsString(), null, null);
                    session.put(Session.Entity.Type.USER, internalUser.getGuid(), secret, internalUser);
                } catch (ParsingException | RuntimeException e) {
                    Log.e(e, "Could not open a session");
                    callObserversOnFailure();
                    return;
                }
                // The queue runs only after the session is stored, so the resent operations find
                // it in place.
                QueueableOperation.executeQueue();
                callObserversOnSuccess();
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(request);
    }
}

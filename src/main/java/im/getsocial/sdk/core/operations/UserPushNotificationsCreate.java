/*
 * Registers a push notification token and the user's language with the server as queueable
 * operation type 7. If the app or user is not in session, or the call fails or returns a status
 * other than 200 or 201, the operation is queued instead of failing. serialize and deserialize
 * keep the token and language as a small JSON object while it is queued.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.GsonHelper;

public class UserPushNotificationsCreate extends QueueableOperation {

    /**
     * With empty defaults, serialize writes string values that deserialize can read back with
     * getAsString.
     */
    public String token = "";
    public String language = "";

    @Override
    public int getOperationType() {
        return 7;
    }

    @Override
    public String serialize() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", this.token);
        jsonObject.addProperty("language", this.language);
        return jsonObject.toString();
    }

    @Override
    public void deserialize(String data) {
        // Expects both keys; for example, {"token":"t","language":"en"} restores token t and
        // language en.
        JsonObject jsonObject = GsonHelper.parseToJsonObject(data);
        this.token = jsonObject.get("token").getAsString();
        this.language = jsonObject.get("language").getAsString();
    }

    @Override
    public void execute() {

        Session session = Session.getInstance();

        // Stays queued until both an app session and a user session exist.
        if (!session.isAppInSession() || !session.isUserInSession()) {
            queue();
            return;
        }

        GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", token);
        // Overwrites the stored language, so a value restored by deserialize is replaced by the
        // current one before sending.
        this.language = Localisation.getUserLanguageCode();
        jsonObject.addProperty("language", language);

        communication.setRequestBody(jsonObject.toString());
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {

                // Any other status is queued rather than failed; no path in this class reports
                // failure.
                if (communication.getResponseCode() == 200 || communication.getResponseCode() == 201) {
                    callObserversOnSuccess();
                } else {
                    queue();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                queue();
            }
        });
        // Runs the communication through run() directly rather than through runOnMain.
        communication.run();
    }
}

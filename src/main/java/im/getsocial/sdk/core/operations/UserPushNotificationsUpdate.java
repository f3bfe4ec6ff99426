/*
 * Sends the user's current language to the push notification registration with an UPDATE call and
 * succeeds only on status 200. Without an app session and a user session it returns at once and
 * notifies no observer. A non-200 status or a transport failure reports failure, and nothing is
 * queued.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.strings.Localisation;

public class UserPushNotificationsUpdate extends Operation {

    @Override
    public void execute() {

        Session session = Session.getInstance();

        if (!session.isAppInSession() || !session.isUserInSession()) {
            return;
        }

        GetSocialCommunication communication = new GetSocialCommunication("users/pushnotifications");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.UPDATE);

        JsonObject jsonObject = new JsonObject();
        // Only the language is sent; the token is not included.
        jsonObject.addProperty("language", Localisation.getUserLanguageCode());
        communication.setRequestBody(jsonObject.toString());

        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {

                // Unlike the create call, a 201 status counts as failure here.
                if (communication.getResponseCode() == 200) {
                    callObserversOnSuccess();
                } else {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}

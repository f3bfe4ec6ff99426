/*
 * Sets a notification's status and then re-syncs the local unread count from the server's reply.
 * The outcome depends on the API response code, read after casting to GetSocialCommunication. On
 * 200 or 201, the unc and ts fields of the data object update UnreadNotificationsCountMonitor
 * before observers hear success. Any other code, a cast error, a parse error or a missing field is
 * routed to onFailure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.notification.UnreadNotificationsCountMonitor;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class ToggleRead extends Operation
{
    /**
     * Sent as given; no values are checked here.
     */
    public String status;
    public String id;

    @Override
    public void execute()
    {
        String url = "notifications/" + id + "/basic";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.UPDATE);

        JsonObject requestObject = new JsonObject();
        requestObject.addProperty("status", status);
        request.setRequestBody(requestObject.toString());

        request.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                try
                {
                    // The cast throws ClassCastException for any other Communication subtype, and
                    // the catch below turns that into failure.
                    GetSocialCommunication getSocialCommunication = (GetSocialCommunication) communication;

                    if (getSocialCommunication.getApiResponseCode() == 200 || getSocialCommunication.getApiResponseCode() == 201)
                    {
                        JsonObject responseObject = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
                        // unc is read as a long and later narrowed with (int), which keeps only
                        // its low 32 bits. ts supplies the update timestamp, where
                        // ResetNotificationCounter uses the local clock.
                        long count = responseObject.get("unc").getAsLong();
                        long lastUpdateTimestamp = responseObject.get("ts").getAsLong();

                        // Re-sync the unread count from the server response
                        UnreadNotificationsCountMonitor.getInstance().setNumber((int) count, lastUpdateTimestamp);

                        callObserversOnSuccess();
                    }
                    else
                    {
                        // Every failure path goes through onFailure, so observer notification
                        // stays in one place.
                        onFailure(communication);
                    }
                }
                catch (ParsingException | ClassCastException | NullPointerException e)
                {
                    onFailure(communication);
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                callObserversOnFailure();
            }
        });

        runOnMain(request);
    }
}

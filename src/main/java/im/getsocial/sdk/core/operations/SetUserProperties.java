/*
 * Updates the current user's basic record with a set of properties, nested as a JSON string inside
 * the body. A status of 200 or 201 reports success. Any other status, or a transport failure,
 * reports failure with no retry.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class SetUserProperties extends Operation
{
    public JsonObject properties;

    @Override
    public void execute()
    {
        // Precondition: a USER entity must be in the session, because its guid is read here with
        // no session check.
        String url = "users/" + session.get(Session.Entity.Type.USER).getGuid() + "/basic";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.UPDATE);
        JsonObject json = new JsonObject();
        // properties is turned into text first, so the body carries a string value, e.g.
        // {"properties":"{\"level\":3}"}, not a nested object. properties must be non-null.
        json.addProperty("properties", properties.toString());
        request.setRequestBody(json.toString());

        request.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                if (communication.getResponseCode() == 200 || communication.getResponseCode() == 201)
                {
                    callObserversOnSuccess();
                }
                else
                {
                    callObserversOnFailure();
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

/*
 * Stores a data string for the current app under the saves resource, optionally addressed by id.
 * Without both an app and a user in the session, the operation is queued instead of sent.
 * serialize and deserialize carry id and data as JSON, so a queued operation can be rebuilt with
 * the same values. A 200 or 201 reply reports success, other replies report failure, and a
 * transport failure queues it again.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class Save extends QueueableOperation
{
    /**
     * An empty id means the save is posted to the collection URL rather than to one entry; a null
     * id would throw at id.length() in execute.
     */
    public String id = "";
    public String data = "";

    @Override
    public int getOperationType()
    {
        // Type number 4 marks this class among the queueable operations; the others here use 3, 8,
        // 9, 10 and 11.
        return 4;
    }

    @Override
    public String serialize()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", id);
        jsonObject.addProperty("data", data);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serialized)
    {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);

        // Both keys must be present: a missing key makes get return null, and getAsString then
        // throws NullPointerException.
        id = jsonObject.get("id").getAsString();
        data = jsonObject.get("data").getAsString();
    }

    @Override
    public void execute()
    {
        Session session = Session.getInstance();

        if (!session.isAppInSession() || !session.isUserInSession())
        {
            queue();
            return;
        }

        // Example: an app entity printing as "g1" with id "abc" gives "games/g1/saves/abc", and
        // with id "" it gives "games/g1/saves". The app entity enters the URL through its string
        // form, not getGuid.
        final String url = "games/" + session.get(Session.Entity.Type.APP) + "/saves" + (id.length() > 0 ? "/" + id : "");
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("data", data);
        // Only data goes in the body; id travels in the URL.
        request.setRequestBody(jsonObject.toString());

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
                // A failed send is queued again. A response that the server rejects fails.
                queue();
            }
        });
        runOnMain(request);
    }
}

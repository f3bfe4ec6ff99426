/*
 * Records invites a user received from a provider by sending their ids as an UPDATE to the
 * provider's trackinvites URL. Without a user in the session it is queued. A transport failure, or
 * an API code other than 200 or 201, queues it again. A successful reply does nothing further, and
 * observers are not called here.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesReceived extends QueueableOperation
{
    public String provider;
    /**
     * deserialize takes this array straight from the parsed JSON; a missing key leaves it null.
     */
    public JsonArray inviteIds;

    @Override
    public int getOperationType()
    {
        return 9;
    }

    @Override
    public String serialize()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("provider", provider);
        jsonObject.add("invite_ids", inviteIds);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serialized)
    {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);

        provider = jsonObject.get("provider").getAsString();
        inviteIds = jsonObject.getAsJsonArray("invite_ids");
    }

    @Override
    public void execute()
    {
        // provider goes only into the URL, e.g. "fb" gives "trackinvites/fb", and the body carries
        // just invite_ids.
        String url = "trackinvites/" + provider;
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.UPDATE);

        Session session = Session.getInstance();
        // The request is built before this check but is only run once the check passes.
        if (!session.isUserInSession())
        {
            queue();
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("invite_ids", inviteIds);
        request.setRequestBody(jsonObject.toString());

        request.setObserver(
                new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
                        // The outcome depends on the API code read after the cast, not on the
                        // transport status.
                        int apiResponseCode = ((GetSocialCommunication) communication).getApiResponseCode();
                        if (apiResponseCode != 200 && apiResponseCode != 201)
                        {
                            queue();
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication)
                    {
                        queue();
                    }
                }
        );

        runOnMain(request);
    }
}

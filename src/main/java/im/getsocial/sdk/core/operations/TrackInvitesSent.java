/*
 * Records an invite sent through a provider, posting the invite id and the invitees' provider ids
 * with CREATE to the provider's trackinvites URL. Unlike TrackInvitesReceived, it does not check
 * the session before sending. An API code other than 200 or 201, or a transport failure, queues it
 * again. Success has no further effect, and observers are not called here.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;

public class TrackInvitesSent extends QueueableOperation
{
    /**
     * Used by serialize, deserialize and the request body, so the key matches in all three.
     */
    private static final String INVITE_USER_PROVIDER_IDS = "invite_user_provider_ids";
    public String provider;
    public String inviteId;
    /**
     * Sent as given inside the body; deserialize restores it as a JSON array, or null if the key
     * is missing.
     */
    public JsonArray inviteUserProviderIds;

    @Override
    public int getOperationType()
    {
        return 8;
    }

    @Override
    public String serialize()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("provider", provider);
        jsonObject.addProperty("invite_id", inviteId);
        // provider is serialised but left out of the request body, because execute puts it in the
        // URL instead.
        jsonObject.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serialized)
    {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);

        provider = jsonObject.get("provider").getAsString();
        // Both provider and invite_id must be present; a missing one makes getAsString throw
        // NullPointerException.
        inviteId = jsonObject.get("invite_id").getAsString();
        inviteUserProviderIds = jsonObject.getAsJsonArray(INVITE_USER_PROVIDER_IDS);
    }

    @Override
    public void execute()
    {
        // Example: provider "fb" gives "trackinvites/fb", the same URL TrackInvitesReceived uses;
        // the two are told apart by CREATE versus UPDATE.
        String url = "trackinvites/" + provider;
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("invite_id", inviteId);
        jsonObject.add(INVITE_USER_PROVIDER_IDS, inviteUserProviderIds);
        request.setRequestBody(jsonObject.toString());

        request.setObserver(
                new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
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

/*
 * Follows or unfollows an entity depending on its current state. Both directions use the same
 * following resource with the entity in the body: not followed sends CREATE, followed sends
 * DELETE. Success is judged by a responseCode field inside the response body, not the transport
 * status. Parse errors or a missing field are logged and reported as failure; transport failures
 * also report failure, with no retry.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.Log;

public class ToggleFollow extends Operation
{
    /**
     * Holds the state before the toggle; true means the request removes the follow.
     */
    public boolean isFollowed;
    public String entity;

    @Override
    public void execute()
    {
        String url = "following";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        // Example: isFollowed false gives CREATE, and true gives DELETE.
        request.setOperation(!isFollowed ? GetSocialCommunication.Operation.CREATE : GetSocialCommunication.Operation.DELETE);

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("entity", entity);
        request.setRequestBody(jsonObject.toString());

        request.setObserver(
                new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
                        try
                        {
                            JsonObject response = communication.getResponseBodyAsJSONObject();
                            // A body without responseCode makes get return null, so getAsInt
                            // throws NullPointerException, which the catch logs and reports as
                            // failure.
                            int responseCode = response.get("responseCode").getAsInt();

                            if (responseCode == 200 || responseCode == 201)
                            {
                                callObserversOnSuccess();
                            }
                            else
                            {
                                callObserversOnFailure();
                            }
                        }
                        catch (ParsingException | NullPointerException e)
                        {
                            Log.e(e, e.getMessage());
                            callObserversOnFailure();
                        }
                    }

                    @Override
                    protected void onFailure(Communication communication)
                    {
                        callObserversOnFailure();
                    }
                }
        );

        runOnMain(request);
    }

}

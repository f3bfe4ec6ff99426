/*
 * Reports an app install with its referrer and device data. When the reply carries a non-empty
 * token, it follows up with a ReferralDataUrlUpdate. Only an app session is required; without one
 * the operation is queued. A non-2xx API code or a transport failure queues it again, while parse,
 * cast or missing-field errors are only logged. No path here calls the success or failure
 * observers.
 */
package im.getsocial.sdk.core.operations;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;
import im.getsocial.sdk.core.util.SystemInfo;

public class TrackInstall extends QueueableOperation
{
    /**
     * The only state serialised for a queued install.
     */
    public String referrer;

    @Override
    public int getOperationType()
    {
        return 10;
    }

    @Override
    public String serialize()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(Keys.REFERRER, referrer);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(String serialized)
    {
        JsonObject jsonObject = GsonHelper.parseToJsonObject(serialized);
        // A missing key makes get return null, and getAsString then throws NullPointerException.
        referrer = jsonObject.get(Keys.REFERRER).getAsString();
    }

    @Override
    public void execute()
    {
        Session session = Session.getInstance();

        if (!session.isAppInSession())
        {
            queue();
            return;
        }

        final String url = "trackinstalls";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);

        final Context applicationContext = GetSocial.getInstance().getApplicationContext();

        JsonObject requestBody = new JsonObject();
        // The app entity is written through toString, not getGuid.
        requestBody.addProperty(Keys.GUID_GAME, session.get(Session.Entity.Type.APP).toString());
        requestBody.addProperty(Keys.REFERRER, referrer);
        // Adds the device data from the application context into the same body object before it is
        // turned into text.
        SystemInfo.mergeIntoJSONObject(applicationContext, requestBody);

        request.setRequestBody(requestBody.toString());
        request.setObserver(
                new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {

                        try
                        {
                            int apiResponseCode = ((GetSocialCommunication) communication).getApiResponseCode();

                            if (apiResponseCode == 200 || apiResponseCode == 201)
                            {
                                JsonObject parsedData = communication.getResponseBodyAsJSONObject();
                                JsonObject data = parsedData.getAsJsonObject("data");
                                // A data object without token makes get return null, so
                                // getAsString throws and the catch only logs; the install is then
                                // neither queued nor followed up.
                                String referralDataUrl = data.get(Keys.TOKEN).getAsString();

                                // If Referral Data URL is not empty then update it
                                if (!TextUtils.isEmpty(referralDataUrl))
                                {
                                    ReferralDataUrlUpdate operation = new ReferralDataUrlUpdate();
                                    operation.token = referralDataUrl;
                                    // Example: token "t1" starts a ReferralDataUrlUpdate with
                                    // token "t1" through OperationHandler; an empty token starts
                                    // nothing.
                                    OperationHandler.getInstance().execute(operation);
                                }
                            }
                            else
                            {
                                // Queued again even though a reply arrived, because the API code
                                // was neither 200 nor 201.
                                queue();
                            }
                        }
                        catch (ParsingException | NullPointerException | ClassCastException e)
                        {
                            Log.e(e, e.getMessage());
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

    /**
     * Holds the key names used by serialize, deserialize, the request body and the reply, so each
     * name is defined once.
     */
    private static class Keys
    {
        private static final String GUID_GAME = "guid_game";
        private static final String REFERRER = "referrer";
        private static final String TOKEN = "token";
    }
}

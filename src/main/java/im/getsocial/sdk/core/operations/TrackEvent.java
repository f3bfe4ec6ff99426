/*
 * Sends one analytics event, an id with a details map, together with a basicInfo map to the
 * analytics collect endpoint. Nothing is sent or queued until the subsystem is initialised, and
 * without a USER entity the event is queued. execute adds distinct_id and idfa to basicInfo, then
 * builds a body holding basicInfo under "b" and a one-element event array under "e". Any completed
 * reply counts as success; only a transport failure queues the event again. serialize and
 * deserialize carry eventId, details and basicInfo, so an event queued after execute keeps the
 * added keys.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.SubsystemHelper;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.SystemInfo;

import java.util.HashMap;
import java.util.Map;

public class TrackEvent extends QueueableOperation
{
    private static final String TAG = TrackEvent.class.getName();
    private String eventId;
    /**
     * The instance owns these maps; the getters return them live, so edits made through a getter
     * change what is sent.
     */
    private Map<String, Object> details = new HashMap<>();
    private Map<String, Object> basicInfo = new HashMap<>();

    public TrackEvent()
    {
    }

    /**
     * Null maps are accepted and leave the fields empty. putAll copies only the entries, so
     * mutable values stay shared with the caller.
     */
    public TrackEvent(String eventId, Map<String, Object> details, Map<String, Object> basicInfo)
    {
        this.eventId = eventId;

        if (details != null)
        {
            this.details.putAll(details);
        }

        if (basicInfo != null)
        {
            this.basicInfo.putAll(basicInfo);
        }
    }

    public String getEventId()
    {
        return eventId;
    }

    public Map<String, Object> getDetails()
    {
        return details;
    }

    public Map<String, Object> getBasicInfo()
    {
        return basicInfo;
    }

    @Override
    public int getOperationType()
    {
        return 11;
    }

    @Override
    public String serialize()
    {
        JsonObject operationJson = new JsonObject();
        JsonObject detailsJson = GsonHelper.createJsonObjectFromGenericMap(details);
        JsonObject basicInfoJson = GsonHelper.createJsonObjectFromGenericMap(basicInfo);

        operationJson.addProperty("eventId", eventId);
        operationJson.add("details", detailsJson);
        operationJson.add("basicInfo", basicInfoJson);

        return operationJson.toString();
    }

    @Override
    public void deserialize(String serializedData)
    {
        JsonObject jsonPayload = GsonHelper.parse(serializedData).getAsJsonObject();

        // getAsJsonObject returns null for a missing key, and Gson's fromJson then returns null,
        // which the checks below skip, leaving that map unchanged.
        JsonObject detailsJson = jsonPayload.getAsJsonObject("details");
        JsonObject basicInfoJson = jsonPayload.getAsJsonObject("basicInfo");

        eventId = jsonPayload.get("eventId").getAsString();

        // Entries are merged into the existing map rather than replacing it, so keys already
        // present stay unless overwritten.
        Map<String, Object> copyDetailsMap = GsonHelper.getGson().fromJson(detailsJson, details.getClass());
        if (copyDetailsMap != null)
        {
            details.putAll(copyDetailsMap);
        }

        Map<String, Object> copyBasicInfoMap = GsonHelper.getGson().fromJson(basicInfoJson, basicInfo.getClass());
        if (copyBasicInfoMap != null)
        {
            basicInfo.putAll(copyBasicInfoMap);
        }
    }

    @Override
    public void execute()
    {
        if (!SubsystemHelper.isInitialized())
        {
            // Returns without queueing or notifying observers, so an event tracked before
            // initialisation is dropped.
            return;
        }

        if (!Session.getInstance().has(Session.Entity.Type.USER))
        {
            queue();
            return;
        }

        final String url = "analytics/collect";
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setUseUriPrefix(false);
        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);

        // These puts change the field itself, so the keys remain in basicInfo across a retry and
        // appear in serialize.
        basicInfo.put("distinct_id", Session.getInstance().get(Session.Entity.Type.USER).getGuid());
        basicInfo.put("idfa", SystemInfo.getIdfa());

        final JsonObject innerEventObject = new JsonObject();
        innerEventObject.addProperty("k", eventId);
        innerEventObject.add("d", GsonHelper.createJsonObjectFromGenericMap(details));

        final JsonArray eventsArray = new JsonArray();
        // A request always carries exactly one event, e.g.
        // {"b":{...,"distinct_id":"u1"},"e":[{"k":"level_up","d":{...}}]}.
        eventsArray.add(innerEventObject);


        final JsonObject requestObject = new JsonObject();
        requestObject.add("b", GsonHelper.createJsonObjectFromGenericMap(basicInfo));
        requestObject.add("e", eventsArray);

        request.setRequestBody(requestObject.toString());
        request.setObserver(
                new CommunicationObserver(false)
                {
                    @Override
                    protected void onComplete(Communication communication)
                    {
                        // The response code is not inspected; any completed reply reports success.
                        callObserversOnSuccess();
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

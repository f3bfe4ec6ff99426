/*
 * Posts a score to a leaderboard for the current app. When the reply carries data.rank, it stores
 * that rank and reports success. execute holds the session lock named "SubmitLeaderboardScore"
 * from the session check until the request is handed to runOnMain, and releases it on both the
 * queued and the sent paths. Without an app and a user in the session, or after a transport
 * failure, the operation is queued. serialize keeps leaderboardId and score but not rank.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

public class SubmitLeaderboardScore extends QueueableOperation
{
    public String leaderboardId;
    public int score;
    /**
     * Filled only from a successful reply and not serialised, so a rebuilt operation starts with
     * rank 0.
     */
    public int rank;

    @Override
    public int getOperationType()
    {
        return 3;
    }

    @Override
    public String serialize()
    {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("leaderboardId", leaderboardId);
        jsonObject.addProperty("score", score);

        return jsonObject.toString();
    }

    @Override
    public void deserialize(final String value)
    {
        // Both keys are required; a missing one makes getAsString or getAsInt throw on the null
        // from get.
        JsonObject jsonObject = GsonHelper.parse(value).getAsJsonObject();
        leaderboardId = jsonObject.get("leaderboardId").getAsString();
        score = jsonObject.get("score").getAsInt();
    }

    @Override
    public void execute()
    {
        session.lock("SubmitLeaderboardScore");

        if (!session.isAppInSession() || !session.isUserInSession())
        {
            queue();
            // Unlock has to follow on every return path, or the named lock would stay held.
            session.unlock("SubmitLeaderboardScore");
            return;
        }

        // Example: app guid "g1" and leaderboardId "lb7" give
        // "games/g1/leaderboards/lb7/progress".
        String url = String.format("games/%s/leaderboards/%s/progress", session.get(Session.Entity.Type.APP).getGuid(), leaderboardId);
        GetSocialCommunication request = new GetSocialCommunication(url);

        request.setWAMPRequest(true);
        request.setOperation(GetSocialCommunication.Operation.CREATE);
        // The body is built by hand; a score of 1500 gives {"score":1500}.
        String body = "{\"score\":" + score + "}";
        request.setRequestBody(body);

        request.setObserver(new CommunicationObserver(false)
        {
            @Override
            protected void onComplete(Communication communication)
            {
                try
                {
                    JsonObject parsedData = communication.getResponseBodyAsJSONObject();
                    // A reply without data.rank, such as an error, throws NullPointerException, which
                    // is caught and fails the submission.
                    rank = parsedData.getAsJsonObject("data").get("rank").getAsInt();
                    callObserversOnSuccess();
                }
                catch (ParsingException | NullPointerException ex)
                {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication)
            {
                queue();
            }
        });
        runOnMain(request);
        // Released once the request is handed to runOnMain; the observer callbacks do not touch
        // the lock.
        session.unlock("SubmitLeaderboardScore");
    }
}

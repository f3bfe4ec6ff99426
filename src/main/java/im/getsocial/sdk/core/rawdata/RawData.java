/*
 * Reads a leaderboard, or a page of its scores, over WAMP and hands the reply text to an
 * OnRawDataListener without parsing it. Both public calls build a path under the session's APP
 * entry and go through read, which calls the communication's run directly on the calling thread
 * rather than posting it to the main looper.
 */
package im.getsocial.sdk.core.rawdata;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;

import java.nio.charset.StandardCharsets;

/**
 * Reads the app's leaderboards and hands on the back end's replies unparsed.
 */
public class RawData {

    public static void getLeaderboard(String leaderboardId, OnRawDataListener listener) {
        read(leaderboardUri(leaderboardId), null, listener);
    }

    public static void getLeaderboardScores(String leaderboardId, int offset, int count, int scoreType, OnRawDataListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("offset", offset);
        body.addProperty("count", count);
        // For example, offset 0, count 10 and score type 1 send
        // {"offset":0,"count":10,"score_type":1} to the leaderboard's scores path.
        body.addProperty("score_type", scoreType);
        read(leaderboardUri(leaderboardId) + "/scores", body.toString(), listener);
    }

    private static String leaderboardUri(String leaderboardId) {
        // The APP entry is turned into text by string concatenation.
        return "games/" + Session.getInstance().get(Session.Entity.Type.APP) + "/leaderboards/" + leaderboardId;
    }

    private static void read(String uri, String body, final OnRawDataListener listener) {
        GetSocialCommunication communication = new GetSocialCommunication(uri);
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.READ);
        communication.setRequestBody(body);
        communication.setObserver(new CommunicationObserver(false) {
            @Override
            protected void onComplete(Communication communication) {
                // The body is decoded as UTF-8 whatever the code is, so on a non-200 reply the
                // failure text is the back end's own error reply.
                String response = new String(communication.getResponseBody(), StandardCharsets.UTF_8);
                if (communication.getResponseCode() == 200) {
                    listener.onSuccess(response);
                } else {
                    listener.onFailure(response);
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                // When no response came, failure is reported with null instead of text.
                listener.onFailure(null);
            }
        });
        communication.run();
    }
}

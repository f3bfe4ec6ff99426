/*
 * Covers identity look-up, password reset, user properties, saves and leaderboards against the
 * back end. Some setup goes straight through backEnd.handle with an auth string, such as linking
 * an identity or posting another user's score, and SDK operations then read it back. Removing the
 * session user from backEnd.users makes later calls fail, since the back end no longer knows the
 * caller.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.resources.LeaderboardScore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UserDataTest extends BackEndTestCase {

    @Test
    public void identitiesAreFoundByGuidAndListedByProvider() {
        // The id holds the guid so it stays unique across users in the same back end, where a
        // look-up takes the first user with that id.
        String id = "fb-" + sessionUserGuid();
        backEnd.handle("PUT", "sessions/" + sessionUserGuid() + "/providers/facebook",
                "{\"info\":{\"user_id\":\"" + id + "\"},\"entity\":\"user\"}", sessionAuth());
        GetGuid getGuid = new GetGuid();
        getGuid.provider = "facebook";
        getGuid.id = id;
        assertTrue(run(getGuid));
        assertEquals(sessionUserGuid(), getGuid.guid);

        GetExternalIds getExternalIds = new GetExternalIds();
        assertTrue(run(getExternalIds));
        // Only the facebook identity has been linked for this user, so the map has that one entry.
        assertEquals(Map.of("facebook", id), getExternalIds.externalIds);
    }

    @Test
    public void passwordResetAndPropertiesReachTheBackEnd() {
        ForgotPassword forgotPassword = new ForgotPassword();
        forgotPassword.email = sessionUserGuid() + "@example.com";
        assertTrue(run(forgotPassword));
        assertTrue(backEnd.passwordResets.contains(sessionUserGuid() + "@example.com"));

        SetUserProperties setUserProperties = new SetUserProperties();
        setUserProperties.properties = new JsonObject();
        setUserProperties.properties.addProperty("level", 3);
        assertTrue(run(setUserProperties));
        assertEquals(3, backEnd.users.get(sessionUserGuid()).properties.get("level").getAsInt());

        backEnd.users.remove(sessionUserGuid());
        // With the user gone, the back end answers 401 to this auth, so the operation reports
        // failure.
        assertFalse(run(setUserProperties));
    }

    @Test
    public void savesAreStoredUnderTheirIdOrANewOne() {
        Save named = new Save();
        named.id = "slot-2";
        named.data = "named";
        Save unnamed = new Save();
        unnamed.data = "unnamed";
        // Both saves are sent without waiting. saves is the user's live map, so polling it shows
        // when both have arrived.
        OperationHandler.getInstance().execute(named);
        OperationHandler.getInstance().execute(unnamed);
        Map<String, String> saves = backEnd.users.get(sessionUserGuid()).saves;
        waitFor(() -> saves.size() == 2);
        assertEquals("named", saves.get("slot-2"));
        // The unnamed save is stored under an id the back end makes up, so only its value can be
        // checked.
        assertTrue(saves.containsValue("unnamed"));

        assertTrue(run(named));
        backEnd.users.remove(sessionUserGuid());
        assertFalse(run(named));
    }

    @Test
    public void scoreGetsItsRankAndTheBoardReadsBackInPages() {
        String board = "board-" + sessionUserGuid();
        String[] first = otherUser();
        String[] third = otherUser();
        String progress = "games/" + appGuid() + "/leaderboards/" + board + "/progress";
        backEnd.handle("POST", progress, "{\"score\":100}", first[1]);
        backEnd.handle("POST", progress, "{\"score\":50}", third[1]);
        backEnd.handle("POST", "following", "{\"entity\":\"" + third[0] + "\"}", sessionAuth());

        SubmitLeaderboardScore submit = new SubmitLeaderboardScore();
        submit.leaderboardId = board;
        submit.score = 70;
        assertTrue(run(submit));
        // The scores are 100, 70 and 50, and only one is higher than 70, so the rank is 2.
        assertEquals(2, submit.rank);

        GetLeaderboard getLeaderboard = new GetLeaderboard();
        getLeaderboard.leaderboardId = board;
        assertTrue(run(getLeaderboard));
        assertEquals(board, getLeaderboard.leaderboard.getId());
        assertEquals(3, getLeaderboard.leaderboard.getScoresCount());

        // Offset 1 and count 2 over all three scores skip the 100 and give ranks 2 and 3. Score
        // type 1 keeps only the session user and the users it follows, yet ranks are still counted
        // over the whole board.
        assertEquals(List.of(sessionUserGuid() + " 70 2", third[0] + " 50 3"), scores(board, 1, 2, 0));
        assertEquals(List.of(sessionUserGuid() + " 70 2", third[0] + " 50 3"), scores(board, 0, 5, 1));
    }

    private static List<String> scores(String board, int offset, int count, int scoreType) {
        GetLeaderboardScores getScores = new GetLeaderboardScores();
        getScores.leaderboardId = board;
        getScores.offset = offset;
        getScores.count = count;
        getScores.scoreType = scoreType;
        assertTrue(run(getScores));
        List<String> scores = new ArrayList<>();
        for (LeaderboardScore score : getScores.leaderboardScores) {
            scores.add(score.getUser().getGuid() + " " + score.getScore() + " " + score.getRank());
        }
        return scores;
    }
}

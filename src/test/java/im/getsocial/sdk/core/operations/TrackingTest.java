/*
 * Checks that push registration, install and invite tracking, and analytics events reach the back
 * end with the expected fields. The second test hands its operations to OperationHandler without
 * waiting, then polls the back end's lists until every record has arrived before checking their
 * contents. Each record is matched by a value holding the session user's guid, since other tests
 * may have left records in the same lists.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import backend.BackEnd;
import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;

public class TrackingTest extends BackEndTestCase {

    @Test
    public void pushTokenAndLanguageAreRegisteredAndUpdated() {
        UserPushNotificationsCreate create = new UserPushNotificationsCreate();
        create.token = "token-" + sessionUserGuid();
        assertTrue(run(create));
        // user is the back end's live User, so changes made by the operations show up in it.
        // Setting language here lets the update be seen overwriting it.
        BackEnd.User user = backEnd.users.get(sessionUserGuid());
        assertEquals("token-" + sessionUserGuid(), user.pushToken);
        user.language = "xx";
        assertTrue(run(new UserPushNotificationsUpdate()));
        // The update is expected to send the device's default language.
        assertEquals(Locale.getDefault().getLanguage(), user.language);
    }

    @Test
    public void installInvitesAndEventsAreRecorded() {
        TrackInstall install = new TrackInstall();
        install.referrer = "ref-" + sessionUserGuid();
        TrackInvitesSent sent = new TrackInvitesSent();
        sent.provider = "sms";
        sent.inviteId = "invite-" + sessionUserGuid();
        sent.inviteUserProviderIds = new JsonArray();
        sent.inviteUserProviderIds.add("555-0100");
        TrackInvitesReceived received = new TrackInvitesReceived();
        received.provider = "email";
        received.inviteIds = new JsonArray();
        received.inviteIds.add("invite-" + sessionUserGuid());
        TrackEvent event = new TrackEvent("level_up", Map.of("level", 3), Map.of("source", "test"));
        for (OperationBase operation : new OperationBase[] {install, sent, received, event}) {
            // Unlike run, execute does not wait for the result, so all four operations may still
            // be in flight after this loop.
            OperationHandler.getInstance().execute(operation);
        }

        String me = sessionUserGuid();
        waitFor(() -> {
            JsonObject installed = find(backEnd.installs, entry -> install.referrer.equals(entry.get("referrer").getAsString()));
            // A non-empty referrer gets the install a token, and seeing that token in
            // confirmedTokens means it was also sent back for confirmation.
            return installed != null && backEnd.confirmedTokens.contains(installed.get("token").getAsString())
                    && find(backEnd.invitesSent, entry -> sent.inviteId.equals(entry.get("invite_id").getAsString())) != null
                    && find(backEnd.invitesReceived, entry -> me.equals(entry.get("user").getAsString())) != null
                    && find(backEnd.events, entry -> me.equals(entry.getAsJsonObject("b").get("distinct_id").getAsString())) != null;
        });
        assertEquals(appGuid(), find(backEnd.installs, entry -> install.referrer.equals(entry.get("referrer").getAsString())).get("guid_game").getAsString());
        assertEquals("[\"555-0100\"]", find(backEnd.invitesSent, entry -> sent.inviteId.equals(entry.get("invite_id").getAsString()))
                .get("invite_user_provider_ids").toString());
        assertEquals("email", find(backEnd.invitesReceived, entry -> me.equals(entry.get("user").getAsString())).get("provider").getAsString());
        // The back end copies the batch's "b" object into each event. So distinct_id and the
        // "source" value sit under "b", the event name under "k" and the level under "d".
        JsonObject tracked = find(backEnd.events, entry -> me.equals(entry.getAsJsonObject("b").get("distinct_id").getAsString()));
        assertEquals("level_up", tracked.get("k").getAsString());
        assertEquals(3, tracked.getAsJsonObject("d").get("level").getAsInt());
        assertEquals("test", tracked.getAsJsonObject("b").get("source").getAsString());
    }

    /**
     * Locked on the back end because requests may be appending to these lists while waitFor polls
     * them. Returns null when no entry matches.
     */
    private JsonObject find(List<JsonObject> entries, Predicate<JsonObject> matches) {
        synchronized (backEnd) {
            return entries.stream().filter(matches).findFirst().orElse(null);
        }
    }
}

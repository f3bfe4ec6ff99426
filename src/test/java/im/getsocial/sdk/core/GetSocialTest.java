/*
 * Checks that init opens a session for a new user whose secret is the SHA-1 of that user's salt
 * followed by the password, with the WAMP client connected. It then checks that a second init
 * resumes the same user and adds no user to the backend.
 */
package im.getsocial.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackEnd;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GetSocialTest extends BackEndTestCase {

    @Test
    public void initOpensSessionForNewUserThenResumesIt() {
        Session session = Session.getInstance();
        assertEquals(backEnd.apps.get(APP_KEY).guid, session.get(Session.Entity.Type.APP).getGuid());
        BackEnd.User user = backEnd.users.get(sessionUserGuid());
        assertEquals(BackEnd.sha1(user.salt + user.password), session.get(Session.Entity.Type.USER).getSecret());
        List<GSWAMPClient.ConnectionState> states = new ArrayList<>();
        // The test expects subscribe to report the current state at once, so index 0 is the state
        // at this moment.
        GSWAMPClient.getInstance().getConnectionState().subscribe(states::add);
        assertEquals(GSWAMPClient.ConnectionState.CONNECTED, states.get(0));

        // The user count taken before the second init shows that init reused the stored user
        // instead of registering another.
        int users = backEnd.users.size();
        assertNull(init().error);
        assertEquals(user.guid, sessionUserGuid());
        assertEquals(users, backEnd.users.size());
    }
}

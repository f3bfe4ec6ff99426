package im.getsocial.sdk.core.util;

import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;

import java.io.IOException;

public class CommunicationExceptionUtil {
    /**
     * Without a connection to the back end the failure is taken as a connection failure
     * (an IOException); otherwise the exception stays as it is.
     */
    public static Exception guessException(Exception exception) {
        if (!GSWAMPClient.getInstance().isConnected()) {
            return new IOException("Not connected to the back end", exception);
        }
        return exception;
    }
}

/*
 * Holds one process-wide WAMP client and publishes its state through a subject that starts at
 * DISCONNECTED. connect replaces any earlier client with a fresh one that never reconnects by
 * itself, and maps that client's status changes onto the subject and the caller's callback;
 * disconnect closes and drops it. call sends verb, URI and body as positional arguments with auth
 * as a keyword argument, and works only while the state is CONNECTED. The client field is guarded
 * by this object's lock, but the remote call runs outside it.
 */
package im.getsocial.sdk.core.communication.wamp;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.callback.OperationVoidCallback;
import im.getsocial.sdk.core.util.Log;

import java.io.IOException;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import ws.wamp.jawampa.Reply;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/**
 * The SDK's WAMP connection to the back end's router, whose procedure "api" answers every request.
 * The router's address is the setting getsocial.wamp.url.
 */
public class GSWAMPClient {
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Read once, when the class loads, from a JVM system property.
     */
    private static final String URL = System.getProperty("getsocial.wamp.url", "ws://localhost:8090/ws");
    private static final String REALM = "getsocial";
    private static final String PROCEDURE = "api";
    private static final GSWAMPClient instance = new GSWAMPClient();

    private final BehaviorSubject<ConnectionState> connectionState = BehaviorSubject.create(ConnectionState.DISCONNECTED);
    private WampClient client;

    public static GSWAMPClient getInstance() {
        return instance;
    }

    public boolean isConnected() {
        return connectionState.getValue() == ConnectionState.CONNECTED;
    }

    /**
     * The current state, then each change.
     */
    public Observable<ConnectionState> getConnectionState() {
        // Repeated equal states, such as the DISCONNECTED that each disconnect emits, reach
        // subscribers only once.
        return connectionState.distinctUntilChanged();
    }

    /**
     * Opens the connection unless it is open; the callback hears whether the router was reached.
     */
    public synchronized void connect(final OperationVoidCallback callback) {
        if (client != null && isConnected()) {
            callback.onSuccess();
            return;
        }
        // Closes any client still connecting, so its late status events are ignored below.
        disconnect();
        final WampClient wampClient;
        try {
            wampClient = new WampClientBuilder()
                    .withConnectorProvider(new NettyWampClientConnectorProvider())
                    .withUri(URL)
                    .withRealm(REALM)
                    .withNrReconnects(0)
                    .build();
        } catch (Exception e) {
            callback.onFailure(e);
            return;
        }
        client = wampClient;
        // An array so the listener can change it; until a connecting state has been seen, other
        // non-connected states are ignored.
        final boolean[] attempted = {false};
        wampClient.statusChanged().subscribe(new Action1<WampClient.State>() {
            @Override
            public void call(WampClient.State status) {
                synchronized (GSWAMPClient.this) {
                    // Events from a client that a later connect or disconnect replaced are
                    // dropped.
                    if (client != wampClient) {
                        return;
                    }
                    if (status instanceof WampClient.ConnectingState) {
                        attempted[0] = true;
                        connectionState.onNext(ConnectionState.CONNECTING);
                    } else if (status instanceof WampClient.ConnectedState) {
                        connectionState.onNext(ConnectionState.CONNECTED);
                        callback.onSuccess();
                    } else if (attempted[0]) {
                        boolean wasConnected = isConnected();
                        // Any end, before or after opening, clears the client and publishes
                        // DISCONNECTED; only a client that never connected reports failure, since
                        // one that did already reported success.
                        disconnect();
                        if (!wasConnected) {
                            callback.onFailure(new IOException("Could not connect to " + URL));
                        }
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                Log.w("WAMP connection ended: " + error);
            }
        });
        wampClient.open();
    }

    public synchronized void disconnect() {
        if (client != null) {
            client.close();
            client = null;
        }
        connectionState.onNext(ConnectionState.DISCONNECTED);
    }

    /**
     * Calls the back end's procedure with the request; the callback gets the reply body.
     */
    public void call(String verb, String uri, String body, String auth, final OperationCallback<String> callback) {
        WampClient wampClient;
        synchronized (this) {
            // Only the reference is read under the lock, so a slow call does not block connect or
            // disconnect.
            wampClient = isConnected() ? client : null;
        }
        if (wampClient == null) {
            callback.onFailure(new IOException("Not connected"));
            return;
        }
        ArrayNode arguments = JsonNodeFactory.instance.arrayNode().add(verb).add(uri).add(body);
        ObjectNode keywordArguments = JsonNodeFactory.instance.objectNode();
        if (auth != null) {
            keywordArguments.put("auth", auth);
        }
        wampClient.call(PROCEDURE, arguments, keywordArguments).subscribe(new Action1<Reply>() {
            @Override
            public void call(Reply reply) {
                // The reply body is the first positional result, read as text.
                callback.onSuccess(reply.arguments().get(0).asText());
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                // Throwables that are not Exceptions are wrapped to fit the callback.
                callback.onFailure(error instanceof Exception ? (Exception) error : new Exception(error));
            }
        });
    }
}

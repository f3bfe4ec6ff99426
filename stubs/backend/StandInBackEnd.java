// Stand-in for the SDK's back end, which cannot be had: serves BackEnd over a WAMP router (realm
// "getsocial", one procedure "api") and a small HTTP server (/api/ and /images/), at the addresses
// of the settings getsocial.wamp.url and getsocial.api.url. Tests start it in-process with start().
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class StandInBackEnd {

    private static StandInBackEnd running;

    public final BackEnd backEnd;
    public final String wampUrl, apiUrl;
    private final HttpServer http;
    private final WampRouter router;
    private final SimpleWampWebsocketListener listener;
    private final WampClient callee;

    /** Starts the back end once per JVM; returns when the "api" procedure answers calls. */
    public static synchronized StandInBackEnd start() throws Exception {
        if (running == null) {
            running = new StandInBackEnd();
        }
        return running;
    }

    private StandInBackEnd() throws Exception {
        wampUrl = System.getProperty("getsocial.wamp.url", "ws://localhost:8090/ws");
        apiUrl = System.getProperty("getsocial.api.url", "http://localhost:8091/api/");
        backEnd = new BackEnd(apiUrl);

        URI api = URI.create(apiUrl);
        http = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
        http.createContext(api.getPath(), exchange -> serveApi(exchange, api.getPath()));
        http.createContext("/images/", this::serveImage);
        http.start();

        router = new WampRouterBuilder().addRealm("getsocial").build();
        listener = new SimpleWampWebsocketListener(router, URI.create(wampUrl), null);
        listener.start();

        callee = new WampClientBuilder()
                .withConnectorProvider(new NettyWampClientConnectorProvider())
                .withUri(wampUrl)
                .withRealm("getsocial")
                .withInfiniteReconnects()
                .withReconnectInterval(1, TimeUnit.SECONDS)
                .build();
        callee.statusChanged()
                .filter(state -> state instanceof WampClient.ConnectedState)
                .subscribe(state -> callee.registerProcedure("api").subscribe(this::answer));
        callee.open();
        awaitRegistration();
    }

    /**
     * jawampa tells no one when a registration is done, so this calls "api" until it answers
     * (an empty path: a 404 reply that changes nothing).
     */
    private void awaitRegistration() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            try {
                callee.call("api", "GET", "", "").timeout(2, TimeUnit.SECONDS).toBlocking().first();
                return;
            } catch (RuntimeException notYet) {
                if (System.currentTimeMillis() > deadline) {
                    stop();
                    throw new IllegalStateException("the procedure api was not registered", notYet);
                }
                Thread.sleep(100);
            }
        }
    }

    private void answer(Request request) {
        ArrayNode args = request.arguments();
        JsonNode auth = request.keywordArguments() == null ? null : request.keywordArguments().get("auth");
        JsonObject reply = backEnd.handle(text(args, 0), text(args, 1), text(args, 2),
                auth == null || auth.isNull() ? null : auth.asText());
        request.reply(reply.toString());
    }

    private static String text(ArrayNode args, int index) {
        JsonNode node = args == null ? null : args.get(index);
        return node == null || node.isNull() ? null : node.asText();
    }

    private void serveApi(HttpExchange exchange, String prefix) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(prefix.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject reply = backEnd.handle(exchange.getRequestMethod(), path, body,
                exchange.getRequestHeaders().getFirst("Authorization"));
        send(exchange, reply.get("responseCode").getAsInt(), "application/json",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/images/".length());
        byte[] bytes;
        String type;
        synchronized (backEnd) {
            bytes = backEnd.images.get(id);
            type = backEnd.imageTypes.get(id);
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, type, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        synchronized (StandInBackEnd.class) {
            if (running == this) {
                running = null;
            }
        }
        http.stop(0);
        callee.close().toBlocking().lastOrDefault(null);
        router.close().toBlocking().lastOrDefault(null);
        listener.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInBackEnd backEnd = start();
        System.out.println("Stand-in back end: WAMP " + backEnd.wampUrl + " (realm getsocial), HTTP " + backEnd.apiUrl);
        Thread.currentThread().join();
    }
}

/*
 * Performs one HTTP request synchronously in run and records its status code and body for the
 * observer. A GET that allows cache reads is first answered from Cache, and a fresh 200 answer to
 * such a GET is stored back there. Subclasses supply the URL and may call completeFromCache,
 * complete and fail themselves, so answers from other transports take the same path.
 */
package im.getsocial.sdk.core.communication;

import com.google.gson.JsonParseException;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request, made on the calling thread by run(); its observer hears onComplete for any
 * response and onFailure when none came.
 */
public abstract class Communication implements Runnable {
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * GET by default, so a request sends a body only after setMethod picks another method.
     */
    protected Method method = Method.GET;
    protected String requestBody;
    /**
     * Copied onto the connection in run; subclasses fill it before calling super.run.
     */
    protected final Map<String, String> requestHeaders = new HashMap<>();
    private CommunicationObserver observer;
    private boolean useCacheRead;
    private byte[] responseBody;
    private int responseCode;

    public Communication() {
    }

    public abstract String getUrl();

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public void setObserver(CommunicationObserver observer) {
        this.observer = observer;
    }

    public void setUseCacheRead(boolean useCacheRead) {
        this.useCacheRead = useCacheRead;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    public JsonObject getResponseBodyAsJSONObject() throws ParsingException {
        if (responseBody == null) {
            throw new ParsingException("No response body");
        }
        try {
            return GsonHelper.parseToJsonObject(new String(responseBody, StandardCharsets.UTF_8));
        } catch (JsonParseException | IllegalStateException e) {
            throw new ParsingException(e);
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void run() {
        if (completeFromCache()) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (requestBody != null && method != Method.GET) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it overrides any Content-Type put in
                // requestHeaders.
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(requestBody.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any HTTP status counts as a response: 4xx and 5xx answers still go to complete with
            // their error body, and only an IOException leads to fail.
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // A status with no readable stream completes with an empty body rather than null.
            complete(code, in == null ? new byte[0] : readAll(in));
        } catch (IOException e) {
            Log.w("No response from " + getUrl() + ": " + e);
            fail();
        }
    }

    /**
     * Answers a cache-reading GET from the cache when it holds the response.
     */
    protected boolean completeFromCache() {
        byte[] cached = useCacheRead && method == Method.GET ? Cache.getInstance().get(getUrl(), requestBody) : null;
        if (cached != null) {
            // A cached answer is reported as 200, and complete then stores it again under the same
            // key.
            complete(200, cached);
        }
        return cached != null;
    }

    protected void complete(int code, byte[] body) {
        responseCode = code;
        responseBody = body;
        // Only 200 answers are stored, so an error body is never served from the cache later.
        if (useCacheRead && method == Method.GET && code == 200) {
            Cache.getInstance().cache(getUrl(), requestBody, body);
        }
        // Code and body are set before the observer is told, so it can read them from this object.
        if (observer != null) {
            observer.notifyComplete(this);
        }
    }

    protected void fail() {
        if (observer != null) {
            observer.notifyFailure(this);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // The try closes the stream once it is drained or a read fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}

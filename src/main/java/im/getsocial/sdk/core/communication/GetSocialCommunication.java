/*
 * Extends Communication for requests to the back end: the URL is GetSocial.API plus buildUri
 * unless the prefix is turned off, and run first checks that the session holds each required
 * entity. It then sends the session user's guid and secret, either as the Authorization header
 * over HTTP or as the auth keyword over WAMP. A WAMP reply goes through complete with the body's
 * responseCode as its status. The error getters read the parsed body and return fallbacks when it
 * is missing or has no error object.
 */
package im.getsocial.sdk.core.communication;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.callback.OperationCallback;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.util.GsonHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the back end at a URI below GetSocial.API, sent over WAMP or over HTTP. Either way
 * it carries who the session user is, and the reply is {"responseCode": N, "data": ...}.
 */
public class GetSocialCommunication extends Communication {
    public enum Operation {
        CREATE(Method.POST),
        READ(Method.GET),
        UPDATE(Method.PUT),
        DELETE(Method.DELETE);

        private final Method method;

        Operation(Method method) {
            this.method = method;
        }
    }

    private String uri;
    private boolean wampRequest;
    private boolean useUriPrefix = true;
    /**
     * Empty by default, so a request needs nothing from the session unless told otherwise.
     */
    private Session.Entity.Type[] sessionRequirements = new Session.Entity.Type[0];

    public GetSocialCommunication() {
    }

    public GetSocialCommunication(String uri) {
        this.uri = uri;
    }

    public void setOperation(Operation operation) {
        setMethod(operation.method);
    }

    public void setWAMPRequest(boolean wampRequest) {
        this.wampRequest = wampRequest;
    }

    public void setPreferCache(boolean preferCache) {
        setUseCacheRead(preferCache);
    }

    public void setUseUriPrefix(boolean useUriPrefix) {
        this.useUriPrefix = useUriPrefix;
    }

    public void setSessionRequirements(Session.Entity.Type[] sessionRequirements) {
        this.sessionRequirements = sessionRequirements;
    }

    /**
     * Called with the session entities that a request needs and lacks, before it fails.
     */
    protected void onMissingSessionRequirements(List<Session.Entity.Type> missingSessionEntities) {
    }

    /**
     * By default the URI given to the constructor, or null if none was given.
     */
    public String buildUri() {
        return uri;
    }

    @Override
    public String getUrl() {
        return (useUriPrefix ? GetSocial.API : "") + buildUri();
    }

    /**
     * The body's responseCode, or 0 when there is none.
     */
    public int getApiResponseCode() {
        JsonObject body = getBodyOrNull();
        return body == null ? 0 : GsonHelper.asInt(body.get("responseCode"), 0);
    }

    public String getErrorMessage() {
        JsonObject error = getError();
        // Without an error object the message is a fixed text; with one that has no message it is
        // null.
        return error == null ? "No response from the back end" : GsonHelper.asString(error.get("message"), null);
    }

    public int getErrorCode() {
        JsonObject error = getError();
        // The code falls back to the body's responseCode, e.g. {"responseCode": 404, "error":
        // {"message": "Gone"}} gives 404.
        return error == null ? getApiResponseCode() : GsonHelper.asInt(error.get("code"), getApiResponseCode());
    }

    @Override
    public void run() {
        List<Session.Entity.Type> missing = new ArrayList<>();
        for (Session.Entity.Type type : sessionRequirements) {
            if (!Session.getInstance().has(type)) {
                missing.add(type);
            }
        }
        // Any missing entity stops the request before it is sent: the hook hears all missing types
        // at once and the observer gets a failure.
        if (!missing.isEmpty()) {
            onMissingSessionRequirements(missing);
            fail();
            return;
        }
        Session.Entity user = Session.getInstance().get(Session.Entity.Type.USER);
        // Without a session user no credentials are sent; otherwise the value is guid, a colon,
        // then the secret.
        String auth = user == null ? null : user.getGuid() + ":" + user.getSecret();
        if (!wampRequest) {
            if (auth != null) {
                requestHeaders.put("Authorization", auth);
            }
            super.run();
        } else if (!completeFromCache()) {
            GSWAMPClient.getInstance().call(method.name(), buildUri(), requestBody, auth, new OperationCallback<String>() {
                @Override
                public void onSuccess(String reply) {
                    JsonObject body = GsonHelper.parseToJsonObject(reply);
                    // The status is the body's responseCode, 0 when absent, so only a WAMP reply
                    // whose body says 200 is cached.
                    complete(GsonHelper.asInt(body.get("responseCode"), 0), reply.getBytes(StandardCharsets.UTF_8));
                }

                @Override
                public void onFailure(Exception exception) {
                    fail();
                }
            });
        }
    }

    private JsonObject getBodyOrNull() {
        try {
            return getResponseBodyAsJSONObject();
        } catch (ParsingException e) {
            return null;
        }
    }

    private JsonObject getError() {
        JsonObject body = getBodyOrNull();
        return body == null || !body.has("error") ? null : body.getAsJsonObject("error");
    }
}

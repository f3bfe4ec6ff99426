/*
 * Reads the external auth-provider ids linked to a user for the current app, as a map from
 * provider key to id string. With no user id given, it falls back to the user in session and fails
 * at once if there is none. The session is locked while the request is set up and dispatched, and
 * the finally block unlocks it even if that throws. The reply's data object is copied entry by
 * entry into externalIds before observers hear of success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GetExternalIds extends Operation {
  public String getSocialUserId;
  public Map<String, String> externalIds;

  @Override
  public void execute() {
    session.lock("GetExternalIds");
    try {
      if (getSocialUserId == null) {
        if (!session.isUserInSession()) {
          callObserversOnFailure();
          return;
        }
        // The resolved id is stored back in the field, so a later run of this object reuses it.
        getSocialUserId = session.get(Session.Entity.Type.USER).getGuid();
      }

      GetSocialCommunication communication = new GetSocialCommunication("users/" + getSocialUserId + "/games/" + session
          .get(Session.Entity.Type.APP).getGuid() + "/authproviders");
      communication.setWAMPRequest(true);
      communication.setObserver(new CommunicationObserver(false) {
        @Override
        protected void onComplete(final Communication communication) {
          try {
            Map<String, String> externalIdsMap = new HashMap<>();
            JsonObject data = communication.getResponseBodyAsJSONObject().getAsJsonObject("data");
            Set<Map.Entry<String, JsonElement>> entrySet = data.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
              externalIdsMap.put(entry.getKey(), entry.getValue().getAsString());
            }
            externalIds = externalIdsMap;
            callObserversOnSuccess();
          } catch (ParsingException e) {
            callObserversOnFailure();
          }
        }

        @Override
        protected void onFailure(final Communication communication) {
          callObserversOnFailure();
        }
      });
      runOnMain(communication);
    } finally {
      session.unlock("GetExternalIds");
    }
  }
}

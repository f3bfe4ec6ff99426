/*
 * Looks up the GetSocial user guid for an id from an external auth provider with a WAMP read on
 * users/authprovider/<provider>/<id>. The reply's responseCode field decides the result. 200 reads
 * data.guid_user into guid, and 404 sets guid to null but still reports success, so an unknown
 * user is not an error. Any other code reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class GetGuid extends Operation {
  public String guid;
  public String provider;
  public String id;

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("users/authprovider/" + provider + "/" + id);
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);
    // A cached reply may be used instead of a fresh read from the server.
    communication.setPreferCache(true);
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        try {
          JsonObject jsonResponse = communication.getResponseBodyAsJSONObject();
          int responseCode = jsonResponse.get("responseCode").getAsInt();
          if (responseCode == 200) {
            guid = jsonResponse.getAsJsonObject("data").get("guid_user").getAsString();
            callObserversOnSuccess();
          } else if (responseCode == 404) {
            guid = null;
            callObserversOnSuccess();
          } else {
            callObserversOnFailure();
          }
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
  }
}

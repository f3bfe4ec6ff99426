/*
 * Asks the server to start a password reset for the given email, through a WAMP create request on
 * the resetpassword resource. The responseCode field in the JSON body, not the transport status,
 * decides the result. A body that cannot be parsed or a transport failure also reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;

public class ForgotPassword extends Operation {
  public String email;

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("resetpassword");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.CREATE);
    JsonObject body = new JsonObject();
    // A null email is still sent; Gson writes the property as JSON null.
    body.addProperty("email", email);
    communication.setRequestBody(body.toString());
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        try {
          // Success is read from the body's responseCode field, not the HTTP status, and only 201
          // counts. A missing field fails too.
          if (communication.getResponseBodyAsJSONObject().get("responseCode").getAsInt() == 201) {
            callObserversOnSuccess();
          } else {
            callObserversOnFailure();
          }
        } catch (ParsingException | NullPointerException e) {
          e.printStackTrace();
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

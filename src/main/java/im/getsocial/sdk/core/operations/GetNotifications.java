/*
 * Reads one page of the session user's notifications over WAMP: execute sends the page window as a
 * limit array, and the reply is parsed into notifications before the observer hears success.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Notification;
import im.getsocial.sdk.core.util.Log;

/**
 * Reads the session user's notifications, newest first.
 */
public class GetNotifications extends Operation {
  /**
   * Set offset and count before execute; with the defaults the body is {"limit":[0,20]}, which
   * asks for the first twenty.
   */
  public int offset = 0;
  public int count = 20;
  /**
   * Null until a reply is parsed; read it in onSuccess, which runs on the thread that completed
   * the request.
   */
  public ResourceFactory<Notification> notifications;

  @Override
  public void execute() {
    final GetSocialCommunication communication = new GetSocialCommunication("notifications");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject json = new JsonObject();
    JsonArray limit = new JsonArray();
    limit.add(offset);
    limit.add(count);
    json.add("limit", limit);
    communication.setRequestBody(json.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        // The response code is not checked, so any reply that parses counts as success; only a
        // ParsingException turns a reply into a failure.
        try {
          notifications = new ResourceFactory<>(Notification.class, communication.getResponseBodyAsJSONObject());
          callObserversOnSuccess();
        } catch (ParsingException e) {
          Log.e(getClass().getSimpleName(), e, e.getMessage());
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

/*
 * Reads one page of comments on a target through a WAMP read on activities, paged around an anchor
 * comment. The constructor fixes the target, the anchor and the direction, and execute builds the
 * body from them. On HTTP 200 the reply is parsed into comments and its order reversed before
 * observers hear of success. Other status codes, parse errors and transport failures report
 * failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetComments extends Operation {
  /**
   * Page size for every request, whether the first page or one before or after an anchor.
   */
  private static final int COUNT = 5;
  public Communication communication;
  public ResourceFactory<Activity> comments;

  private boolean newer;
  private String targetID;
  private String anchorID;
  /**
   * A null anchorID asks for the first page; newer matters only when an anchor is given.
   */
  public GetComments(String targetID, String anchorID, boolean newer) {
    this.targetID = targetID;
    this.newer = newer;
    this.anchorID = anchorID;
  }

  @Override
  public void execute() {
    final GetSocialCommunication communication = new GetSocialCommunication("activities");
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);
    JsonObject json = new JsonObject();

    // The first page sends "limit" and later pages "count". Later pages send afterID when newer is
    // true, otherwise beforeID.
    if (anchorID == null) {
      json.addProperty("limit", COUNT);
    } else {
      json.addProperty((newer ? "afterID" : "beforeID"), anchorID);
      json.addProperty("count", COUNT);
    }
    json.addProperty("target", targetID);

    communication.setRequestBody(json.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        if (communication.getResponseCode() == 200) {
          try {
            JsonObject response = communication.getResponseBodyAsJSONObject();
            comments = new ResourceFactory<>(Activity.class, response);
            // The list is flipped after parsing, so observers see the reverse of the server's
            // order.
            comments.reverse();
            callObserversOnSuccess();
          } catch (ParsingException e) {
            Log.e(getClass().getSimpleName(), e, e.getMessage());
            callObserversOnFailure();
          }
        } else {
          onFailure(communication);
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

/*
 * Fetches one activity by guid over WAMP from activities/<guid> and stores the first parsed item
 * in the activity field before telling observers of success. A parse error or a transport failure
 * reports failure and leaves activity unchanged.
 */
package im.getsocial.sdk.core.operations;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

public class GetActivity extends Operation {
  public Activity activity;
  public String guid;

  @Override
  public void execute() {
    GetSocialCommunication communication = new GetSocialCommunication("activities/" + guid);
    communication.setWAMPRequest(true);
    // Cached data is not preferred here, unlike GetGuid, which sets this to true.
    communication.setPreferCache(false);
    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        try {
          ResourceFactory<Activity> resourceFactory = new ResourceFactory<>(Activity.class, communication
              .getResponseBodyAsJSONObject());
          // Only the first resource is kept; any further items in the reply are dropped.
          activity = resourceFactory.get(0);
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

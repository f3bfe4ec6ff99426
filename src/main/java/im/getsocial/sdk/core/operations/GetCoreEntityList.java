/*
 * Reads a page of entities tied to a guid, chosen by the list field: the likers of an activity, or
 * the users who follow or are followed by a user. A WAMP read is sent with a limit pair of offset
 * and count. Each item of the reply's data array becomes a CoreEntity in coreEntities. Any
 * exception while reading the reply, such as a missing data array or an entity that is not a
 * CoreEntity, reports failure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.Entity;
import im.getsocial.sdk.core.util.Log;

public class GetCoreEntityList extends Operation {
  public enum EntityListType {
    FOLLOWING,
    FOLLOWERS,
    LIKERS
  }

  public String guid;
  public EntityListType list;
  public int offset = 0;
  public int count = 20;
  public ResourceFactory<CoreEntity> coreEntities;

  @Override
  public void execute() {
    String uri = null;
    // list must be set before execute; a null value throws NullPointerException from this switch.
    switch (list) {
      case LIKERS:
        uri = "activities/" + guid + "/likes";
        break;
      case FOLLOWERS:
        uri = "users/" + guid + "/followers/users";
        break;
      case FOLLOWING:
        uri = "users/" + guid + "/following/users";
        break;
    }

    final GetSocialCommunication communication = new GetSocialCommunication(uri);
    communication.setWAMPRequest(true);
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject json = new JsonObject();
    // Sent as [offset, count]; the defaults give [0, 20], the first twenty entries.
    JsonArray limit = new JsonArray();
    limit.add(offset);
    limit.add(count);
    json.add("limit", limit);

    communication.setRequestBody(json.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        // A new factory is made on each reply, so an entity from an earlier call never mixes in. A
        // failure partway through still leaves the entities added so far here.
        coreEntities = new ResourceFactory<>(CoreEntity.class);
        try {
          JsonArray data = communication.getResponseBodyAsJSONObject().getAsJsonArray("data");
          int size = data.size();
          for (int i = 0; i < size; i++) {
            coreEntities.add((CoreEntity) Entity.getEntity(data.get(i).getAsJsonObject()));
          }
          callObserversOnSuccess();
        } catch (Exception e) {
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

/*
 * Reads one page of activities from a named group of the current app's feed through a WAMP read.
 * The uri is built from the session's APP entity only when the request asks for it. The
 * constructor fixes the anchor, the direction, the known total and the group. execute adds the
 * client's time-zone offset and the current time in seconds to the body. On reply the whole body
 * is parsed into activities before observers hear of success; a parse error or a transport failure
 * reports failure.
 */
package im.getsocial.sdk.core.operations;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.resource.ParsingException;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;
import im.getsocial.sdk.core.util.Log;

import java.util.List;
import java.util.TimeZone;

public class GetDiscussions extends Operation {
  private static final String TAG = GetDiscussions.class.getName();

  private static final int COUNT = 15;
  public ResourceFactory<Activity> activities;

  private boolean newer;
  private String anchorID;
  private int totalCount;

  private String group;
  public GetDiscussions(String anchorID, boolean newer, int totalCount, String group) {
    this.anchorID = anchorID;
    this.newer = newer;
    this.totalCount = totalCount;

    // A null or blank group falls back to recent; any other name is URI-encoded, so "top games"
    // becomes "top%20games".
    if (group == null || group.trim().isEmpty()) {
      this.group = "recent";
    } else {
      this.group = Uri.encode(group);
    }
  }

  @Override
  public void execute() {

    final GetSocialCommunication communication = new GetSocialCommunication() {
      @Override
      public String buildUri() {
        return "games/" + GetDiscussions.this.session.get(Session.Entity.Type.APP) + "/activities/"
            + GetDiscussions.this.group;
      }

      @Override
      protected void onMissingSessionRequirements(List<Session.Entity.Type> missingSessionEntities) {
        Log.d(TAG, "onMissingSessionRequirements called");
      }
    };
    communication.setWAMPRequest(true);
    // The request needs an APP entity in the session; when it is missing, the override above only
    // logs.
    communication.setSessionRequirements(new Session.Entity.Type[] {Session.Entity.Type.APP});
    communication.setOperation(GetSocialCommunication.Operation.READ);

    JsonObject json = new JsonObject();

    if (anchorID == null) {
      // The first page asks for [0, 15]; later pages name the anchor and send a count instead.
      JsonArray limit = new JsonArray();
      limit.add(0);
      limit.add(COUNT);
      json.add("limit", limit);
    } else {
      json.addProperty((newer ? "afterID" : "beforeID"), anchorID);
      json.addProperty("count", COUNT);
    }
    json.addProperty("totalCount", totalCount);

    TimeZone timeZone = TimeZone.getDefault();
    // The offset now, daylight saving included. UTC+1 sends 7200 seconds in summer.
    json.addProperty("offsetFromGMT", timeZone.getOffset(System.currentTimeMillis()) / 1000);
    // Whole seconds since the epoch, truncated by integer division.
    json.addProperty("timestamp", System.currentTimeMillis() / 1000);

    communication.setRequestBody(json.toString());

    communication.setObserver(new CommunicationObserver(false) {
      @Override
      protected void onComplete(final Communication communication) {
        try {
          activities = new ResourceFactory<>(Activity.class, communication.getResponseBodyAsJSONObject());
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

/*
 * Posts an activity or a comment to a target through a WAMP create request on the activities
 * resource, with an optional image, button text, action, text and comma-separated tags. A
 * non-empty comment first goes through GetSocial's user-generated content hook, which may rewrite
 * it or return null to stop the post. The body nests the properties object as a JSON string inside
 * the outer object, next to owner, target and tags. Observers hear of success only on HTTP 200;
 * any other code, a transport failure or an exception while building the request reports failure.
 */
package im.getsocial.sdk.core.operations;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.util.Log;

import java.util.Arrays;
import java.util.List;

public class Discuss extends Operation {
  public String image;
  public String buttonText;
  public String action;
  public String comment;
  public String target;
  public String tags;
  /**
   * Set to true only when the content hook returns null; other failures leave it as it was.
   */
  public boolean contentNotApproved = false;

  @Override
  public void execute() {
    try {
      JsonArray tagsArray = new JsonArray();
      if (tags != null) {
        // Each piece is trimmed, so "a, b" gives "a" and "b"; an inner gap as in "a,,b" stays in
        // as an empty tag.
        List<String> tagsList = Arrays.asList(tags.split(","));
        for (String tag : tagsList) {
          tagsArray.add(tag.trim());
        }
      }

      final GetSocialCommunication communication = new GetSocialCommunication("activities");
      communication.setWAMPRequest(true);
      communication.setOperation(GetSocialCommunication.Operation.CREATE);

      JsonObject json = new JsonObject();
      JsonObject properties = new JsonObject();

      if (image != null) {
        JsonArray images = new JsonArray();
        images.add(image);
        properties.add("image_list", images);
      }
      if (buttonText != null) {
        properties.addProperty("button_text", buttonText);
      }
      if (action != null) {
        properties.addProperty("action", action);
      }

      String changedUserMessage = null;
      if (comment != null && !comment.isEmpty()) {
        // Text aimed at the app's own guid counts as an activity; any other target counts as a
        // comment.
        GetSocial.ContentSource contentSource = TextUtils.equals(target, session.get(Session.Entity.Type.APP).getGuid()) ?
                                                GetSocial.ContentSource.ACTIVITY : GetSocial.ContentSource.COMMENT;
        changedUserMessage = GetSocial.getInstance().onUserGeneratedContentIntent(contentSource, comment);
        if (changedUserMessage == null) {
          contentNotApproved = true;
          callObserversOnFailure();
          return;
        }
      }
      if (changedUserMessage != null) {
        properties.addProperty("text", changedUserMessage);
      }

      // Added as a string, so the server gets properties as escaped JSON text, not as a nested
      // object.
      json.addProperty("properties", properties.toString());
      json.addProperty("owner", Session.getInstance().get(Session.Entity.Type.USER).toString());
      json.addProperty("target", target);
      json.add("tags", tagsArray);
      communication.setRequestBody(json.toString());

      communication.setObserver(new CommunicationObserver(false) {
        @Override
        protected void onComplete(final Communication communication) {
          if (communication.getResponseCode() == 200) {
            callObserversOnSuccess();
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
    } catch (Exception e) {
      Log.e(e, "");
      callObserversOnFailure();
    }
  }
}

/*
 * Loads one leaderboard by id through the RawData helper instead of a Communication object. The
 * reply string is parsed as JSON, and the first parsed Leaderboard is kept in the leaderboard
 * field. Any exception during parsing, such as a reply that is not a JSON object, reports failure,
 * as does the helper's onFailure.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.Leaderboard;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboard extends Operation {
  public String leaderboardId;
  public Leaderboard leaderboard;

  @Override
  public void execute() {
    RawData.getLeaderboard(leaderboardId, new OnRawDataListener() {
      @Override
      public void onSuccess(final String response) {
        try {
          JsonElement jsonElement = GsonHelper.parse(response);
          JsonObject json = jsonElement.getAsJsonObject();

          final ResourceFactory<Leaderboard> leaderboards = new ResourceFactory<>(Leaderboard.class, json);
          leaderboard = leaderboards.get(0);
          callObserversOnSuccess();
        } catch (Exception e) {
          callObserversOnFailure();
        }
      }

      @Override
      public void onFailure(final String errorResponse) {
        callObserversOnFailure();
      }
    });
  }
}

/*
 * Loads a page of scores for a leaderboard through the RawData helper, passing offset, count and
 * scoreType as given. The reply string is parsed into the leaderboardScores factory. Any exception
 * while parsing reports failure, as does the helper's onFailure. If they are not set, offset,
 * count and scoreType go out as 0.
 */
package im.getsocial.sdk.core.operations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.rawdata.OnRawDataListener;
import im.getsocial.sdk.core.rawdata.RawData;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.LeaderboardScore;
import im.getsocial.sdk.core.util.GsonHelper;

public class GetLeaderboardScores extends Operation {
  public String leaderboardId;
  public int offset;
  public int count;
  public int scoreType;
  public ResourceFactory<LeaderboardScore> leaderboardScores;

  @Override
  public void execute() {
    RawData.getLeaderboardScores(leaderboardId, offset, count, scoreType, new OnRawDataListener() {
      @Override
      public void onSuccess(final String response) {
        try {
          JsonElement jsonElement = GsonHelper.parse(response);
          JsonObject json = jsonElement.getAsJsonObject();

          leaderboardScores = new ResourceFactory<>(LeaderboardScore.class, json);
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

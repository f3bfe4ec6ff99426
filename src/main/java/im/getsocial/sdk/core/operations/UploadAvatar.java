/*
 * Uploads a bitmap as the user's avatar and stores the returned image URL in url. As a queueable
 * operation of type 6 it can be saved: serialize stores the bitmap as PNG Base64, and deserialize
 * decodes it back into a bitmap. The upload itself sends a JPEG at quality 85 as a data URI. A
 * transport failure queues the operation, while an unreadable response fails it.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.QueueableOperation;

public class UploadAvatar extends QueueableOperation {

    public volatile Bitmap bitmap;
    public volatile String url;

    @Override
    public int getOperationType() {
        return 6;
    }

    @Override
    public String serialize() {
        // PNG is lossless, so the saved copy keeps the full image; the quality of 100 has no
        // effect on PNG.
        return Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    @Override
    public void deserialize(String data) {
        byte[] decodedString = Base64.decode(data.getBytes(), Base64.NO_WRAP);
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image,
        // leaving bitmap null.
        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("uploadavatar");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        // The body is {"base64Image":"data:image/jpeg;base64,<data>"}, built by string
        // concatenation.
        String body = "{\"base64Image\":\"data:image/jpeg;base64," + Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 85) + "\"}";
        communication.setRequestBody(body);
        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    // A null body or a missing data or imageURL throws into the catch, which fails
                    // the operation rather than queuing it.
                    JsonObject imageJson = communication.getResponseBodyAsJSONObject();
                    url = imageJson.getAsJsonObject("data").get("imageURL").getAsString();
                    callObserversOnSuccess();
                } catch (Exception e) {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                // A transport failure queues the operation instead of reporting failure.
                queue();
            }
        });
        runOnMain(communication);
    }
}

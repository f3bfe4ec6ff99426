/*
 * Uploads an activity image as a PNG data URI over WAMP and, on success, exposes the returned
 * image URL in url, which UploadActivityWithImage reads. It cannot be queued: a transport failure
 * and an unreadable response both fail the operation.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.Communication;
import im.getsocial.sdk.core.communication.GetSocialCommunication;
import im.getsocial.sdk.core.observers.CommunicationObserver;
import im.getsocial.sdk.core.operation.Operation;

public class UploadImage extends Operation {

    /**
     * Must be set before execute; it is encoded as PNG, where the quality value of 100 has no
     * effect.
     */
    public volatile Bitmap bitmap;
    public volatile String url;

    @Override
    public void execute() {

        GetSocialCommunication communication = new GetSocialCommunication("uploadActivityImage");
        communication.setWAMPRequest(true);
        communication.setOperation(GetSocialCommunication.Operation.CREATE);

        String body = "{\"base64Image\":\"data:image/png;base64," + Utilities.encodeBitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100) + "\"}";
        communication.setRequestBody(body);
        communication.setObserver(new CommunicationObserver(false) {

            @Override
            protected void onComplete(Communication communication) {
                try {
                    JsonObject imageJson = communication.getResponseBodyAsJSONObject();
                    // Set only on success, from data.imageURL in the response; any missing level
                    // throws into the catch.
                    url = imageJson.getAsJsonObject("data").get("imageURL").getAsString();
                    callObserversOnSuccess();
                } catch (Exception e) {
                    callObserversOnFailure();
                }
            }

            @Override
            protected void onFailure(Communication communication) {
                callObserversOnFailure();
            }
        });
        runOnMain(communication);
    }
}

/*
 * Uploads small bitmaps as an image, an avatar and an activity image. It then checks that the back
 * end stored each under the id that ends the returned URL and serves the same bytes back at that
 * URL.
 */
package im.getsocial.sdk.core.operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import backend.BackEnd;
import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.communication.Communication;

import java.util.ArrayList;

import org.junit.Test;

public class UploadsTest extends BackEndTestCase {

    @Test
    public void uploadedImagesAreServedBackAtTheirUrl() {
        UploadImage uploadImage = new UploadImage();
        uploadImage.bitmap = bitmap(Color.RED);
        assertTrue(run(uploadImage));
        UploadAvatar uploadAvatar = new UploadAvatar();
        uploadAvatar.bitmap = bitmap(Color.BLUE);
        assertTrue(run(uploadAvatar));

        for (String url : new String[] {uploadImage.url, uploadAvatar.url}) {
            GetExternalResource fetch = new GetExternalResource(Communication.Method.GET, url, null);
            assertTrue(run(fetch));
            // The last path segment of each URL is the id the back end stored the image under.
            assertArrayEquals(backEnd.images.get(url.substring(url.lastIndexOf('/') + 1)), fetch.getResponseBody());
        }
        // The back end takes the type from the data URI the SDK sent, so this expects PNG
        // encoding.
        assertEquals("image/png", backEnd.imageTypes.get(uploadImage.url.substring(uploadImage.url.lastIndexOf('/') + 1)));
    }

    @Test
    public void activityWithImageCarriesTheUploadedUrl() {
        UploadActivityWithImage post = new UploadActivityWithImage();
        post.bitmap = bitmap(Color.GREEN);
        post.text = "look";
        post.tags = "photos";
        assertTrue(run(post));
        // This is the newest stored activity, since activities keeps insertion order.
        BackEnd.Activity activity = new ArrayList<>(backEnd.activities.values()).get(backEnd.activities.size() - 1);
        assertEquals("look", activity.text);
        assertTrue(backEnd.images.containsKey(activity.image.substring(activity.image.lastIndexOf('/') + 1)));
    }

    private static Bitmap bitmap(int color) {
        // A 4 by 4 ARGB bitmap filled with a single color.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }
}

/*
 * Posts an activity with an image by chaining two operations. UploadImage sends the bitmap and
 * yields a URL; on its success a Discuss operation posts the text, button text, action and tags
 * with that URL, using the app's guid as the target. This operation succeeds only when Discuss
 * succeeds, and it fails when either step fails. Callers set the public fields before calling
 * execute.
 */
package im.getsocial.sdk.core.operations;

import android.graphics.Bitmap;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.Operation;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;

public class UploadActivityWithImage extends Operation {

    /**
     * Filled from UploadImage's result before Discuss is built.
     */
    private String url;

    public String text;
    public volatile Bitmap bitmap;
    public String action;
    public String buttonText;
    public String tags;

    @Override
    public void execute() {

        UploadImage uploadImage = new UploadImage();
        uploadImage.bitmap = bitmap;
        uploadImage.setObserver(new QueueableOperationObserver(false) {

            @Override
            protected void onSuccess(OperationBase operationBase) {

                url = ((UploadImage) operationBase).url;

                Discuss discuss = new Discuss();
                discuss.comment = text;
                // The post targets the app in session, not a user.
                discuss.target = session.get(Session.Entity.Type.APP).getGuid();
                discuss.image = url;
                discuss.buttonText = buttonText;
                discuss.action = action;
                discuss.tags = tags;

                discuss.setObserver(new OperationObserver(false) {
                    @Override
                    protected void onSuccess(OperationBase operationBase) {
                        callObserversOnSuccess();
                    }

                    @Override
                    protected void onFailure(OperationBase operationBase) {
                        callObserversOnFailure();
                    }
                });
                OperationHandler.getInstance().execute(discuss);
            }

            @Override
            protected void onFailure(OperationBase operationBase) {
                callObserversOnFailure();
            }

            @Override
            protected void onQueue(OperationBase operationBase) {
            }
        });
        // Only the upload starts here; Discuss runs from the upload's success callback.
        OperationHandler.getInstance().execute(uploadImage);

    }
}

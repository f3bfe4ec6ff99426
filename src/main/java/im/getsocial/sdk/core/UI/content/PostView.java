package im.getsocial.sdk.core.UI.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.CustomEditText;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.observers.QueueableOperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.UploadActivityWithImage;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.UiUtil;

public class PostView extends ContentView {

    /**
     * Both post operations below are built once and reused. Each click overwrites their text,
     * bitmap and target fields, while the topic tags are set only once.
     */
    private TextView cancel, post;
    private RelativeLayout headerBar;
    private ImageView camera;
    private CustomEditText editText;
    private ImageView activityImage;
    private FrameLayout imageFrame;
    private Discuss postActivity = new Discuss();
    private UploadActivityWithImage postActivityWithImage;
    private Bitmap imageBitmap;

    public PostView(Context context, String topic) {
        super(context);

        postActivity.tags = topic;
        postActivity.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                // On success it returns to the previous view, turns posting back on, and asks
                // activity lists to refresh.
                PostView.this.previous();
                post.setEnabled(true);
                Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                post.setEnabled(true);
                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
            }
        });

        postActivityWithImage = new UploadActivityWithImage();
        postActivityWithImage.tags = topic;
        postActivityWithImage.setObserver(new QueueableOperationObserver(true) {
            // A queued upload only closes the view. The button stays disabled and no refresh is
            // fired, because the upload has not finished yet.
            @Override
            protected void onQueue(OperationBase operation) {
                setLoading(false);
                previous();
            }

            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                previous();
                post.setEnabled(true);
                Bus.getInstance().fireEvent(Event.Type.REFRESH_ACTIVITIES);
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                post.setEnabled(true);
                // The context must be an Activity, or this cast throws.
                UiUtil.toast((Activity) getContext(), "Failed to upload your picture, please try again", Toast.LENGTH_SHORT);
            }
        });

        ViewGroup.MarginLayoutParams headerBarLayout = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(48));
        headerBar = new RelativeLayout(context);
        headerBar.setLayoutParams(headerBarLayout);
        headerBar.setBackgroundColor(0xFF2A3B45);
        headerBar.setPadding(scale(8), 0, scale(8), 0);
        addStaticView(headerBar);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        cancel = new TextView(context);
        cancel.setLayoutParams(params);
        cancel.setTextColor(Color.WHITE);
        cancel.setTextSize(19);
        cancel.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        cancel.setText(Localisation.getLanguageStrings().CancelButton);

        headerBar.addView(cancel);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                previous();
            }
        });

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        post = new TextView(context);
        post.setLayoutParams(params);
        post.setTextColor(Color.WHITE);
        post.setTextSize(19);
        post.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        post.setText(Localisation.getLanguageStrings().PostButton);

        headerBar.addView(post);

        post.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is sent when there is no image and the trimmed text is empty.
                if (isPostEnabled()) {
                    // The button is disabled until the operation reports back, so a second tap
                    // cannot post twice.
                    post.setEnabled(false);
                    setLoading(true);

                    // An image decides which operation runs; text alone goes through Discuss,
                    // targeted at the app entity.
                    if (isBitmapSet()) {
                        // Text is trimmed before sending, so "  hi " is sent as "hi".
                        postActivityWithImage.text = editText.getText().toString().trim();
                        postActivityWithImage.bitmap = imageBitmap;
                        operationHandler.execute(postActivityWithImage);
                    } else {
                        postActivity.comment = editText.getText().toString().trim();
                        postActivity.target = session.get(Session.Entity.Type.APP).getGuid();
                        operationHandler.execute(postActivity);
                    }
                }
            }
        });

        editText = new CustomEditText(context);
        editText.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scale(120)));
        editText.setHint(Localisation.getLanguageStrings().ActivityPostPlaceholder);
        addStaticView(editText);

        imageFrame = new FrameLayout(context);
        imageFrame.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageFrame.setVisibility(View.GONE);
        addStaticView(imageFrame);

        activityImage = new ImageView(context);
        activityImage.setAdjustViewBounds(true);
        imageFrame.addView(activityImage);
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        activityImage.setImageBitmap(imageBitmap);
        this.imageBitmap = imageBitmap;
        // Passing null hides the image frame and sends later posts down the text-only path.
        imageFrame.setVisibility(imageBitmap == null ? View.GONE : View.VISIBLE);
        updatePostButton();
    }

    private void updatePostButton() {
        if (isPostEnabled()) {
            post.setTextColor(Color.WHITE);
        } else {
            post.setTextColor(Color.WHITE);
        }
    }

    private boolean isPostEnabled() {
        return isBitmapSet() || !TextUtils.isEmpty(editText.getText().toString().trim());
    }

    private boolean isBitmapSet() {
        return imageBitmap != null;
    }
}

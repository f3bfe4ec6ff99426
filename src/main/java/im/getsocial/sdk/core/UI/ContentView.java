package im.getsocial.sdk.core.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.TrackEvent;

import java.util.Collections;

/**
 * A page of the window: its views stacked top to bottom, a title, and a loading indicator over
 * them. The window pauses a page when it is covered or the app pauses, and resumes it on top.
 */
public abstract class ContentView extends FrameLayout {

    protected Session session = Session.getInstance();
    protected OperationHandler operationHandler = OperationHandler.getInstance();

    /**
     * Set by the window: whether this page is the one shown.
     */
    boolean isOnTop;

    private final LinearLayout staticViews;
    private final LoadingIndicator loadingIndicator;
    private String title;
    private Window window;
    protected boolean resumed;

    public ContentView(Context context) {
        super(context);
        staticViews = new LinearLayout(context);
        staticViews.setOrientation(LinearLayout.VERTICAL);
        staticViews.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(staticViews);

        FrameLayout.LayoutParams loadingLp = new FrameLayout.LayoutParams(scale(48), scale(48));
        loadingLp.gravity = Gravity.CENTER;
        loadingIndicator = new LoadingIndicator(context);
        loadingIndicator.setLayoutParams(loadingLp);
        loadingIndicator.setVisibility(GONE);
        addView(loadingIndicator);
    }

    public void setTitle(String title) {
        this.title = title;
        if (window != null) {
            window.onTitleChanged(this, title);
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * The image shown beside the title; none by default.
     */
    public Bitmap getTitleBadge() {
        return null;
    }

    /**
     * Adds the view below the ones added before.
     */
    public void addStaticView(View view) {
        staticViews.addView(view);
    }

    public void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? VISIBLE : GONE);
    }

    /**
     * dp in pixels of this screen.
     */
    public int scale(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Goes back to the page below, or closes the window when this is the only one.
     */
    public void previous() {
        GetSocial.getController().removeContentView();
    }

    /**
     * The window that shows this page, or null once it is taken out; the window is told the title
     * only now.
     */
    public void setWindow(Window window) {
        this.window = window;
        if (window != null) {
            window.onTitleChanged(this, title);
            window.onTitleBadgeChanged(this, getTitleBadge());
        }
    }

    public void pause() {
        if (resumed) {
            resumed = false;
            onPause();
        }
    }

    /**
     * Resumes the page; a page that names itself for analytics is tracked each time it shows.
     */
    public void resume() {
        if (!resumed) {
            resumed = true;
            onResume();
            String name = getNameForAnalytics();
            if (name != null) {
                operationHandler.execute(new TrackEvent("view_opened", Collections.<String, Object>singletonMap("view", name), null));
            }
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * Tells the back end which screen an action came from.
     */
    public int getSourceIdentifier() {
        return 0;
    }

    /**
     * The name under which showing this page is tracked, or null for none.
     */
    protected String getNameForAnalytics() {
        return null;
    }
}

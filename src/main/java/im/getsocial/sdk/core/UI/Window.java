/*
 * Shows a modal panel over an Android activity. A full-screen tinted backdrop closes the panel on
 * touch, and a centered, fixed-size panel holds a header (back button, title, close button), an
 * overlay image and a horizontal strip of content pages. Pages sit side by side in one
 * LinearLayout whose left margin is shifted by one page width per extra page, so only the last
 * child, the top page, is in view; pushing and popping animate the strip sideways, then
 * updatePosition fixes the margin where the animation ended. The flags animatingContent and
 * removing block touches during slides and drop overlapping removals. Activity pause and resume
 * events from the bus are forwarded on the main thread to the top page until onDispose or
 * extractContent unregisters the observer.
 */
package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AssetButton;
import im.getsocial.sdk.core.UI.components.MultiTextView;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.util.CompatibilityManager;
import im.getsocial.sdk.core.util.InstanceCounter;

import java.util.ArrayList;
import java.util.List;

public class Window implements View.OnClickListener {

    /**
     * Fixed view ids for the header parts; onClick switches on ID_BACK and ID_CLOSE to route
     * button clicks.
     */
    private final static int ID_HEADER = 1;
    private final static int ID_CONTENT = 2;
    private final static int ID_BACK = 3;
    private final static int ID_CLOSE = 5;
    private final static int ID_TITLE = 6;
    private final static int ID_TITLE_BADGE = 7;

    /**
     * Outermost layout holding the backdrop and the panel; hideKeyboard uses its context and
     * window token.
     */
    FrameLayout root;

    private RelativeLayout window;
    private View modal;
    private RelativeLayout header;
    private AssetButton backButton;
    private AssetButton closeButton;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Width of one content page: panel width minus the content container's left and right padding.
     * It is both each page's width and the distance of one slide step.
     */
    private int width;
    private Configuration configuration;
    private WindowAnimator windowAnimator;
    private Title title;
    private FrameLayout contentContainer;
    private LinearLayout content;

    /**
     * True while a page slide runs; the content strip swallows all touches during that time.
     */
    private boolean animatingContent;
    /**
     * True while a pop or close animation runs; removeContentViews returns at once while it is
     * set.
     */
    private boolean removing;
    private EventObserver lifeCycleEventObserver;

    Window(Activity activity) {
        InstanceCounter.addReference(getClass().getName(), this);

        configuration = GetSocial.getConfiguration();
        int windowWidth = configuration.getDimension("window.width");
        int windowHeight = configuration.getDimension("window.height");
        // Uses the background image, scaled to the configured panel size, when that key is
        // present, and otherwise the background colour.
        Drawable windowBg =
            configuration.get("window.bg-image") != null ?
                configuration.getDrawable("window.bg-image", windowWidth, windowHeight) :
                configuration.getDrawable("window.bg-color");

        //region Root container
        root = new FrameLayout(activity);
        //endregion

        //region Modal view
        modal = new View(activity) {
            // Lets only the first touch on the backdrop start closing; later touches are still
            // consumed but do not call close again.
            private boolean listen = true;

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (listen) {
                    listen = false;
                    Window.this.close(false);
                }
                return true;
            }
        };
        modal.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        modal.setBackgroundColor(configuration.getColor("window.tint-color"));
        root.addView(modal);
        //endregion

        //region Window container
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(windowWidth, windowHeight);
        layoutParams.gravity = Gravity.CENTER;

        window = new RelativeLayout(activity) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                // Recomputes the page width from the real laid-out width, then resizes pages and
                // the strip margin to match; e.g. w = 600 with 20 px padding on each side gives
                // 560.
                width = w - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();
                updatePosition();
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Consumes every touch on the panel itself, so taps on empty panel areas are not
                // passed on to the backdrop sibling beneath, which would close the window.
                super.onTouchEvent(event);
                return true;
            }
        };

        window.setLayoutParams(layoutParams);

        CompatibilityManager.viewSetBackground(window, windowBg);

        root.addView(window);

        //endregion

        //region Header
        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, configuration.getDimension("header.height"));

        header = new RelativeLayout(activity);
        header.setId(ID_HEADER);
        header.setLayoutParams(headerParams);

        CompatibilityManager.viewSetBackground(header, configuration.getDrawable("header.bg-color"));
        //endregion

        //region Back button
        RelativeLayout.LayoutParams backParams =
            new RelativeLayout.LayoutParams(
                configuration.getDimension("back-button.width"),
                configuration.getDimension("back-button.height")
            );
        backParams.leftMargin = configuration.getDimension("back-button.margin-left");
        backParams.topMargin = configuration.getDimension("back-button.margin-top");
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backButton =
            new AssetButton(
                activity,
                GetSocial.getConfiguration(),
                "back-button.bg-image-normal",
                "back-button.bg-image-pressed"
            );
        backButton.setId(ID_BACK);
        backButton.setLayoutParams(backParams);
        backButton.setContentDescription("Navigation Button");
        backButton.setOnClickListener(this);
        header.addView(backButton);

        //endregion

        //region Title
        LinearLayout titleContainer = new LinearLayout(activity);
        RelativeLayout.LayoutParams titleContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The side margins reserve the space taken by the back and close buttons, so a long
        // single-line title never overlaps them.
        titleContainerParams.leftMargin = configuration.getDimension("back-button.margin-left") + configuration.getDimension(
            "back-button.width");
        titleContainerParams.rightMargin = configuration.getDimension("close-button.margin-right") + configuration.getDimension(
            "close-button.width");
        titleContainer.setPadding(0,
            configuration.getDimension("header.padding-top"),
            0,
            configuration.getDimension("header.padding-bottom")
        );
        titleContainer.setLayoutParams(titleContainerParams);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        titleContainer.setGravity(Gravity.CENTER);
        header.addView(titleContainer);

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        title = new Title(activity);
        titleParams.gravity = Gravity.CENTER;
        title.setLayoutParams(titleParams);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setMaxLines(1);
        title.setId(ID_TITLE);
        titleContainer.addView(title);
        //endregion

        //region Close button
        RelativeLayout.LayoutParams closeParams =
            new RelativeLayout.LayoutParams(
                configuration.getDimension("close-button.width"),
                configuration.getDimension("close-button.height")
            );
        closeParams.topMargin = configuration.getDimension("close-button.margin-top");
        closeParams.rightMargin = configuration.getDimension("close-button.margin-right");
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton =
            new AssetButton(
                activity,
                GetSocial.getConfiguration(),
                "close-button.bg-image-normal",
                "close-button.bg-image-pressed"
            );
        closeButton.setId(ID_CLOSE);
        closeButton.setLayoutParams(closeParams);
        closeButton.setContentDescription("Close Button");
        closeButton.setOnClickListener(this);
        header.addView(closeButton);
        //endregion

        //region Overlay
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View overlay = new View(activity);
        overlay.setLayoutParams(overlayParams);
        CompatibilityManager.viewSetBackground(overlay, configuration.getDrawable("window.overlay-image"));
        //endregion

        //region Content

        RelativeLayout.LayoutParams contentContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        contentContainer = new FrameLayout(activity);
        contentContainer.setLayoutParams(contentContainerParams);
        contentContainer.setPadding(
            configuration.getDimension("content.margin-left"),
            configuration.getDimension("content.margin-top"),
            configuration.getDimension("content.margin-right"),
            configuration.getDimension("content.margin-bottom")
        );

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Horizontal strip of pages; while a slide runs it reports touches as handled without
        // passing them to any page.
        content = new LinearLayout(activity) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return animatingContent || super.dispatchTouchEvent(ev);
            }
        };
        content.setId(ID_CONTENT);
        content.setLayoutParams(contentParams);
        content.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.addView(content);
        //endregion

        //region Assemble window

        width = windowWidth - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();

        // The order of adding sets the drawing order: content at the bottom, the overlay image
        // above it, the header on top.
        window.addView(contentContainer);
        window.addView(overlay);
        window.addView(header);

        // The entrance animation starts here, as the panel is being built.
        windowAnimator = new WindowAnimator(windowWidth, windowHeight);
        windowAnimator.animateIn(modal, window);

        //endregion

        //region Lifecycle events

        lifeCycleEventObserver = new EventObserver(false) {
            @Override
            public void onReceive(final Event.Type type, Object details) {
                // Posted to the main-thread handler, so page pause and resume run on the UI thread
                // whichever thread delivers the event.
                Window.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (type) {
                            case ACTIVITY_ON_PAUSE:
                                ContentView pausedView = getCurrentContentView();
                                if (pausedView != null) {
                                    pausedView.pause();
                                }
                                break;
                            case ACTIVITY_ON_RESUME:
                                ContentView resumedView = getCurrentContentView();
                                if (resumedView != null) {
                                    resumedView.resume();
                                }
                                break;
                        }
                    }
                });
            }
        };

        Bus.getInstance().addObserverFor(
            new Event.Type[]{
                Event.Type.ACTIVITY_ON_PAUSE,
                Event.Type.ACTIVITY_ON_RESUME
            }, lifeCycleEventObserver);

        //endregion
    }

    /**
     * Applies the title only when it comes from the top page; titles reported by covered pages are
     * ignored. The new text fades in over 128 ms.
     */
    public void onTitleChanged(ContentView cv, String title) {
        int top = content.getChildCount() - 1;
        if (cv == content.getChildAt(top)) {
            this.title.clear();
            this.title.addText(title, configuration.getTextStyle("title.text-style"));
            this.title.fadeIn(128);
        }
    }

    /**
     * Shows the badge when the reporting page is on top; a report from any other page clears the
     * badge.
     */
    public void onTitleBadgeChanged(ContentView cv, Bitmap titleBadge) {
        int top = content.getChildCount() - 1;
        if (cv == content.getChildAt(top)) {
            title.setBadge(titleBadge);
        } else {
            title.setBadge(null);
        }
    }

    /**
     * Back asks the controller to remove a page rather than popping directly; close starts the
     * exit animation without saving view state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_BACK:
                GetSocial.getController().removeContentView();
                break;
            case ID_CLOSE:
                close(false);
                break;
        }
    }

    /**
     * Hides the keyboard and sets removing, so page pops are ignored during the exit animation.
     * When it ends, the controller removes the window, passing saveViewState, and removing is
     * cleared. The return value is whatever animateOut reports.
     */
    protected int close(final boolean saveViewState) {
        hideKeyboard();
        removing = true;

        return windowAnimator.animateOut(modal, window, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                GetSocial.getController().removeWindow(saveViewState);
                removing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Goes from top to bottom. Only the top page is paused here, because addContentView pauses
     * each page when it gets covered. Every page is detached, destroyed and removed before the bus
     * observer is dropped.
     */
    public void onDispose() {
        int size = content.getChildCount();
        for (int i = size - 1; i >= 0; i--) {
            ContentView view = (ContentView) content.getChildAt(i);
            if (i == size - 1) {
                view.pause();
            }
            view.setWindow(null);
            view.onDestroy();
            content.removeView(view);
        }

        Bus.getInstance().removeObserver(lifeCycleEventObserver);
    }

    public void addContentView(final ContentView cv) {
        hideKeyboard();

        // Keeps at most 20 pages: with 20 already present, the bottom page is destroyed and
        // removed, and the margin is recomputed before the new page is added.
        if (content.getChildCount() >= 20) {
            ((ContentView) content.getChildAt(0)).onDestroy();
            content.removeViewAt(0);
            updatePosition();
        }

        // The new page takes the current page width, so it lines up one step to the right of the
        // former top page.
        cv.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        content.addView(cv);

        // The first page is placed, attached and resumed at once, with no slide.
        if (content.getChildCount() == 1) {
            updatePosition();
            cv.setWindow(this);
            cv.resume();
        } else {

            ((ContentView) content.getChildAt(content.getChildCount() - 2)).pause();
            // Otherwise the former top page is paused and the strip slides left by one page over
            // 128 ms. fillAfter holds the moved position until updatePosition makes the margin one
            // width more negative, so clearing the animation causes no jump. Only then is the new
            // page attached and resumed.
            animatingContent = true;

            TranslateAnimation anim = new TranslateAnimation(0, -width, 0, 0);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setFillAfter(true);
            anim.setDuration(128);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animatingContent = false;
                    updatePosition();
                    content.clearAnimation();
                    cv.setWindow(Window.this);
                    cv.resume();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            content.startAnimation(anim);
            // The old title fades out over half the slide, 64 ms.
            title.fadeOut(anim.getDuration() / 2);
        }

        // The back button is shown only when there is a page beneath the top one.
        backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
    }

    public void removeContentView() {
        removeContentViews(1);
    }

    public void removeContentViews(final int count) {

        hideKeyboard();

        // A removal or close already in progress makes this call a no-op.
        if (removing) {
            return;
        }

        // Removing as many pages as exist, or more, closes the whole window instead; e.g. 2 pages
        // with count 2 closes.
        if (content.getChildCount() <= count) {
            close(false);
            return;
        }

        removing = true;
        animatingContent = true;

        // Slides the strip right by count widths, 128 ms per page; e.g. 4 pages with count 2 moves
        // 2 × width over 256 ms, then leaves 2 pages.
        TranslateAnimation anim = new TranslateAnimation(0, width * count, 0, 0);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillAfter(true);
        anim.setDuration(count * 128);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animatingContent = false;

                // Each pass takes the current last child, the page on top, then pauses, detaches
                // and destroys it.
                for (int i = 0; i < count; i++) {
                    ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                    content.removeViewAt(content.getChildCount() - 1);
                    contentView.pause();
                    contentView.setWindow(null);
                    contentView.onDestroy();
                    content.removeView(contentView);
                }

                // The page now on top is resumed, and the title and badge are rebuilt from its own
                // getTitle and getTitleBadge. The margin is recomputed before the animation is
                // cleared, and removing is released last.
                ContentView contentView = (ContentView) content.getChildAt(content.getChildCount() - 1);
                contentView.resume();

                backButton.setVisibility(content.getChildCount() > 1 ? View.VISIBLE : View.GONE);
                updatePosition();
                content.clearAnimation();

                title.clear();
                title.addText(contentView.getTitle(), configuration.getTextStyle("title.text-style"));
                title.fadeIn(128);
                onTitleBadgeChanged(contentView, contentView.getTitleBadge());
                removing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        content.startAnimation(anim);
        // The title fades out over the whole slide duration.
        title.fadeOut(anim.getDuration());
    }

    /**
     * Pauses every page, bottom to top, and returns them in that order. The pages stay in the
     * strip here. It also unregisters the lifecycle observer, so a window emptied this way no
     * longer forwards pause and resume.
     */
    public List<ContentView> extractContent() {
        List<ContentView> pages = new ArrayList<>();
        int size = content.getChildCount();
        for (int i = 0; i < size; i++) {
            ContentView view = (ContentView) content.getChildAt(i);
            view.pause();
            pages.add(view);
        }
        Bus.getInstance().removeObserver(lifeCycleEventObserver);
        return pages;
    }

    /**
     * Drops all current pages without pausing or destroying them, then adds cv as the only page,
     * so it appears without a slide.
     */
    public void replaceContent(ContentView cv) {
        content.removeAllViews();
        addContentView(cv);
    }

    /**
     * The top page is the last child; returns null when the strip is empty.
     */
    public ContentView getCurrentContentView() {
        return content.getChildCount() > 0 ? (ContentView) content.getChildAt(content.getChildCount() - 1) : null;
    }

    /**
     * Gives every page the current width, marks only the last one as isOnTop, and sets the strip's
     * left margin to -width × (pages − 1). E.g. width 560 with 3 pages gives -1120, which puts the
     * third page at the visible origin.
     */
    private void updatePosition() {
        int contentCount = content.getChildCount();
        for (int i = 0; i < contentCount; i++) {
            ContentView cv = (ContentView) content.getChildAt(i);
            ViewGroup.LayoutParams params = cv.getLayoutParams();
            params.width = width;
            cv.setLayoutParams(params);
            cv.isOnTop = i == contentCount - 1;
        }

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        marginParams.setMargins(-width * (content.getChildCount() - 1), 0, 0, 0);
        content.setLayoutParams(marginParams);
    }

    /**
     * Hides the soft keyboard for the window that holds root, before navigation or closing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) root.getContext().
            getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
    }

    /**
     * Title text view with reusable fade animations. fillAfter keeps the final alpha, so after
     * fadeOut the title stays invisible until the next fadeIn.
     */
    class Title extends MultiTextView {
        private AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        private AlphaAnimation fadeOut;

        public Title(Context context) {
            super(context);
            fadeIn.setFillAfter(true);

            fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setFillAfter(true);
        }

        public void fadeIn(long duration) {
            fadeIn.setDuration(duration);
            startAnimation(fadeIn);
        }

        public void fadeOut(long duration) {
            fadeOut.setDuration(duration);
            startAnimation(fadeOut);
        }
    }
}

package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list that can be pulled past its first and its last row. The pull uncovers the view given for
 * that end and tells it how many pixels show; on release the view says how many pixels to keep
 * while its action runs, until it reports the action done. Floating views sit above the first row
 * and scroll with the list.
 */
public class OverscrollingListView extends ListView {

    private final LinearLayout startViews;
    private final End start;
    private final End end;
    private float lastY;

    public OverscrollingListView(Context context, View before, View after) {
        super(context);
        startViews = new LinearLayout(context);
        startViews.setOrientation(LinearLayout.VERTICAL);
        start = new End(before, true);
        startViews.addView(start.wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(startViews, null, false);

        end = new End(after, false);
        end.wrap.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addFooterView(end.wrap, null, false);
    }

    /**
     * Puts the view above the first row, below the views floating there already.
     */
    public void addFloatingViewAtStart(View view) {
        startViews.addView(view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the finger's way, so a pull feels heavier than a scroll.
                float dy = (event.getY() - lastY) / 2;
                lastY = event.getY();
                if (start.pull(dy) || end.pull(-dy)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                start.release();
                end.release();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private boolean atStart() {
        return getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= getListPaddingTop();
    }

    private boolean atEnd() {
        return getLastVisiblePosition() == getCount() - 1 && getChildCount() > 0
            && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getListPaddingBottom();
    }

    /**
     * One end of the list: the view that a pull uncovers there, in a frame as tall as what shows.
     */
    private class End {
        final FrameLayout wrap;
        final OnOverscrollListener listener;
        final boolean isStart;
        int shown;
        boolean held;

        End(View view, boolean isStart) {
            this.isStart = isStart;
            listener = view instanceof OnOverscrollListener ? (OnOverscrollListener) view : null;
            wrap = new FrameLayout(getContext());
            wrap.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A list measures a row of height 0 as wrap content, so the view is gone at rest.
            view.setVisibility(GONE);
        }

        /**
         * Follows the finger by dy pixels outward; tells whether this end takes the move.
         */
        boolean pull(float dy) {
            if (held || (shown == 0 && (dy <= 0 || !(isStart ? atStart() : atEnd())))) {
                return false;
            }
            show(Math.max(0, shown + Math.round(dy)));
            if (listener != null) {
                listener.onVisiblePixelsChanged(shown);
            }
            return true;
        }

        void release() {
            if (held || shown == 0) {
                return;
            }
            final boolean[] done = {false};
            int hold = listener == null ? 0 : listener.onReleasedAt(shown, new OnOverscrollActionDoneListener() {
                @Override
                public void onOverscrollActionDone() {
                    done[0] = true;
                    held = false;
                    show(0);
                }
            });
            if (!done[0]) {
                held = hold > 0;
                show(hold);
            }
        }

        void show(int pixels) {
            shown = pixels;
            wrap.getChildAt(0).setVisibility(pixels > 0 ? VISIBLE : GONE);
            ViewGroup.LayoutParams params = wrap.getLayoutParams();
            params.height = pixels;
            wrap.setLayoutParams(params);
            if (!isStart && pixels > 0) {
                setSelection(getCount() - 1);
            }
        }
    }

    public interface OnOverscrollListener {
        /**
         * The pull shows this many pixels of the view.
         */
        void onVisiblePixelsChanged(int visiblePixels);

        /**
         * The pull ended with this many pixels showing; returns how many to keep showing until the
         * listener is told the action is done, or 0 for none.
         */
        int onReleasedAt(int visiblePixels, OnOverscrollActionDoneListener onOverscrollActionDoneListener);
    }

    public interface OnOverscrollActionDoneListener {
        void onOverscrollActionDone();
    }
}

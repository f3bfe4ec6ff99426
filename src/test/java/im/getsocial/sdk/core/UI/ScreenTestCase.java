package im.getsocial.sdk.core.UI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import im.getsocial.sdk.core.BackEndTestCase;
import im.getsocial.sdk.core.GetSocial;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * An app's activity, resumed after GetSocial.init, over which the SDK's screens open.
 */
public abstract class ScreenTestCase extends BackEndTestCase {
    protected ActivityController<Activity> app;

    @Before
    public void openApp() {
        synchronized (backEnd) {
            backEnd.activities.clear();
        }
        app = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void closeWindow() {
        GetSocial.getController().removeWindow(false);
        GetSocial.getInstance().setOnActionPerformListener(null);
        GetSocial.getInstance().setOnUserGeneratedContentListener(null);
    }

    /**
     * Lets the main looper run for the time given, so animations and delayed work end.
     */
    protected static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The page on top of the window (not one held inside another page), or null when no window is
     * open.
     */
    protected ContentView topPage() {
        ContentView top = null;
        for (ContentView page : find(app.get().getWindow().getDecorView(), ContentView.class)) {
            if (!isInsidePage(page)) {
                top = page;
            }
        }
        return top;
    }

    private static boolean isInsidePage(View view) {
        for (android.view.ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ContentView) {
                return true;
            }
        }
        return false;
    }

    protected static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * The number of rows of the first list on the top page.
     */
    protected int rows() {
        android.widget.ListView list = find(topPage(), android.widget.ListView.class).get(0);
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Shows the row at the position and lays the list out again.
     */
    protected static void scrollTo(android.widget.ListView list, int position) {
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     * Types the text into the top page's first text field and taps "Post".
     */
    protected void submit(String text) {
        find(topPage(), android.widget.EditText.class).get(0).setText(text);
        textView(topPage(), "Post").performClick();
    }

    /**
     * The texts of the shown text views under root, in order.
     */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && !(view instanceof android.widget.EditText)) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    protected static TextView textView(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && view.getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no text view shows " + text + " in " + texts(root));
    }

    /**
     * A finger put on the view at y, moved to y + dy and lifted.
     */
    protected static void drag(View view, float y, float dy) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, 10, y + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    /**
     * An activity posted by the user whose auth is given, to target (the app or an activity).
     */
    protected String postAs(String auth, String target, String text, String... tags) {
        JsonObject properties = new JsonObject();
        properties.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("target", target);
        body.addProperty("properties", properties.toString());
        com.google.gson.JsonArray tagArray = new com.google.gson.JsonArray();
        for (String tag : tags) {
            tagArray.add(tag);
        }
        body.add("tags", tagArray);
        return backEnd.handle("POST", "activities", body.toString(), auth).getAsJsonObject("data")
            .getAsJsonObject("activity").getAsJsonObject("data").get("guid").getAsString();
    }
}

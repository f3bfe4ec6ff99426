package im.getsocial.sdk.core.UI;

import android.app.Activity;
import android.view.ViewGroup;

import im.getsocial.sdk.core.GetSocial;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the window over the app's current activity and puts pages on it: the one way to show a
 * page.
 */
public class Controller {

    private Window window;
    private List<ContentView> savedContent = new ArrayList<>();

    /**
     * Shows the page on top of the window, opening the window first when none is open. Pages that
     * a window kept when it closed come back below it.
     */
    public void addContentView(ContentView contentView) {
        if (window == null) {
            Activity activity = GetSocial.getInstance().getCurrentActivity();
            if (activity == null) {
                return;
            }
            window = new Window(activity);
            activity.addContentView(window.root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            for (ContentView saved : savedContent) {
                ((ViewGroup) saved.getParent()).removeView(saved);
                window.addContentView(saved);
            }
            savedContent.clear();
        }
        window.addContentView(contentView);
    }

    /**
     * Goes back one page; on the first page it closes the window.
     */
    public void removeContentView() {
        if (window != null) {
            window.removeContentView();
        }
    }

    /**
     * Takes the window away with its pages kept when the activity under it ends.
     */
    public void onActivityDestroyed(Activity activity) {
        if (window != null && window.root.getContext() == activity) {
            removeWindow(true);
        }
    }

    /**
     * Takes the window away; its pages are kept for the next window when saveViewState is set, else
     * they are destroyed.
     */
    public void removeWindow(boolean saveViewState) {
        if (window == null) {
            return;
        }
        if (saveViewState) {
            savedContent = window.extractContent();
        } else {
            window.onDispose();
        }
        ((ViewGroup) window.root.getParent()).removeView(window.root);
        window = null;
    }
}

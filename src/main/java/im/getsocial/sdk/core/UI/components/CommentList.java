/*
 * Shows one activity and its comments in a single list whose first row is drawn by the activities
 * adapter and the rest by an inner adapter. Comments are fetched with GetComments, either
 * replacing the list or appended after the newest shown, and a loading flag lets only one fetch
 * run at a time.
 */
package im.getsocial.sdk.core.UI.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.content.ActivitiesAdapter;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetComments;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.Activity;

/**
 * The activity as the first row, then its comments, oldest first.
 */
public class CommentList extends ListView {

    private final Activity activity;
    private final ResourceFactory<Activity> comments = new ResourceFactory<>(Activity.class);
    /**
     * Wraps a one-item factory holding the activity, so row 0 is drawn exactly as in the
     * activities list.
     */
    private final ActivitiesAdapter activityRow;
    private final CommentAdapter adapter = new CommentAdapter();
    private final Configuration configuration = GetSocial.getConfiguration();
    private final ContentView page;
    private boolean scrollToBottomOnFirstLoad;
    private boolean loading;

    public CommentList(Context context, ContentView page, Activity activity, boolean scrollToBottom) {
        super(context);
        this.page = page;
        this.activity = activity;
        this.scrollToBottomOnFirstLoad = scrollToBottom;
        ResourceFactory<Activity> one = new ResourceFactory<>(Activity.class);
        one.add(activity);
        activityRow = new ActivitiesAdapter(page, one);
        // When the activity row's data changes, the whole list is told, so that row 0 is redrawn.
        activityRow.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                adapter.notifyDataSetChanged();
            }
        });
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setCacheColorHint(Color.TRANSPARENT);
        setAdapter(adapter);
    }

    /**
     * Loads the comments after the newest one shown (newer), or the latest page again in place of
     * the ones shown; then shows the last one when scrollToBottom is set. A call while a load runs
     * is dropped.
     */
    public void loadMore(final boolean newer, final boolean scrollToBottom) {
        if (loading) {
            return;
        }
        loading = true;
        // With comment guids a, b, c and newer set, the anchor is c; with no comments, or with
        // newer unset, it is null and the latest page is asked for.
        final String anchor = newer && comments.size() > 0 ? comments.get(comments.size() - 1).getGuid() : null;
        GetComments getComments = new GetComments(activity.getGuid(), anchor, true);
        getComments.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                loading = false;
                // A null anchor means a full reload, so the old comments go before the new ones
                // are added.
                if (anchor == null) {
                    comments.clear();
                }
                comments.append(((GetComments) operation).comments);
                adapter.notifyDataSetChanged();
                // The constructor's flag counts only for the first successful load and is then
                // cleared; the index lands on the last comment, or on the activity when there are
                // none.
                if (scrollToBottom || scrollToBottomOnFirstLoad) {
                    scrollToBottomOnFirstLoad = false;
                    setSelection(adapter.getCount() - 1);
                }
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Only the flag is reset, so a later call can try again; the comments already
                // shown stay.
                loading = false;
            }
        });
        OperationHandler.getInstance().execute(getComments);
    }

    class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One row more than the comments, for the activity at position 0.
            return comments.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? activity : comments.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Two view types keep the list from handing an activity row to the comment branch or the
         * other way round, which the cast below relies on.
         */
        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return activityRow.getView(0, convertView, parent);
            }
            Activity comment = comments.get(position - 1);
            LinearLayout row = (LinearLayout) convertView;
            // A new row is built only when none is recycled; its children are the author at index
            // 0 and the text at index 1.
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                int padding = page.scale(8);
                // Left padding is doubled to indent comments: at density 2, scale(8) is 16, giving
                // 32 on the left.
                row.setPadding(padding * 2, padding, padding, padding);
                TextView author = new TextView(parent.getContext());
                Utilities.setTextStyle(author, configuration.getTextStyle("activity.author.text-style"));
                row.addView(author);
                TextView text = new TextView(parent.getContext());
                Utilities.setTextStyle(text, configuration.getTextStyle("activity.text.text-style"));
                row.addView(text);
            }
            ((TextView) row.getChildAt(0)).setText(comment.getAuthor().getDisplayName());
            ((TextView) row.getChildAt(1)).setText(comment.getText());
            row.setBackgroundColor(configuration.getColor("comment.bg-color"));
            return row;
        }
    }
}

package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.UI.components.LoadingIndicator;
import im.getsocial.sdk.core.UI.components.OverscrollingListView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.events.Bus;
import im.getsocial.sdk.core.events.Event;
import im.getsocial.sdk.core.observers.EventObserver;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.operations.GetDiscussions;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.strings.Localisation;
import im.getsocial.sdk.core.util.Log;

/**
 * Content view that lists activities newest first, with an input bar floating at the top of the
 * list; while resumed it also refreshes itself every AUTO_REFRESH_DELAY.
 */
@SuppressLint("ViewConstructor")
public class Activities extends ContentView {

    /**
     * In milliseconds, because it is passed to postDelayed: 30 * 1000 = 30000 ms.
     */
    private static final int AUTO_REFRESH_DELAY = 30 * 1000; // 30 seconds

    /**
     * List of all activities found so far.
     */
    private ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity> activities = new ResourceFactory<im.getsocial.sdk.core.resources.entities.Activity>(im.getsocial.sdk.core.resources.entities.Activity.class);

    /**
     * List view to show activities.
     */
    private OverscrollingListView overscrollingListView;

    /**
     * Activity adapter for activity list.
     */
    private ActivitiesAdapter discussionAdapter;

    /**
     * Id of latest seen activity.
     */
    private String newestID;

    /**
     * Id of oldest seen activity.
     */
    private String oldestID;

    /**
     * Group.
     */
    private String group;

    /**
     * Tags.
     */
    private String tags;

    /**
     * Empty view to show if list of activities is empty.
     */
    private EmptyView emptyView;

    /**
     * Is view fully loaded.
     */
    private boolean initialized;

    /**
     * Is view in loading state.
     */
    private boolean loading;

    /**
     * Activity input box.
     */
    private Input input;

    /**
     * Whenever we receive {@link Event.Type#REFRESH_ACTIVITIES} event we will load new activities.
     */
    private EventObserver refreshActivitiesObserver = new EventObserver(true) {
        @Override
        public void onReceive(Event.Type eventType, Object data) {
            loadMore(true, null);
        }
    };

    /**
     * Reschedules itself only from the load-completion callback, so the next refresh starts 30 s
     * after the previous load finished rather than after it started.
     */
    private Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            loadMore(true, new OnLoadMoreCompleteListener() {
                @Override
                public void onLoadMoreComplete(int newActivitiesCount) {
                    if (newActivitiesCount > 0) {
                        // Shifts the selection by the number of prepended rows so the rows the
                        // user was looking at stay in view instead of being pushed down.
                        overscrollingListView.setSelectionFromTop(overscrollingListView.getFirstVisiblePosition() + newActivitiesCount + 1, scale(64));
                    }
                    // Replaces a refresh that a resume queued during the load; none while paused.
                    removeCallbacks(autoRefresh);
                    if (resumed) {
                        postDelayed(autoRefresh, AUTO_REFRESH_DELAY);
                    }
                }
            });
        }
    };

    public Activities(Context context) {
        this(context, null, null);
    }

    /**
     * Creates view to show list of activities with input element to post new activity.
     *
     * @param context - current context
     * @param group   - group ID to load activities from, null if not specified
     * @param tags    - tags of newly posted activities, null if not specified
     */
    public Activities(Context context, String group, String tags) {
        super(context);

        // title
        setTitle(Localisation.getLanguageStrings().ActivityTitle);

        this.group = group;
        this.tags = tags;

        // activity adapter
        discussionAdapter = new ActivitiesAdapter(this, activities);

        // list
        LinearLayout.LayoutParams listWrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // A zero height with weight 1 makes the list area take all vertical space left in the
        // parent.
        listWrapLp.weight = 1;

        FrameLayout listWrap = new FrameLayout(context);
        listWrap.setLayoutParams(listWrapLp);
        addStaticView(listWrap);

        // empty view
        emptyView = new EmptyView(context);
        // Stays hidden until a load finishes with no activities at all, or fails while the list is
        // empty.
        emptyView.setVisibility(GONE);
        listWrap.addView(emptyView);

        // list
        FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The first overscroll view (before = true) sits above the list and loads newer
        // activities. The second sits below and loads older ones.
        overscrollingListView = new OverscrollingListView(context, new OverscrollView(context, true), new OverscrollView(context, false));
        overscrollingListView.setLayoutParams(listLp);
        // A transparent cache color hint keeps the list from drawing a solid background behind
        // rows while scrolling.
        overscrollingListView.setCacheColorHint(Color.TRANSPARENT);
        overscrollingListView.setDivider(null);
        overscrollingListView.setAdapter(discussionAdapter);
        listWrap.addView(overscrollingListView);

        // input
        FrameLayout.LayoutParams inputLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input = new Input(this.getContext(), Localisation.getLanguageStrings().ActivityPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String message) {
                // Nothing is posted unless the input reports posting as enabled.
                if (input.isPostEnabled()) {

                    // post activity; each submit keeps its own operation until it is approved
                    final Discuss postActivity = new Discuss();
                    // The text is read from the input and trimmed; the message argument is not
                    // used.
                    postActivity.comment = input.getText().trim();
                    // Posts go to the app entity's feed, so they belong to the whole app and not
                    // to one user.
                    postActivity.target = session.get(Session.Entity.Type.APP).getGuid();
                    // May be null when the view was created without tags.
                    postActivity.tags = tags;
                    postActivity.setObserver(new OperationObserver(true) {
                        @Override
                        protected void onSuccess(OperationBase operation) {
                            setLoading(false);
                            input.clear();
                            input.setEnabled(true);
                            // Pulls in the new post through the same path as other newer loads;
                            // this is skipped if another load is still running.
                            loadMore(true, null);
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {
                            setLoading(false);
                            input.setEnabled(true);
                            if (!GSWAMPClient.getInstance().isConnected()) {
                                ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                            } else if (postActivity.contentNotApproved) {
                                input.clear();
                                Log.d("Activity's content not approved");
                            } else {
                                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                            }
                        }
                    });
                    // When a host listener is registered, it decides whether the post happens, and
                    // nothing is sent unless it calls finalize(true). Otherwise the post is sent
                    // at once.
                    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                        GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.POST_ACTIVITY, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                            @Override
                            public void finalize(boolean shouldPerformAction) {
                                if (shouldPerformAction) {
                                    // The input is disabled before the request starts so it cannot
                                    // be submitted again. The success and failure callbacks both
                                    // enable it again.
                                    input.setEnabled(false);
                                    setLoading(true);
                                    operationHandler.execute(postActivity);
                                }
                            }
                        });
                    } else {
                        input.setEnabled(false);
                        setLoading(true);
                        operationHandler.execute(postActivity);
                    }
                }
            }

            @Override
            public void onTextChanged() {

            }
        });
        input.setLayoutParams(inputLp);

        input.showBottomDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "activity-input-bar.bg-color");

        // The input scrolls with the list as its first floating view instead of being a fixed bar.
        overscrollingListView.addFloatingViewAtStart(input);
    }

    @Override
    public int getSourceIdentifier() {
        return 5;
    }

    @Override
    public void onResume() {
        // Only the first resume clears the list and reloads it. Later resumes keep the loaded list
        // and rely on auto-refresh and the refresh event.
        if (!initialized) {
            initialized = true;

            // load latest activities
            refresh();
        }

        // listen for refresh activities event
        Bus.getInstance().addObserverFor(Event.Type.REFRESH_ACTIVITIES, refreshActivitiesObserver);

        // Paired with removeCallbacks in onPause, so no refresh is queued while the view is
        // paused.
        postDelayed(autoRefresh, AUTO_REFRESH_DELAY);
    }

    @Override
    public void onPause() {
        // stop listening for refresh activities event
        Bus.getInstance().removeObserver(refreshActivitiesObserver);

        removeCallbacks(autoRefresh);
    }

    /**
     * Refreshes activities list. Removes all loaded activities and loads from the beginning.
     */
    public void refresh() {
        // Clearing the list and both cursors makes the next load start again from the newest
        // activities.
        activities.clear();
        discussionAdapter.notifyDataSetChanged();

        newestID = null;
        oldestID = null;

        setLoading(true);
        loadMore(true, null);
    }

    /**
     * Returns the first loaded activity that is not featured, or null if there is none.
     */
    public im.getsocial.sdk.core.resources.entities.Activity getTopNonStickyActivity() {
        // Featured activities are skipped. Returns null if the list is empty or every loaded
        // activity is featured.
        for (int i = 0; i < activities.size(); i++) {
            im.getsocial.sdk.core.resources.entities.Activity topNonStickyActivity = activities.get(i);
            if (!topNonStickyActivity.isFeatured()) {
                return topNonStickyActivity;
            }
        }

        return null;
    }

    /**
     * Loads activities newer or older than the already loaded ones.
     *
     * @param newer                     - load in future or in past
     * @param onLoadMoreCompleteListener - load more complete listener
     */
    public void loadMore(final boolean newer, final OnLoadMoreCompleteListener onLoadMoreCompleteListener) {
        // Only one load runs at a time. A call made while a load is running is dropped, and its
        // listener is told at once of no new activities.
        if (!loading) {
            loading = true;

            // Newer loads page from newestID, older loads from oldestID. After refresh both are
            // null. The current list size is sent with the request.
            GetDiscussions getActivities = new GetDiscussions(newer ? newestID : oldestID, newer, activities.size(), group);
            getActivities.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    loading = false;
                    setLoading(false);

                    // add newly loaded activities
                    if (newer) {
                        // Newer results go to the front and older ones to the end, which keeps the
                        // list ordered newest first.
                        activities.prepend(((GetDiscussions) operation).activities);
                    } else {
                        activities.append(((GetDiscussions) operation).activities);
                    }
                    discussionAdapter.notifyDataSetChanged();

                    if (activities.size() > 0) {
                        // yes, have activities
                        emptyView.setVisibility(GONE);

                        // update newest and oldest id
                        if ((newer || newestID == null) && getTopNonStickyActivity() != null) {
                            // newestID moves on every newer load. It is also set on the first
                            // successful load, when it is still null. It stays while every loaded
                            // activity is featured.
                            newestID = getTopNonStickyActivity().getGuid();
                        }
                        if (!newer || oldestID == null) {
                            // oldestID is the last entry in the list. It moves on older loads, or
                            // is set once when it is still null. Example: the first load after
                            // refresh sets both cursors from the same batch.
                            oldestID = activities.get(activities.size() - 1).getGuid();
                        }

                    } else {
                        // no activities at all
                        emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-activity-placeholder.bg-image"));
                        emptyView.setEmptyTitle(Localisation.getLanguageStrings().ActivityAllNoActivitiesPlaceholderTitle);
                        emptyView.setEmptyText(Localisation.getLanguageStrings().ActivityAllNoActivitiesPlaceholderMessage);
                        // Top padding equal to the input height keeps the floating input from
                        // covering the placeholder.
                        emptyView.setPadding(0, input.getHeight(), 0, 0);
                        emptyView.setVisibility(VISIBLE);
                    }

                    if (onLoadMoreCompleteListener != null) {
                        // Reports only the size of the batch just fetched, not the new total.
                        onLoadMoreCompleteListener.onLoadMoreComplete(((GetDiscussions) operation).activities.size());
                    }
                }

                @Override
                protected void onFailure(OperationBase operation) {
                    loading = false;
                    setLoading(false);

                    // A failure replaces the list with the connection-lost placeholder only when
                    // nothing is loaded. An existing list stays as it is.
                    if (activities.size() == 0) {
                        // show no connection
                        emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
                        emptyView.setEmptyTitle(Localisation.getLanguageStrings().ConnectionLostTitle);
                        emptyView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
                        emptyView.setPadding(0, input.getHeight(), 0, 0);
                        emptyView.setVisibility(VISIBLE);
                    }

                    if (onLoadMoreCompleteListener != null) {
                        // Reports 0 on failure, so callers handle a failure like an empty batch;
                        // auto-refresh still reschedules.
                        onLoadMoreCompleteListener.onLoadMoreComplete(0);
                    }
                }
            });
            OperationHandler.getInstance().execute(getActivities);
        } else if (onLoadMoreCompleteListener != null) {
            onLoadMoreCompleteListener.onLoadMoreComplete(0);
        }
    }

    /**
     * Interface definition for a callback to be invoked when load more operation completed.
     */
    interface OnLoadMoreCompleteListener {
        /**
         * @param newActivitiesCount - count of newly loaded activities.
         */
        void onLoadMoreComplete(int newActivitiesCount);
    }

    /**
     * View to show over scroll.
     */
    class OverscrollView extends LinearLayout implements OverscrollingListView.OnOverscrollListener {

        /**
         * When to trigger overscroll action.
         */
        private int point = scale(64);

        /**
         * Text view with hint.
         */
        private TextView textView;

        /**
         * Progress bar to show while loading data after overscroll action triggered.
         */
        private LoadingIndicator progressBar;

        /**
         * Is this the view shown above the list.
         */
        private boolean before;

        /**
         * Creates new overscroll view for ListView.
         *
         * @param context current context
         * @param before view position in relation to listview
         */
        public OverscrollView(Context context, boolean before) {
            super(context);
            this.before = before;

            setOrientation(LinearLayout.VERTICAL);
            // Content is aligned to the list edge the view is attached to: bottom for the top
            // view, top for the bottom view.
            setGravity(before ? Gravity.BOTTOM : Gravity.TOP);

            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            textView = new TextView(context);
            Utilities.setTextStyle(textView, GetSocial.getConfiguration().getTextStyle("overscroll.text-style"));
            textView.setLayoutParams(textLp);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, point);
            progressBar = new LoadingIndicator(getContext());
            progressBar.setLayoutParams(progressLp);
            progressBar.setPadding(scale(16), scale(16), scale(16), scale(16));
            progressBar.setVisibility(GONE);
            addView(progressBar);
        }

        @Override
        public void onVisiblePixelsChanged(int visiblePixels) {
            // Every change resets the view to its hint state, so the spinner from an earlier load
            // is hidden while dragging.
            textView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);

            if (visiblePixels < point) {
                // pull more stage
                textView.setText(before ? Localisation.getLanguageStrings().PullDownToRefresh : Localisation.getLanguageStrings().PullUpToLoadMore);

            } else {
                // release to add stage
                textView.setText(before ? Localisation.getLanguageStrings().ReleaseToRefresh : Localisation.getLanguageStrings().ReleaseToLoadMore);
            }
        }

        @Override
        public int onReleasedAt(int visiblePixels, final OverscrollingListView.OnOverscrollActionDoneListener onOverscrollActionDoneListener) {
            // An action starts only when the view was pulled at least the threshold (scaled 64
            // px). In that case it returns the threshold; otherwise it returns 0.
            if (visiblePixels >= point) {
                // show loading
                textView.setVisibility(GONE);
                progressBar.setVisibility(VISIBLE);

                // load more activities
                loadMore(before, new OnLoadMoreCompleteListener() {
                    @Override
                    public void onLoadMoreComplete(int newActivitiesCount) {
                        progressBar.setVisibility(GONE);
                        // Only the top view prepends rows, so only it needs to restore the scroll
                        // position.
                        if (newActivitiesCount > 0 && before) {
                            overscrollingListView.setSelectionFromTop(newActivitiesCount + 1, point);
                        }
                        // Posted to the list's message queue so the done callback runs after this
                        // callback and the selection change above.
                        overscrollingListView.post(new Runnable() {
                            @Override
                            public void run() {
                                onOverscrollActionDoneListener.onOverscrollActionDone();
                            }
                        });
                    }
                });

                return point;

            } else {
                return 0;
            }
        }
    }
}

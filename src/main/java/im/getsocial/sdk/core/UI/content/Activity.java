/*
 * Shows one activity with its comment thread and an input bar for posting a comment. The
 * constructor stacks a CommentList, which takes all space left over, above the input bar. A submit
 * builds a Discuss operation aimed at the activity's guid and runs it either at once or after the
 * host's action-perform listener approves it. On success the post raises the local comment count
 * and calls comments.loadMore(true, true). Between onResume and onPause the view watches the WAMP
 * connection state and calls comments.loadMore(false, false) on each CONNECTED value.
 */
package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.CommentList;
import im.getsocial.sdk.core.UI.components.Input;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.error.ErrorManager;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.Discuss;
import im.getsocial.sdk.core.strings.Localisation;
import rx.Subscription;
import rx.functions.Action1;

@SuppressLint("ViewConstructor")
public class Activity extends ContentView {

    private CommentList comments;
    private Input input;
    /**
     * Kept so onPause can end the subscription; it stays null until the first resume.
     */
    private Subscription connectionListeningSubscription;

    public Activity(Context context, final im.getsocial.sdk.core.resources.entities.Activity activity, boolean scrollToBottom) {
        super(context);

        // title
        setTitle(Localisation.getLanguageStrings().CommentsTitle);

        // layout
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout wrap = new LinearLayout(getContext());
        wrap.setLayoutParams(wrapLp);
        wrap.setOrientation(LinearLayout.VERTICAL);
        addStaticView(wrap);

        // list
        LinearLayout.LayoutParams listWrapLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        LinearLayout listWrap = new LinearLayout(getContext());
        listWrap.setLayoutParams(listWrapLp);
        listWrap.setOrientation(LinearLayout.VERTICAL);
        wrap.addView(listWrap);

        // comment adapter list
        comments = new CommentList(context, this, activity, scrollToBottom);
        comments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // tap on original activity is the same as tap on input
                if (position == 0) {
                    input.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            }
        });
        listWrap.addView(comments);

        // input
        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.topMargin = scale(-1); // bottom divider of comment list cross input
        input = new Input(this.getContext(), Localisation.getLanguageStrings().CommentsPostPlaceholder, new Input.OnSubmitListener() {
            @Override
            public void onSubmit(final Input input, String comment) {
                // When posting is disabled the submit is ignored and the text stays in the box.
                if (input.isPostEnabled()) {

                    // post comment; each submit keeps its own operation until it is approved
                    final Discuss postComment = new Discuss();
                    postComment.target = activity.getGuid();
                    postComment.comment = input.getText().trim();
                    postComment.setObserver(new OperationObserver(true) {
                        @Override
                        protected void onSuccess(OperationBase operation) {
                            setLoading(false);
                            input.setEnabled(true);
                            input.clear();
                            // Raises the count stored on the passed-in activity by one (4 becomes
                            // 5) without fetching the summary again.
                            activity.getCommentsSummary().setNumberOfComments(activity.getCommentsSummary().getNumberOfComments() + 1);
                            comments.loadMore(true, true);
                        }

                        @Override
                        protected void onFailure(OperationBase operation) {
                            setLoading(false);
                            input.setEnabled(true);
                            // Failures are checked in order: a lost connection first, then
                            // rejected content, which only clears the text with no error dialog,
                            // then a generic error.
                            if (!GSWAMPClient.getInstance().isConnected()) {
                                ErrorManager.error(getContext(), ErrorManager.Error.NoInternetConnection);
                            } else if (postComment.contentNotApproved) {
                                input.clear();
                            } else {
                                ErrorManager.error(getContext(), ErrorManager.Error.GenericErrorOccurred);
                            }
                        }
                    });

                    // With a host listener set, the post waits for its finalizer, and a false
                    // answer drops the post with the input still enabled and its text kept.
                    if (GetSocial.getInstance().getOnActionPerformListener() != null) {
                        GetSocial.getInstance().getOnActionPerformListener().onActionPerform(GetSocial.Action.POST_COMMENT, new GetSocial.OnActionPerformListener.ActionFinalizer() {
                            @Override
                            public void finalize(boolean shouldPerformAction) {
                                if (shouldPerformAction) {
                                    // Loading state and the disabled input are set only when the
                                    // post really runs, so a refused action never leaves the bar
                                    // locked.
                                    setLoading(true);
                                    input.setEnabled(false);
                                    operationHandler.execute(postComment);
                                }
                            }
                        });
                    } else {
                        setLoading(true);
                        input.setEnabled(false);
                        operationHandler.execute(postComment);
                    }
                }
            }

            @Override
            public void onTextChanged() {

            }
        });
        input.setLayoutParams(inputLp);
        input.showTopDivider();
        input.setBackgroundConfiguration(GetSocial.getConfiguration(), "comment-input-bar.bg-color");
        wrap.addView(input);
    }

    @Override
    public int getSourceIdentifier() {
        return 6;
    }

    @Override
    protected String getNameForAnalytics() {
        return "comments";
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribeToWampConnectivityChanges();
    }

    @Override
    public void onPause() {
        super.onPause();
        unSubscribeFromWampConnectivityChanges();
    }

    private void subscribeToWampConnectivityChanges() {
        // A new subscription is made only when none is live, so two resumes without a pause
        // between them don't register two listeners.
        if (connectionListeningSubscription == null || connectionListeningSubscription.isUnsubscribed()) {
            connectionListeningSubscription = GSWAMPClient.getInstance().getConnectionState()
                    .subscribe(new Action1<GSWAMPClient.ConnectionState>() {
                        @Override
                        public void call(GSWAMPClient.ConnectionState connectionState) {
                            if (connectionState == GSWAMPClient.ConnectionState.CONNECTED && comments != null) {
                                comments.loadMore(false, false);
                            }
                        }
                    });
        }
    }

    private void unSubscribeFromWampConnectivityChanges() {
        // The field is not cleared after unsubscribing; the isUnsubscribed check in
        // subscribeToWampConnectivityChanges lets the next resume subscribe again.
        if (connectionListeningSubscription != null) {
            connectionListeningSubscription.unsubscribe();
        }
    }
}

/*
 * A page that lists the entities one user follows, or that follow them, loaded by a
 * GetCoreEntityList request. A tap reports the chosen entity to a listener and goes back, and a
 * button opens the smart invite builder for the friends-list source. The caller sets the guid
 * before a refreshing setListType, because load reads both fields. Loading starts from setListType
 * with refresh, or from onResume while no load has run or the last one failed. If the page is
 * destroyed without a choice, the listener gets onCancel.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.builder.SmartInviteViewBuilder;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.resource.ResourceFactory;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.strings.Localisation;

/**
 * The users that one user follows, or that follow them, to choose one from; a tap chooses and goes
 * back, leaving without a choice cancels. An invite button below opens the smart invite page.
 */
public class CoreEntityList extends ContentView {

    private final Configuration configuration = GetSocial.getConfiguration();
    private final EntityAdapter adapter = new EntityAdapter();
    private final TextView inviteButton;
    /**
     * Replaced whole by each successful load. The adapter reads this field on every call, so
     * notifying it is enough to show the new list.
     */
    private ResourceFactory<CoreEntity> coreEntities = new ResourceFactory<>(CoreEntity.class);
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    private OnCoreEntitySelectedListener onCoreEntitySelectedListener;
    /**
     * True from the start of a load until that load fails.
     */
    private boolean loaded;
    /**
     * Set by a tap, so onDestroy can tell a choice apart from leaving without one.
     */
    private boolean selected;

    public CoreEntityList(Context context) {
        super(context);

        ListView list = new ListView(context);
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Marked before the listener and previous() run, so the onCancel check in
                // onDestroy sees the choice whenever it runs afterwards.
                selected = true;
                if (onCoreEntitySelectedListener != null) {
                    // The position indexes coreEntities directly, because this list adds no header
                    // rows.
                    onCoreEntitySelectedListener.onCoreEntitySelected(coreEntities.get(position));
                }
                previous();
            }
        });
        addStaticView(list);

        inviteButton = new TextView(context);
        inviteButton.setText(Localisation.getLanguageStrings().InviteFriends);
        Utilities.setTextStyle(inviteButton, configuration.getTextStyle("input.post-button.text-style"));
        inviteButton.setGravity(Gravity.CENTER);
        inviteButton.setPadding(0, scale(12), 0, scale(12));
        inviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SmartInviteViewBuilder.construct(PluginUtils.Source.FriendsList).show();
            }
        });
        addStaticView(inviteButton);
    }

    /**
     * The user whose list it is.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Which list it is; refresh loads it at once, else it loads when the page shows.
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean refresh) {
        this.listType = listType;
        // Likers get no title here; FOLLOWERS gets the followers title, and any other type gets
        // the following title.
        if (listType != GetCoreEntityList.EntityListType.LIKERS) {
            setTitle(listType == GetCoreEntityList.EntityListType.FOLLOWERS ? Localisation.getLanguageStrings().FollowersTitle : Localisation.getLanguageStrings().FollowingTitle);
        }
        if (refresh) {
            // Loads with whatever guid is set so far.
            load();
        }
    }

    public void setShowInviteButton(boolean showInviteButton) {
        inviteButton.setVisibility(showInviteButton ? VISIBLE : GONE);
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener onCoreEntitySelectedListener) {
        this.onCoreEntitySelectedListener = onCoreEntitySelectedListener;
    }

    @Override
    public int getSourceIdentifier() {
        return 4;
    }

    @Override
    public void onResume() {
        // A page that has loaded keeps its list when it resumes; after a failed load, resuming
        // tries again.
        if (!loaded) {
            load();
        }
    }

    @Override
    public void onDestroy() {
        if (!selected && onCoreEntitySelectedListener != null) {
            onCoreEntitySelectedListener.onCancel();
        }
    }

    private void load() {
        // Set before the request, so an onResume while the request runs starts no second one.
        loaded = true;
        GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.guid = guid;
        getCoreEntityList.list = listType;
        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                coreEntities = ((GetCoreEntityList) operation).coreEntities;
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                // Reset so that the next onResume retries.
                loaded = false;
            }
        });
        operationHandler.execute(getCoreEntityList);
    }

    class EntityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return coreEntities.size();
        }

        @Override
        public Object getItem(int position) {
            return coreEntities.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is taken to be a TextView this adapter made; padding and style are
            // set again on every call.
            TextView row = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            row.setPadding(scale(8), scale(12), scale(8), scale(12));
            Utilities.setTextStyle(row, configuration.getTextStyle("activity.author.text-style"));
            CoreEntity entity = coreEntities.get(position);
            // Entities that are not an InternalUser show their guid instead of a display name.
            row.setText(entity instanceof InternalUser ? ((InternalUser) entity).getDisplayName() : entity.getGuid());
            row.setBackgroundColor(configuration.getColor(position % 2 == 0 ? "list-item.bg-color-odd" : "list-item.bg-color-even"));
            return row;
        }
    }

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity coreEntity);

        void onCancel();
    }
}

package im.getsocial.sdk.core.UI.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.EmptyView;
import im.getsocial.sdk.core.UI.components.InviteRow;
import im.getsocial.sdk.core.communication.wamp.GSWAMPClient;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.plugins.InvitePlugin;
import im.getsocial.sdk.core.plugins.PluginManager;
import im.getsocial.sdk.core.plugins.utils.InviteBuilder;
import im.getsocial.sdk.core.plugins.utils.PluginUtils;
import im.getsocial.sdk.core.strings.Localisation;

import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class SmartInvite extends ContentView {

    private List<InvitePlugin> invitePlugins;
    private InviteBuilder builder;
    private Configuration configuration = GetSocial.getConfiguration();

    public SmartInvite(final Context context, final String subject, final String text, final Bitmap image, final Map<String, String> referralData, final PluginUtils.Source source) {
        super(context);
        setTitle(Localisation.getLanguageStrings().InviteFriends);

        // The plugin list is read once. List positions map straight to indexes in it, both in the
        // adapter and on click.
        invitePlugins = PluginManager.getInstance().getPluginsForType(getContext(), InvitePlugin.class);

        FrameLayout contentField = new FrameLayout(getContext());
        contentField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.addStaticView(contentField);

        ListView invites = new ListView(getContext());
        invites.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        invites.setAdapter(new InviteListAdapter());
        invites.setDividerHeight(0);
        invites.setCacheColorHint(Color.TRANSPARENT);
        invites.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The builder is kept in a field, so it outlives this click.
                setLoading(true);
                builder = InviteBuilder.construct(context, invitePlugins.get(position).getProvider())
                        .setSubject(subject)
                        .setText(text)
                        .setImage(image)
                        .setReferralData(referralData)
                        .setSource(source);
                builder.send();

                // The loading state is cleared after a fixed 3000 ms, whatever the outcome of the
                // send.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setLoading(false);
                    }
                }, 3000);

            }
        });
        contentField.addView(invites);

        EmptyView emptyView = new EmptyView(getContext());
        emptyView.setEmptyImage(GetSocial.getConfiguration().getBitmap("no-network-placeholder.bg-image"));
        emptyView.setEmptyTitle(Localisation.getLanguageStrings().NoInternetConnection);
        emptyView.setEmptyText(Localisation.getLanguageStrings().ConnectionLostMessage);
        emptyView.setVisibility(View.GONE);
        contentField.addView(emptyView);

        // Connectivity is checked only here at build time; exactly one of the list and the empty
        // view is shown.
        emptyView.setVisibility(GSWAMPClient.getInstance().isConnected() ? View.GONE : View.VISIBLE);
        invites.setVisibility(GSWAMPClient.getInstance().isConnected() ? View.VISIBLE : View.GONE);

    }

    class InviteListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return invitePlugins.size();
        }

        @Override
        public Object getItem(int position) {
            return invitePlugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            InvitePlugin currentPlugin = invitePlugins.get(position);
            InviteRow row;
            if (convertView == null) {
                row = new InviteRow(viewGroup.getContext());
            } else {
                // Recycled rows are cast straight to InviteRow, so this adapter must only ever
                // create InviteRow views.
                row = (InviteRow) convertView;
            }

            row.setTitle(currentPlugin.getTitle());
            // Positions start at 0, so even positions use the "odd" key. For example, position 0
            // is the first row and gets the odd colour.
            row.setBackgroundColor(position % 2 == 0 ? configuration.getColor("list-item.bg-color-odd") : configuration.getColor("list-item.bg-color-even"));
            row.setImageUrl(currentPlugin.getImageUrl());

            return row;
        }
    }
}

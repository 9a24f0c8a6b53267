/*
 * Shows a list of ClientInfo accounts in a RecyclerView. Ordinary clients get one row layout, and
 * the placeholder entries that getItemViewType marks as types 1 and 2 get a second layout.
 * onCreateViewHolder picks the layout by that type, and the holder keeps the type so bind knows
 * whether to fill in name, description and selection styling or the placeholder icon and text.
 * Selection is not stored here: each bind asks ClientManager for the current client and highlights
 * the row whose ClientInfo equals it. Both kinds of row pass their root view and position to the
 * base adapter's onItemViewBound.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import clients.ClientManager;

public class ClientTypeAdapter extends BaseRecyclerAdapter<ClientTypeAdapter.ClientTypeViewHolder> {

    /**
     * Backing list, which stays null until setClients is first called; until then getItemCount
     * reports zero.
     */
    private List<ClientInfo> clients;

    @Override
    public void onBindViewHolder(@NonNull ClientTypeViewHolder holder, int position) {
        // Holders are kept out of the recycle pool. Styling left on one row, such as selection
        // colours that bindSelection leaves untouched when there is no current client, then never
        // shows up on another row.
        holder.setIsRecyclable(false);
        holder.bind(position);
    }

    @NonNull
    @Override
    public ClientTypeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view;

        // Both placeholder types share the add-account layout; only the icon and title set later
        // differ.
        if(viewType == 1 || viewType == 2){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_add_acc_view, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_view, parent, false);
        }

        return new ClientTypeViewHolder(view,viewType);
    }

    /**
     * A null argument becomes an empty list, so bind and getItemViewType later work on a non-null
     * list.
     */
    public void setClients(List<ClientInfo> clients) {
        this.clients = clients != null ? clients : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return clients != null ? clients.size() : 0;
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup rootView;
        private final TextView nameView;
        private final TextView descView;

        /**
         * Type chosen by getItemViewType: 0 for an ordinary client, 1 or 2 for a placeholder.
         */
        private final int viewType;

        /**
         * These views are looked up in every layout. In a row that lacks them findViewById returns
         * null, which bindFakeAccountIcon checks before use.
         */
        private final ImageView fakeAccountImage;
        private final TextView fakeAccountTitle;
        private final TextView fakeAccountDesc;

        public ClientTypeViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            rootView = (ViewGroup) itemView.findViewById(R.id.root_view);

            nameView = (TextView) itemView.findViewById(R.id.client_type_name);
            descView = (TextView) itemView.findViewById(R.id.client_type_desc);

            fakeAccountImage = (ImageView) itemView.findViewById(R.id.fake_account_img);
            fakeAccountTitle = (TextView) itemView.findViewById(R.id.fake_account_title);
            fakeAccountDesc = (TextView) itemView.findViewById(R.id.fake_account_desc);
        }

        private void bindName(ClientInfo client){
            nameView.setText(client.getName());

            // Entity clients always get the entity label. Any other type shows the family text
            // when the client owns or belongs to a family, and the individual label otherwise.
            switch (client.getClientType()){
                case ENTITY:
                    descView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                default:
                    if(client.isFamilyOwner() || client.isFamilyMember()){
                        descView.setText(R.string.nav_item_favorites_family_msg);
                    }else {
                        descView.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    break;
            }
        }

        private void bindSelection(ClientInfo client, ClientInfo currentClient){
            final Context context = TaxophoneApplication.instance();
            // With no current client, the background and text colours stay as the layout defines
            // them.
            if (currentClient != null) {
                if (currentClient.equals(client)) {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account);

                    nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background_account_unselected);

                    nameView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.auth_view_toolbar_action_color));
                }
            }
        }

        private void bindFakeAccountIcon(){
            // Type 1 gets the add-family icon and type 2 the edit-pin icon, both tinted with the
            // same toolbar action colour; any other type leaves the image unchanged.
            switch (viewType){
                case 1: {
                    if (fakeAccountImage == null) {
                        break;
                    }
                    final int icon = R.drawable.ic_add_family;
                    fakeAccountImage.setImageDrawable(BitmapUtils.getTintedDrawable(icon, R.color.auth_view_toolbar_action_color));
                    break;
                }
                case 2: {
                    if (fakeAccountImage == null) {
                        break;
                    }
                    final int icon = R.drawable.ic_pre_screen_position_pin_edit_default;
                    fakeAccountImage.setImageDrawable(BitmapUtils.getTintedDrawable(icon, R.color.auth_view_toolbar_action_color));
                    break;
                }
            }
        }

        private void bindFakeAccountText(){
            switch (viewType){
                case 1:fakeAccountTitle.setText(R.string.favorite_addr_activity_new_addr_add);break;
                case 2:fakeAccountTitle.setText(R.string.sp_trans_incorrect_time_hint_btn_msg);break;
            }

            fakeAccountDesc.setText(R.string.nav_item_favorites_family_msg);
        }

        void bind(int position){

            // Returns without binding when the list is missing or the position lies outside it,
            // for example position 5 with three clients.
            if(clients == null || position < 0 || position >= clients.size()){
                return;
            }

            final ClientInfo client = clients.get(position);
            // Read on every bind, so each row reflects whichever client is current at the moment
            // it is bound.
            final ClientInfo currentClient = ClientManager.getInstance().getClientInfo();

            // A null entry leaves the row unbound; getItemViewType also gives such an entry type
            // 0.
            if (client != null) {
                if (viewType == 0) {
                    bindName(client);
                    bindSelection(client, currentClient);
                    onItemViewBound(rootView, position);
                } else {
                    bindFakeAccountIcon();
                    bindFakeAccountText();
                    onItemViewBound(rootView, position);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Placeholder detection relies only on the id, and a null list or null entry falls back to
        // the ordinary type 0. Example: an entry with id -200 returns 2 and is inflated with the
        // add-account layout.
        if (clients != null) {
            final ClientInfo clientInfo = clients.get(position);

            if (clientInfo != null) {
                // Entries with ids -100 and -200 are placeholders shown with their own layout
                switch (clientInfo.getId()) {
                    case -100:
                        return 1;
                    case -200:
                        return 2;
                }

                return 0;
            }
        }

        return 0;
    }

}

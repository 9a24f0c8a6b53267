/*
 * Shows saved favourite addresses as rows, each with a tinted favourites icon, the name, title and
 * subtitle, and a delete button. The adapter binds each row from the list given to setFavorites,
 * by position. Delete taps go to the registered FavoriteAddresseeListener with the item and the
 * position it had when bound. setFavorites only swaps the list, so whoever calls it refreshes the
 * RecyclerView afterwards.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import addresses.SavedAddress;

public class FavoriteAddresseesAdapter extends BaseRecyclerAdapter<FavoriteAddresseesAdapter.FavoriteViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before setFavorites; afterwards this is the caller's
     * own list, not a copy.
     */
    private List<SavedAddress> favorites = new ArrayList<>();
    /**
     * Optional; while it is null, delete taps do nothing.
     */
    private FavoriteAddresseeListener listener;

    public void setFavorites(List<SavedAddress> favorites) {
        this.favorites = favorites;
    }

    public void setListener(FavoriteAddresseeListener listener) {
        this.listener = listener;
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_favorite_addressees_view, parent, false
        );

        return new FavoriteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        SavedAddress favorite = favorites.get(position);

        // The position is captured in the delete handler during bind, so it is the index the row
        // had at its last bind.
        holder.bind(favorite, position);
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final ConstraintLayout itemRoot;
        private final ImageView iconView;
        private final TextView nameView;
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageButton deleteButton;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            itemRoot = (ConstraintLayout) itemView.findViewById(R.id.favorite_item_root);
            iconView = (ImageView) itemView.findViewById(R.id.favorite_icon);
            nameView = (TextView) itemView.findViewById(R.id.favorite_name);
            titleView = (TextView) itemView.findViewById(R.id.favorite_title);
            subtitleView = (TextView) itemView.findViewById(R.id.favorite_subtitle);
            deleteButton = (ImageButton) itemView.findViewById(R.id.delete_icon);
        }

        private void onDeleteClicked(SavedAddress favorite, int position,  View view) {
            if (listener != null) {
                listener.onDeleteClick(favorite, position);
            }
        }

        void bind(SavedAddress favorite, int position) {
            // A null entry skips every setter, and the row keeps whatever the recycled views
            // showed before.
            if (favorite != null) {
                iconView.setImageDrawable(
                        BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color)
                );

                nameView.setText(favorite.getName());
                titleView.setText(favorite.getTitle());
                subtitleView.setText(favorite.getSubtitle());

                deleteButton.setOnClickListener(view -> onDeleteClicked(favorite, position, view));

                // Called last, after the row content and click handler are set, with the row's
                // root layout.
                onItemViewBound(itemRoot, position);
            }
        }
    }

    public interface FavoriteAddresseeListener {
        void onDeleteClick(SavedAddress favorite, int position);
    }
}

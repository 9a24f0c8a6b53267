/*
 * Shows suggested addresses as AddressView rows built in code, fading each position in the first
 * time it is bound after setAddresses. lastAnimatedPosition records the highest position animated
 * so far and is reset whenever the list is replaced. Recycling a row restores its full alpha.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

import address.Address;
import addresses.AddressDisplayType;

public class SuggestedAddressAdapter extends BaseRecyclerAdapter<SuggestedAddressAdapter.SuggestedAddressViewHolder> {
    /**
     * Starts at -1 so position 0 animates; only positions above it fade in, so after binding 0 to
     * 5, scrolling back to 3 shows no fade but reaching 6 does.
     */
    private int lastAnimatedPosition = -1;
    private ArrayList<Address> addresses = new ArrayList<>();

    private void animateItem(View v, int position) {
        if (position > lastAnimatedPosition) {
            v.setAlpha(0);
            v.animate().alpha(1f).setInterpolator(new AccelerateInterpolator()).setDuration(350).start();
            lastAnimatedPosition = position;
        }
    }

    /**
     * Returns the held list itself, so changes made through it do not call notifyDataSetChanged.
     */
    public ArrayList<Address> getAddresses() {
        return addresses;
    }

    @Override
    public void onBindViewHolder(SuggestedAddressViewHolder holder, int position) {
        holder.bind(addresses.get(position), position);
        animateItem(holder.itemView, position);
    }

    @Override
    public SuggestedAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView view = new AddressView(parent.getContext());
        view.setDisplayType(AddressView.DisplayType.LIST);
        // MATCH_PARENT width makes each row span the list; the view is created without a parent,
        // so its layout params are set here.
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        return new SuggestedAddressViewHolder(view);
    }

    @Override
    public void onViewRecycled(SuggestedAddressViewHolder holder) {
        // Resets alpha to 1 before the holder is reused, so a view faded out by animateItem is not
        // left transparent for its next position.
        holder.unbind();
        super.onViewRecycled(holder);
    }

    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses;
        // Reset so that every row of the new list fades in again; a null list gives a count of 0.
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (addresses != null) {
            return addresses.size();
        }
        return 0;
    }

    public class SuggestedAddressViewHolder extends RecyclerView.ViewHolder {
        private final AddressView addressView;

        public SuggestedAddressViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder only builds AddressView rows.
            this.addressView = (AddressView) itemView;
        }

        public void bind(Address address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressDisplayType.SUGGESTED);
            onItemViewBound(addressView, position);
        }

        void unbind() {
            addressView.clearAnimation();
            itemView.setAlpha(1f);
        }
    }
}

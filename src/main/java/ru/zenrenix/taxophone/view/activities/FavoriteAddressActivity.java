/*
 * Lists the user's favourite addresses and lets each be deleted. Below the list, a
 * SuggestedAddressesView is set up to pick a new favourite. The provider's observeAddresses stream
 * drives the list: each time it emits, the favourites are loaded again and passed to the adapter
 * on the main thread. The activity itself never edits the list.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import addresses.SavedAddress;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import panel.OrderPanelCallback;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.FavoriteAddresseesAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.SuggestedAddressesView;

/**
 * The user's favourite addresses in the current city; each can be deleted, and a new one is picked
 * below them as an address is: typed, or chosen among the recent ones.
 */
public class FavoriteAddressActivity extends BaseActivity implements FavoriteAddresseesAdapter.FavoriteAddresseeListener {
    private final FavoriteAddresseesAdapter m_adapter = new FavoriteAddresseesAdapter();
    private final CompositeDisposable m_disposables = new CompositeDisposable();

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteAddressActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_address);
        RecyclerView list = findViewById(R.id.favorite_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(m_adapter);
        // The adapter calls back onDeleteClick on this activity when a row's delete is tapped.
        m_adapter.setListener(this);
        SuggestedAddressesView newFavorite = new SuggestedAddressesView(this);
        newFavorite.setSelectionType(OrderPanelCallback.DEPARTURE);
        newFavorite.setDisplayType(SuggestedAddressesView.DisplayType.NEW_FAVORITE);
        ((ViewGroup) findViewById(R.id.favorite_root)).addView(newFavorite,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();
        m_disposables.add(provider.observeAddresses()
                .flatMapSingle(all -> provider.getFavoriteAddresses())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showFavorites, ErrorHandlers.getInstance()::handle));
    }

    private void showFavorites(List<SavedAddress> favorites) {
        m_adapter.setFavorites(favorites);
        m_adapter.refresh();
    }

    @Override
    public void onDeleteClick(SavedAddress favorite, int position) {
        // The shown list is not changed here; it changes only when observeAddresses emits again
        // and the favourites reload.
        SavedAddressesProvider.getInstance().deleteAddress(favorite);
    }

    @Override
    protected void onDestroy() {
        // Disposing ends the stream's subscription, so no later emission reaches the adapter of a
        // destroyed screen.
        m_disposables.dispose();
        super.onDestroy();
    }
}

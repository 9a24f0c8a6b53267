/*
 * Keeps favourites and recent addresses as one list in the app's preferences, serialised by Gson
 * as JSON under a single key and loaded once when the instance is built. The list lives in a
 * BehaviorSubject, so observers get the current list at once and then every change. Each change
 * copies the current list, edits the copy, writes it back and emits it, under the instance's lock.
 * Queries filter that list by the current city from SettingsHolder, and recents further by the
 * pickup or destination mode set through setMode.
 */
package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import addresses.SavedAddress;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;
import model.City;
import models.AddressSelectionMode;
import panel.OrderPanelCallback;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The addresses that the user keeps, stored on the device: favourites, and the recent pickups
 * and destinations (the last few of each).
 */
public class SavedAddressesProvider {
    private static final String PREFS = "saved_addresses";
    private static final String KEY_ADDRESSES = "addresses";
    /**
     * Cap on recents per city and per kind, counted separately for pickups and destinations.
     */
    private static final int MAX_RECENT = 10;

    private final SharedPreferences m_prefs;
    private final BehaviorSubject<List<SavedAddress>> m_addresses;
    private OrderPanelCallback m_mode = OrderPanelCallback.DEPARTURE;
    private AddressInfo m_newFavorite;
    private AddressSelectionMode m_selectionMode;

    public static SavedAddressesProvider getInstance() {
        // The instance comes from SessionCache, with the private constructor as its factory.
        return SessionCache.getInstance().get(SavedAddressesProvider.class, SavedAddressesProvider::new);
    }

    private SavedAddressesProvider() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // With nothing stored, "[]" parses to an empty list, so the subject starts with an empty
        // list on first run.
        List<SavedAddress> addresses = new Gson().fromJson(m_prefs.getString(KEY_ADDRESSES, "[]"),
                new TypeToken<List<SavedAddress>>() { }.getType());
        m_addresses = BehaviorSubject.createDefault(addresses);
    }

    public Observable<List<SavedAddress>> observeAddresses() {
        return m_addresses;
    }

    public List<SavedAddress> getAddressesForCity(List<SavedAddress> addresses, City city) {
        List<SavedAddress> result = new ArrayList<>();
        for (SavedAddress address : addresses) {
            // A null city matches nothing, so the result is then empty.
            if (city != null && address.getCityId() == city.getId()) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * The recent addresses of the current city for the field being edited (pickups or
     * destinations), newest first.
     */
    public Single<List<SavedAddress>> getRecentAddresses() {
        // Read when the Single is made, not when it runs; any mode other than ARRIVAL counts as
        // pickups. The newest-first order comes from addRecent inserting at the front.
        boolean departure = m_mode != OrderPanelCallback.ARRIVAL;
        return Single.fromCallable(() -> {
            List<SavedAddress> recent = new ArrayList<>();
            for (SavedAddress address : currentCity()) {
                if (!address.isFavorite() && address.isDeparture() == departure) {
                    recent.add(address);
                }
            }
            return recent;
        });
    }

    /**
     * The favourites of the current city, by title.
     */
    public Single<List<SavedAddress>> getFavoriteAddresses() {
        return Single.fromCallable(() -> {
            List<SavedAddress> favorites = new ArrayList<>();
            for (SavedAddress address : currentCity()) {
                if (address.isFavorite()) {
                    favorites.add(address);
                }
            }
            favorites.sort(new SavedAddress.DisplayComparator());
            return favorites;
        });
    }

    private List<SavedAddress> currentCity() {
        return getAddressesForCity(m_addresses.getValue(), SettingsHolder.getInstance().getCurrentCity());
    }

    public void setMode(OrderPanelCallback mode) {
        m_mode = mode;
    }

    /**
     * The address being chosen: the pickup or the arrival.
     */
    public OrderPanelCallback getSelectedAddressType() {
        return m_mode;
    }

    /**
     * Which address the main screen goes on choosing when it shows again.
     */
    public void setSelectionMode(AddressSelectionMode selectionMode) {
        m_selectionMode = selectionMode;
    }

    /**
     * Keeps the address among the favourites of the current city, once.
     */
    public synchronized void saveAddress(AddressInfo address) {
        // Set before the duplicate check, so getNewFavorite returns the address even when it was
        // already a favourite.
        m_newFavorite = address;
        for (SavedAddress saved : currentCity()) {
            if (saved.isFavorite() && saved.toAddressInfo().equals(address)) {
                return;
            }
        }
        add(new SavedAddress(System.nanoTime(), cityId(), address, true, false));
    }

    /**
     * The favourite that the user added last.
     */
    public AddressInfo getNewFavorite() {
        return m_newFavorite;
    }

    /**
     * Puts the address first among the recent ones of its kind, dropping an equal older one
     * and the oldest past the limit.
     */
    public synchronized void addRecent(AddressInfo address, boolean departure) {
        List<SavedAddress> addresses = new ArrayList<>(m_addresses.getValue());
        int count = 0;
        // Loops over a copy so entries can be removed from the working list mid-loop. An equal
        // address is dropped without counting, thanks to the short-circuit; each other recent of
        // the same city and kind raises count, and the tenth onward is dropped. Example: with ten
        // distinct pickups stored and a new one added, the first nine stay, the tenth goes, and
        // the insert below makes ten again. This relies on recents sitting newest first.
        for (SavedAddress saved : new ArrayList<>(addresses)) {
            if (!saved.isFavorite() && saved.isDeparture() == departure && saved.getCityId() == cityId()
                    && (saved.toAddressInfo().equals(address) || ++count >= MAX_RECENT)) {
                addresses.remove(saved);
            }
        }
        addresses.add(0, new SavedAddress(System.nanoTime(), cityId(), address, false, departure));
        store(addresses);
    }

    public synchronized void deleteAddress(SavedAddress address) {
        List<SavedAddress> addresses = new ArrayList<>(m_addresses.getValue());
        // Matches by id, so every entry with that id goes.
        addresses.removeIf(saved -> saved.getId().equals(address.getId()));
        store(addresses);
    }

    private void add(SavedAddress address) {
        List<SavedAddress> addresses = new ArrayList<>(m_addresses.getValue());
        addresses.add(address);
        store(addresses);
    }

    private void store(List<SavedAddress> addresses) {
        // apply() updates the preferences in memory at once and writes to disk in the background;
        // the emit follows so observers see the list just stored.
        m_prefs.edit().putString(KEY_ADDRESSES, new Gson().toJson(addresses)).apply();
        m_addresses.onNext(addresses);
    }

    private int cityId() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        // 0 when no city is set.
        return city != null ? city.getId() : 0;
    }
}

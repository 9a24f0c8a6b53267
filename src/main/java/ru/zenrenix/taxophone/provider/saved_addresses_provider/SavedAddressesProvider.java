package ru.zenrenix.taxophone.provider.saved_addresses_provider;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import addresses.SavedAddress;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import model.City;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The addresses that the user keeps, stored on the device.
 */
public class SavedAddressesProvider {
    private static final String PREFS = "saved_addresses";
    private static final String KEY_ADDRESSES = "addresses";

    private final BehaviorSubject<List<SavedAddress>> m_addresses;

    public static SavedAddressesProvider getInstance() {
        return SessionCache.getInstance().get(SavedAddressesProvider.class, SavedAddressesProvider::new);
    }

    private SavedAddressesProvider() {
        SharedPreferences prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<SavedAddress> addresses = new Gson().fromJson(prefs.getString(KEY_ADDRESSES, "[]"),
                new TypeToken<List<SavedAddress>>() { }.getType());
        m_addresses = BehaviorSubject.createDefault(addresses);
    }

    public Observable<List<SavedAddress>> observeAddresses() {
        return m_addresses;
    }

    public List<SavedAddress> getAddressesForCity(List<SavedAddress> addresses, City city) {
        List<SavedAddress> result = new ArrayList<>();
        for (SavedAddress address : addresses) {
            if (city != null && address.getCityId() == city.getId()) {
                result.add(address);
            }
        }
        return result;
    }
}

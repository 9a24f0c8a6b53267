package search;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;

import address.Address;
import addresses.SearchRequest;
import api.ApiClient;
import io.reactivex.Single;
import model.City;
import panel.OrderPanelCallback;
import retrofit2.Response;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * Searches the server for addresses of the current city: by free text, or the houses of one
 * street; keeps the state of the search that the address views share.
 */
public class AddressSearchManager {
    private String m_selectedId;
    private boolean m_loading;
    private boolean m_emptyMode = true;
    private boolean m_mapMode;
    private int m_running;
    private String m_query;

    public static AddressSearchManager getInstance() {
        return SessionCache.getInstance().get(AddressSearchManager.class, AddressSearchManager::new);
    }

    /**
     * The found addresses; a request narrows the search to a street's houses.
     */
    public Single<ArrayList<Address>> search(String query, SearchRequest request, OrderPanelCallback type) {
        return Single.fromCallable(() -> fetch(query, request));
    }

    private ArrayList<Address> fetch(String query, SearchRequest request) throws IOException {
        City city = SettingsHolder.getInstance().getCurrentCity();
        synchronized (this) {
            m_running++;
            m_loading = true;
        }
        try {
            Response<JsonObject> response = ApiClient.getInstance().searchAddresses(city != null ? city.getId() : 0,
                    query, request != null ? request.getId() : null, request != null ? request.getHouse() : null);
            JsonObject body = response.body();
            if (body == null || body.get("code").getAsInt() != 0) {
                throw new IOException("address search failed: " + response.code());
            }
            return new Gson().fromJson(body.getAsJsonObject("data").get("addresses"),
                    new TypeToken<ArrayList<Address>>() { }.getType());
        } finally {
            synchronized (this) {
                m_loading = --m_running > 0;
            }
        }
    }

    public synchronized boolean isLoading() {
        return m_loading;
    }

    public synchronized void setLoading(boolean loading) {
        m_loading = loading;
    }

    /**
     * True while a request is on its way to the server.
     */
    public synchronized boolean isSearching() {
        return m_running > 0;
    }

    public void setEmptyMode(boolean emptyMode) {
        m_emptyMode = emptyMode;
    }

    /**
     * Drops the picked street, so the next search is by text again.
     */
    public void clearResults() {
        m_selectedId = null;
    }

    public void setSelectedId(String selectedId) {
        m_selectedId = selectedId;
    }

    /**
     * The text that the user typed last; null when the field was set by the app.
     */
    public String getCurrentAddress() {
        return m_query;
    }

    public void setSearchQuery(String query) {
        m_query = query;
    }

    public void setMapMode(boolean mapMode) {
        m_mapMode = mapMode;
    }
}

package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import api.ApiClient;
import config.AppConfig;
import errors.ErrorHandlers;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import model.City;
import retrofit2.Response;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The cities and companies that the server offers, and the city and company the user chose;
 * the choice is kept on the device.
 */
public class SettingsHolder {
    private static final String PREFS = "settings";
    private static final String KEY_CITY = "city_id";
    private static final String KEY_COMPANY = "company_id";
    private static final String KEY_COMPANY_CITY = "company_city_id";
    private static final String KEY_COMPANY_CONFIRMED = "company_confirmed";
    private static final String KEY_CARD_TOKEN = "card_token";
    private static final String KEY_DATA = "data";

    private final SharedPreferences m_prefs;
    private List<City> m_cities = Collections.emptyList();
    private List<Settings> m_companies = Collections.emptyList();
    private City m_currentCity;
    private Settings m_company;
    private City m_companyCity;
    private boolean m_companyConfirmed;
    private boolean m_changingCity;
    private boolean m_companyAfterCity;

    public static SettingsHolder getInstance() {
        return SessionCache.getInstance().get(SettingsHolder.class, SettingsHolder::new);
    }

    private SettingsHolder() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The cities and companies loaded last serve a holder made anew (after the session is
        // cleared) until the server's come.
        String data = m_prefs.getString(KEY_DATA, null);
        if (data != null) {
            read(JsonParser.parseString(data).getAsJsonObject());
            restore();
        }
    }

    /**
     * Loads the cities, companies and app config from the server; the load starts at once, the
     * result tells when it is done.
     */
    public Completable loadSettings() {
        Completable load = Completable.fromAction(this::fetch).subscribeOn(Schedulers.io()).cache();
        load.subscribe(() -> { }, ErrorHandlers.getInstance()::handle);
        return load;
    }

    private void fetch() throws IOException {
        Response<JsonObject> response = ApiClient.getInstance().getCities();
        JsonObject body = response.body();
        if (body == null || body.get("code").getAsInt() != 0) {
            throw new IOException("settings not loaded: " + response.code());
        }
        JsonObject data = body.getAsJsonObject("data");
        AppConfig.getInstance().setConfig(data.getAsJsonObject("config"));
        m_prefs.edit().putString(KEY_DATA, data.toString()).apply();
        synchronized (this) {
            read(data);
            // The city chosen stands on its entry just loaded; one the server dropped is chosen no more.
            m_currentCity = m_currentCity != null ? findCity(m_currentCity.getId()) : null;
            // The company chosen likewise stands on its entry just loaded. One the server dropped
            // gives way to the city's only company, as applyCity picks it; else the picker asks.
            Settings chosen = null;
            for (Settings company : m_companies) {
                if (m_company != null && company.getId() == m_company.getId()) {
                    chosen = company;
                }
            }
            if (m_company != null && chosen == null) {
                chosen = m_currentCity != null ? m_currentCity.getCompany() : null;
                m_companyConfirmed = false;
            }
            m_company = chosen;
            if (m_currentCity == null) {
                restore();
            }
        }
    }

    private void read(JsonObject data) {
        Gson gson = new Gson();
        m_cities = gson.fromJson(data.get("cities"), new TypeToken<List<City>>() { }.getType());
        m_companies = gson.fromJson(data.get("companies"), new TypeToken<List<Settings>>() { }.getType());
    }

    private void restore() {
        m_currentCity = findCity(m_prefs.getInt(KEY_CITY, -1));
        m_companyCity = findCity(m_prefs.getInt(KEY_COMPANY_CITY, -1));
        m_companyConfirmed = m_prefs.getBoolean(KEY_COMPANY_CONFIRMED, false);
        int companyId = m_prefs.getInt(KEY_COMPANY, -1);
        for (Settings company : m_companies) {
            if (company.getId() == companyId) {
                m_company = company;
            }
        }
    }

    private City findCity(int id) {
        for (City city : m_cities) {
            if (city.getId() == id) {
                return city;
            }
        }
        return null;
    }

    /**
     * The bank's token of the card that the device keeps for quick payments; null for none.
     */
    public String getCardToken() {
        return m_prefs.getString(KEY_CARD_TOKEN, null);
    }

    public void persist() {
        m_prefs.edit()
                .putInt(KEY_CITY, m_currentCity != null ? m_currentCity.getId() : -1)
                .putInt(KEY_COMPANY, m_company != null ? m_company.getId() : -1)
                .putInt(KEY_COMPANY_CITY, m_companyCity != null ? m_companyCity.getId() : -1)
                .putBoolean(KEY_COMPANY_CONFIRMED, m_companyConfirmed)
                .apply();
    }

    /**
     * The cities; sorted by name when asked, else in the server's order.
     */
    public synchronized List<City> getCities(boolean sorted) {
        List<City> cities = new ArrayList<>(m_cities);
        if (sorted) {
            cities.sort(Comparator.comparing(City::getName));
        }
        return cities;
    }

    /**
     * The holder's own entry for a city that may come from elsewhere, such as a company's list.
     */
    public synchronized City resolveCity(City city) {
        City own = city != null ? findCity(city.getId()) : null;
        return own != null ? own : city;
    }

    /**
     * The first preferred city, else the first one.
     */
    public synchronized City getDefaultCity() {
        for (City city : m_cities) {
            if (city.isPreferred()) {
                return city;
            }
        }
        return m_cities.isEmpty() ? null : m_cities.get(0);
    }

    public City getCurrentCity() {
        return m_currentCity;
    }

    /**
     * Makes the holder's own entry of the city current (a company's list gives brief ones).
     */
    public synchronized void setSelectedCity(City city) {
        m_currentCity = resolveCity(city);
    }

    /**
     * Makes the city current with its company, when one company alone serves it.
     */
    public synchronized void applyCity(City city) {
        m_currentCity = city;
        if (city.getCompany() != null) {
            setCompany(city.getCompany());
            setCompanyCity(city);
        }
    }

    /**
     * The current company's settings; null until a company is chosen.
     */
    public Settings getSettings() {
        return m_company;
    }

    /**
     * The current company's key; null until a company is chosen.
     */
    public String getVtmKey() {
        return m_company != null ? m_company.getVtmKey() : null;
    }

    /**
     * The id of the current company's network, which the server answers for.
     */
    public String getNetId() {
        return m_company != null ? String.valueOf(m_company.getId()) : null;
    }

    public synchronized void setCompany(Settings company) {
        m_company = company;
    }

    public void setCompanyCity(City city) {
        m_companyCity = city;
    }

    public void setCompanyConfirmed(boolean confirmed) {
        m_companyConfirmed = confirmed;
    }

    /**
     * True when the current city has several companies, or none, and no company has been
     * confirmed for it.
     */
    public boolean needsCompanySelection() {
        return m_currentCity != null && getCompanies(m_currentCity).size() != 1
                && !(m_companyConfirmed && m_currentCity.equals(m_companyCity));
    }

    public synchronized List<Settings> getAllCompanies() {
        return new ArrayList<>(m_companies);
    }

    public synchronized List<Settings> getCompanies(City city) {
        List<Settings> companies = new ArrayList<>();
        for (Settings company : m_companies) {
            if (company.getCities() != null && company.getCities().contains(city)) {
                companies.add(company);
            }
        }
        return companies;
    }

    public boolean isBackNavigationAllowed() {
        return m_changingCity;
    }

    public void setChangingCity(boolean changingCity) {
        m_changingCity = changingCity;
    }

    public void setCompanyAfterCity(boolean companyAfterCity) {
        m_companyAfterCity = companyAfterCity;
    }

    public boolean shouldReturnToCitySelection() {
        return m_companyAfterCity;
    }
}

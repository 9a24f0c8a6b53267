package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import geo.GeoUtils;
import io.reactivex.functions.Consumer;
import model.City;
import errors.ErrorHandlers;
import ru.zenrenix.taxophone.TaxophoneApplication;
import session.SessionCache;

/**
 * The device's location: the last fix, and updates while someone listens.
 */
public class LocationService {
    private static final String KEY_ENABLED = "location_enabled";

    private final LocationManager m_manager;
    private final SharedPreferences m_prefs;
    private Location m_lastLocation;
    private LocationListener m_listener;
    private boolean m_cityChosen;

    public static LocationService getInstance() {
        return SessionCache.getInstance().get(LocationService.class, LocationService::new);
    }

    private LocationService() {
        m_manager = (LocationManager) TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
        m_prefs = TaxophoneApplication.instance().getSharedPreferences("location", Context.MODE_PRIVATE);
    }

    /**
     * Whether the user lets the app use the device's location; kept on the device.
     */
    public boolean isEnabled() {
        return m_prefs.getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        m_prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        if (!enabled) {
            stopUpdates();
        }
    }

    /**
     * Hands each fix to the callback, the last known one first; with singleUpdate only the first.
     * The caller holds the location permission. Nothing comes while the user has turned it off.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(Consumer<Location> callback, boolean singleUpdate) {
        stopUpdates();
        if (!isEnabled()) {
            return;
        }
        m_listener = location -> {
            m_lastLocation = location;
            if (singleUpdate) {
                stopUpdates();
            }
            try {
                callback.accept(location);
            } catch (Exception e) {
                ErrorHandlers.getInstance().handle(e);
            }
        };
        Location known = m_manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (known != null) {
            m_listener.onLocationChanged(known);
            if (singleUpdate) {
                return;
            }
        }
        m_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_listener, Looper.getMainLooper());
    }

    public void stopUpdates() {
        if (m_listener != null) {
            m_manager.removeUpdates(m_listener);
            m_listener = null;
        }
    }

    public Location getLastLocation() {
        return m_lastLocation;
    }

    /**
     * The first city whose border or active zone holds the point, or null.
     */
    public City findCity(double latitude, double longitude, List<City> cities) {
        for (City city : cities) {
            if (GeoUtils.containsPoint(latitude, longitude, city.getBorder(), city.getZone())) {
                return city;
            }
        }
        return null;
    }

    public void setCityChosen(boolean cityChosen) {
        m_cityChosen = cityChosen;
    }

    /**
     * Forgets the last fix and the city choice, as before a new choice of city.
     */
    public void reset() {
        stopUpdates();
        m_lastLocation = null;
        m_cityChosen = false;
    }
}

package location;

import android.annotation.SuppressLint;
import android.content.Context;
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
    private final LocationManager m_manager;
    private Location m_lastLocation;
    private LocationListener m_listener;
    private boolean m_cityChosen;

    public static LocationService getInstance() {
        return SessionCache.getInstance().get(LocationService.class, LocationService::new);
    }

    private LocationService() {
        m_manager = (LocationManager) TaxophoneApplication.instance().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Hands each fix to the callback, the last known one first; with singleUpdate only the first.
     * The caller holds the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(Consumer<Location> callback, boolean singleUpdate) {
        stopUpdates();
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

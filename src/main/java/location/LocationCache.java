package location;

import io.reactivex.Observable;
import model.City;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * What the app knows of the user's place: the city that the order is made in.
 */
public class LocationCache {

    public static LocationCache getInstance() {
        return SessionCache.getInstance().get(LocationCache.class, LocationCache::new);
    }

    /**
     * The city chosen, once it is known.
     */
    public Observable<City> observeCity() {
        return Observable.fromCallable(() -> SettingsHolder.getInstance().getCurrentCity());
    }
}

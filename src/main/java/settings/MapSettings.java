/*
 * Picks the map engine: one instance per session lives in SessionCache, and getMapType reads a
 * config flag on every call, giving the vector type when it is set, else STANDARD.
 */
package settings;

import config.AppConfig;
import session.SessionCache;

/**
 * The map engine that the server's config chooses.
 */
public class MapSettings {

    public enum MapType {
        STANDARD,
        DOUBLE_GIS_VECTOR
    }

    public static MapSettings getInstance() {
        return SessionCache.getInstance().get(MapSettings.class, MapSettings::new);
    }

    public MapType getMapType() {
        return AppConfig.getInstance().flag("double_gis_vector") ? MapType.DOUBLE_GIS_VECTOR : MapType.STANDARD;
    }
}

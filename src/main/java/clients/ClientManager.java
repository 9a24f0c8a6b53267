package clients;

import config.AppConfig;
import session.SessionCache;

/**
 * The user as a client of the service: alone, or in a family whose orders the owner sees.
 */
public class ClientManager {

    public static ClientManager getInstance() {
        return SessionCache.getInstance().get(ClientManager.class, ClientManager::new);
    }

    public boolean isFamilyEnabled() {
        return AppConfig.getInstance().flag("family_enabled");
    }
}

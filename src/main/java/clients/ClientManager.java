package clients;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import auth.AuthManager;
import config.AppConfig;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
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

    /**
     * The accounts that the user's orders can be paid from, as the profile lists them; null
     * before the profile has any.
     */
    public List<ClientInfo> getClients() {
        return AuthManager.getInstance().getProfileValue("clients", new TypeToken<List<ClientInfo>>() { }.getType());
    }
}

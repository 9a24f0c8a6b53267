package clients;

import orders.OrderManager;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Observable;
import java.util.Comparator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;
import auth.AuthManager;
import config.AppConfig;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.subjects.CompletableSubject;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import session.SessionCache;

/**
 * The user as a client of the service: alone, or in a family whose orders the owner sees; the
 * accounts that the user orders on, the first being the user's own.
 */
public class ClientManager {
    private volatile List<ClientInfo> m_clients = new ArrayList<>();
    private volatile boolean m_loaded;
    private final CompletableSubject m_updated = CompletableSubject.create();
    private final PublishSubject<ClientInfo> m_clientUpdates = PublishSubject.create();

    public static ClientManager getInstance() {
        return SessionCache.getInstance().get(ClientManager.class, ClientManager::new);
    }

    public boolean isFamilyEnabled() {
        return AppConfig.getInstance().flag("family_enabled");
    }

    /**
     * Loads the user's accounts from the server.
     */
    public Single<List<ClientInfo>> loadClients() {
        return ApiClient.request(() -> ApiClient.getInstance().getClients(AuthManager.getInstance().getToken())).map(data -> {
            List<ClientInfo> clients = new Gson().fromJson(data.get("clients"), new TypeToken<List<ClientInfo>>() { }.getType());
            m_clients = clients;
            m_loaded = true;
            m_updated.onComplete();
            return clients;
        });
    }

    /**
     * The user's session of accounts.
     */
    public ClientManager getSession() {
        return this;
    }

    /**
     * Completes once the user's accounts are loaded.
     */
    public Completable whenUpdated() {
        return m_updated.hide();
    }

    public boolean isClientDataLoaded() {
        return m_loaded;
    }

    public List<ClientInfo> getClients() {
        return m_clients;
    }

    public ClientInfo getClientInfo(int clientId) {
        for (ClientInfo client : m_clients) {
            if (client.getId() == clientId) {
                return client;
            }
        }
        return null;
    }

    public ClientInfo getClient(String accountId) {
        for (ClientInfo client : m_clients) {
            if (accountId != null && accountId.equals(client.getAccountId())) {
                return client;
            }
        }
        return null;
    }

    /**
     * The account that the user orders on: the one chosen for the form's order, else their own.
     */
    public ClientInfo getClientInfo() {
        ClientInfo chosen = OrderManager.getInstance().getOrderForm().getClient();
        List<ClientInfo> clients = m_clients;
        return chosen != null ? chosen : clients.isEmpty() ? null : clients.get(0);
    }

    public void setSelectedClient(ClientInfo client) {
        OrderManager.getInstance().getOrderForm().setClient(client);
        m_clientUpdates.onNext(client);
    }

    /**
     * Each account chosen for the form's order.
     */
    public Observable<ClientInfo> getClientInfoObservable() {
        return m_clientUpdates.hide();
    }

    /**
     * The family account that pays now; null when none does.
     */
    public ClientInfo getActiveClient() {
        for (ClientInfo client : m_clients) {
            if (client.isFamily() && client.isFamilyActive()) {
                return client;
            }
        }
        return null;
    }

    /**
     * The user's own account first, then the families', then the companies'.
     */
    public Comparator<ClientInfo> getComparator() {
        return Comparator.comparingInt(client -> client.isPersonal() ? 0 : client.isFamily() ? 1 : 2);
    }

    /** The current orders may be filtered by who made them: the user has a family account. */
    public boolean isFilterAvailable() {
        return isFamilyEnabled();
    }
}

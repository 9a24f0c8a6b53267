/*
 * Sends a callback request for the current order to the server and reports only whether it
 * succeeded.
 */
package requests;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import io.reactivex.Completable;
import orders.OrderManager;
import session.SessionCache;

/**
 * The user's requests about the current order to its driver: a call back.
 */
public class OrderRequestManager {

    public static OrderRequestManager getInstance() {
        return SessionCache.getInstance().get(OrderRequestManager.class, OrderRequestManager::new);
    }

    public Completable sendRequest() {
        // The id is taken when sendRequest is called, so a current order must exist then.
        long orderId = OrderManager.getInstance().getCurrentOrder().getId();
        return ApiClient.request(() -> OrderApi.getInstance().requestCallback(AuthManager.getInstance().getToken(), orderId))
                .ignoreElement();
    }
}

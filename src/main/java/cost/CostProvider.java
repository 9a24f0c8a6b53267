package cost;

import api.ApiClient;
import api.OrderApi;
import auth.AuthManager;
import io.reactivex.Single;
import session.SessionCache;

/**
 * What cancelling the current order costs: asked from the server, kept for the dialog that shows it.
 */
public class CostProvider {
    private double m_cancelCost;

    public static CostProvider getInstance() {
        return SessionCache.getInstance().get(CostProvider.class, CostProvider::new);
    }

    /**
     * The penalty that cancelling the order costs now, 0 for none.
     */
    public Single<Double> loadOrderCost(long orderId) {
        return ApiClient.request(() -> OrderApi.getInstance().getCancelCost(AuthManager.getInstance().getToken(), orderId))
                .map(data -> m_cancelCost = data.get("cost").getAsDouble());
    }

    public double getCancelCost() {
        return m_cancelCost;
    }
}

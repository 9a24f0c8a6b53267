package sharing;

import java.util.List;
import java.util.concurrent.TimeUnit;

import config.AppConfig;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import session.SessionCache;

/**
 * The live orders of the user's family shown on the ride screen's map, when the config shares
 * them: polled from the server.
 */
public class LocationShareManager {
    private static final long POLL_SECONDS = 10;

    public static LocationShareManager getInstance() {
        return SessionCache.getInstance().get(LocationShareManager.class, LocationShareManager::new);
    }

    public boolean isEnabled() {
        return AppConfig.getInstance().flag("location_sharing");
    }

    public LocationShareManager getApi() {
        return this;
    }

    public Flowable<List<OrderForStateResponse>> observeLocations() {
        return OrderManager.getInstance().getOrderListObservable();
    }

    /** Polls again each POLL_SECONDS. */
    public FlowableTransformer<List<OrderForStateResponse>, List<OrderForStateResponse>> getTransformer() {
        return upstream -> upstream.repeatWhen(done -> done.delay(POLL_SECONDS, TimeUnit.SECONDS));
    }
}

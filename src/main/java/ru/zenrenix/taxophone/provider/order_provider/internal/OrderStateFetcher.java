/*
 * Polls the server for the user's live order states and narrows the list to the orders the app
 * should show. observeOrders calls fetchOrders every ten seconds; fetchOrders checks the token and
 * key, parses the orders array with Gson, then runs the filters in a fixed order, each editing the
 * same list in place through its iterator and returning it. Several filters do more than filter:
 * cleanupOrderCache drops cached ids and payment data, and filterByAvailability clears stored
 * order and payment state and logs analytics for each order it drops. Unless test mode is on or
 * the fetcher was built for all orders, at most one order, the one with the smallest id, is
 * returned.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import analytics.Analytics;

import api.OrderApi;

import appstate.AppMode;
import appstate.OrderIdCache;

import auth.AuthManager;

import cost.OrderCostInfo;

import formatting.DateFormatter;

import errors.ErrorHandlers;
import errors.ServerErrorException;

import io.reactivex.Flowable;

import orders.OrderManager;

import payment.PaymentManager;

import referral.ReferralInfo;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

import settings.SettingsHolder;

import tracking.RequestTracker;

import utils.DateUtils;

public class OrderStateFetcher {
    /** Every live order is kept, as the current orders list them; else the rules below. */
    private final boolean m_allOrders;

    /**
     * The default fetcher returns at most one order outside test mode.
     */
    public OrderStateFetcher() {
        this(false);
    }

    public OrderStateFetcher(boolean allOrders) {
        m_allOrders = allOrders;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isEmptyOrder(OrderForStateResponse orderState) {
        // A null entry counts as empty, as does an order with neither a source nor a destination
        // address.
        return orderState == null ||
                (orderState.getSourceAddress() == null && orderState.getDestinationAddress() == null);
    }

    private void cleanupOrderCache(List<OrderForStateResponse> orderStates, Set<String> orderCache) {
        // The first pass handles cached orders the server reports as finished: their id, payment
        // and order entry are dropped.
        for (OrderForStateResponse response : orderStates) {
            String orderId = String.valueOf(response.getOrderId());
            if (orderCache.contains(orderId)) {
                if ("finished".equals(response.getStatus())) {
                    OrderIdCache.removeId(Long.valueOf(orderId));
                    PaymentManager.getInstance().removeOrderPayment(orderId);
                    OrderManager.getInstance().clearOrderEntry(response.getOrderId());
                }
            }
        }

        List<String> orderIds = new ArrayList<>();
        for (OrderForStateResponse response : orderStates) {
            orderIds.add(String.valueOf(response.getOrderId()));
        }

        // The second pass drops the id and payment of every cached order the server no longer
        // returns, leaving its order entry alone. The loop runs over the caller's copy of the ids,
        // so removals from OrderIdCache do not change the set being iterated.
        for (String cachedId : orderCache) {
            if (!orderIds.contains(cachedId)) {
                OrderIdCache.removeId(Long.valueOf(cachedId));
                PaymentManager.getInstance().removeOrderPayment(cachedId);
            }
        }
    }

    private boolean isStale(OrderForStateResponse order) {
        // An order is stale unless it has a date and orderMode is non-zero. With orderMode 15 and
        // a server time of 12:00 the limit is 12:15: an order dated 12:20 is not stale, one dated
        // 12:10 is.
        boolean isStale = true;
        if (!TextUtils.isEmpty(order.getDateString())) {
            int orderMode = OrderManager.getInstance().getOrderMode();
            if (orderMode == 0) {
                return true;
            }
            long time = DateUtils.parseIso(order.getDateString()).getTimeInMillis();
            Calendar limit = Calendar.getInstance();
            limit.setTime(DateFormatter.getInstance().toServerTime(new Date()));
            limit.add(Calendar.MINUTE, orderMode);
            if (time >= limit.getTimeInMillis()) {
                isStale = false;
            }
        }
        return isStale;
    }

    private List<OrderForStateResponse> filterByAvailability(List<OrderForStateResponse> orders) {
        Calendar now = Calendar.getInstance();
        // The device clock is converted to server time so it can be compared with the order dates.
        now.setTime(DateFormatter.getInstance().toServerTime(new Date()));
        long currentTime = now.getTimeInMillis();
        String vtmKey = SettingsHolder.getInstance().getVtmKey();

        ListIterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            // Orders without a date are always kept by this filter.
            if (TextUtils.isEmpty(order.getDateString())) {
                continue;
            }

            long time = DateUtils.parseIso(order.getDateString()).getTimeInMillis();
            long timeElapsed = currentTime - time;

            // Orders older than 30 minutes or scheduled beyond the allowed interval are dropped with their local data
            if (timeElapsed > 1800000L || !isStale(order)) {
                // 1800000 ms is 30 minutes: an order dated 40 minutes ago has 2400000 ms elapsed
                // and is dropped, as is one dated at or after the orderMode limit, for which
                // isStale returns false. Analytics state is reset before the dropped order's cost
                // is recorded.
                Analytics.getInstance().resetTracking();

                Analytics.getInstance().resetState();
                if (order.getCostInfo() != null) {
                    Analytics.getInstance().setCost(order.getCostInfo().getCost());
                }

                // Each stored order and payment record for the id is cleared or rewritten before
                // the order leaves the list, with the current key passed where the managers take
                // one.
                OrderManager.getInstance().setOrderSyncTime(order.getOrderId());

                PaymentManager.getInstance().clearPaymentState(order.getOrderId());
                PaymentManager.getInstance().clearPaymentData(order.getOrderId());
                PaymentManager.getInstance().clearPaymentCache(order.getOrderId());
                PaymentManager.getInstance().clearPaymentFlag(String.valueOf(order.getOrderId()));

                OrderManager.getInstance().clearOrderEntry(order.getOrderId());
                OrderManager.getInstance().saveOrderItem(order.getOrderId(), vtmKey);
                OrderManager.getInstance().clearOrderForm(order.getOrderId(), vtmKey);
                OrderManager.getInstance().setOrderPriority(order.getOrderId(), vtmKey);
                OrderManager.getInstance().markOrderAlt(order.getOrderId(), vtmKey);
                OrderManager.getInstance().sendOrderAckById(order.getOrderId(), vtmKey);
                OrderManager.getInstance().sendOrderState(order.getOrderId(), vtmKey);
                OrderManager.getInstance().markOrderFlag(order.getOrderId(), vtmKey);

                PaymentManager.getInstance().setPaymentMethod(order.getOrderId(), vtmKey);
                PaymentManager.getInstance().setPaymentOption(order.getOrderId(), vtmKey);
                PaymentManager.getInstance().clearPaymentTimestamp(order.getOrderId());
                PaymentManager.getInstance().clearPaymentEntry(order.getOrderId());

                // The finish events are logged from the order data before the order is removed
                // from the list.
                handleOrderFinished(order);

                iterator.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterKnownOrders(List<OrderForStateResponse> orders) throws IndexOutOfBoundsException {
        // The cached ids are copied once, so orders whose ids were cached at the start are removed
        // below even if cleanupOrderCache has just dropped them from OrderIdCache.
        Set<String> orderCache = new HashSet<>(OrderIdCache.getIds());
        cleanupOrderCache(orders, orderCache);

        for (ListIterator<OrderForStateResponse> iterator = orders.listIterator(); iterator.hasNext(); ) {
            OrderForStateResponse order = iterator.next();

            if (orderCache.contains(String.valueOf(order.getOrderId()))) {
                iterator.remove();
            }
        }

        return orders;
    }

    // Outside test mode only visible orders are kept
    private List<OrderForStateResponse> filterUnavailableOrders(List<OrderForStateResponse> orders) {
        ListIterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            if (!AppMode.isTestMode() && !order.isVisible()) {
                iterator.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterInvalidOrders(List<OrderForStateResponse> orders) {
        // While OrderManager is blocked, empty orders are kept.
        if (!OrderManager.getInstance().isBlocked()) {
            ListIterator<OrderForStateResponse> iterator = orders.listIterator();

            while (iterator.hasNext()) {
                OrderForStateResponse order = iterator.next();

                if (isEmptyOrder(order)) {
                    iterator.remove();
                }
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterHiddenOrders(List<OrderForStateResponse> orders) {
        // Ids saved in OrderManager mark orders to hide; a null or empty set leaves the list
        // unchanged, and null entries in the list are kept.
        Set<String> orderIds = OrderManager.getInstance().getSavedOrderIds();

        if (orderIds == null || orderIds.isEmpty()) {
            return orders;
        }

        ListIterator<OrderForStateResponse> iterator = orders.listIterator();

        while (iterator.hasNext()) {
            OrderForStateResponse orderForStateResponse = iterator.next();

            if (orderForStateResponse != null && orderIds.contains(String.valueOf(orderForStateResponse.getOrderId()))) {
                iterator.remove();
            }
        }

        return orders;
    }

    private List<OrderForStateResponse> filterByVtmKey(List<OrderForStateResponse> orders) {
        String vtmKey = SettingsHolder.getInstance().getVtmKey();

        // With no key in settings nothing is filtered.
        if (TextUtils.isEmpty(vtmKey)) {
            return orders;
        }

        ListIterator<OrderForStateResponse> iterator = orders.listIterator();
        while (iterator.hasNext()) {
            OrderForStateResponse order = iterator.next();

            // An order without a key is given the settings key, so it always passes the comparison
            // below; this changes the parsed order object itself.
            if (TextUtils.isEmpty(order.getVtmKey())) {
                order.setVtmKey(vtmKey);
            }

            if (!vtmKey.equals(order.getVtmKey())) {
                iterator.remove();
            }
        }

        return orders;
    }

    public List<OrderForStateResponse> fetchOrders(String timestamp) throws IOException {
        String authToken = AuthManager.getInstance().getToken();
        String VtmKey = SettingsHolder.getInstance().getVtmKey();
        // A missing token or key raises IllegalArgumentException instead of IOException, so it
        // does not take the normal failure path.
        if (authToken == null || authToken.isEmpty()) {
            throw new IllegalArgumentException("auth token cannot be null");
        }
        if (VtmKey == null || VtmKey.isEmpty()) {
            throw new IllegalArgumentException("VtmKey cannot be null");
        }
        // The second argument is the negation of OrderManager's remote flag.
        Response<JsonObject> response = OrderApi.getInstance().fetchOrderStates(
                authToken, !OrderManager.getInstance().isRemoteEnabled(), timestamp, VtmKey);
        if (response != null && response.isSuccessful() && response.body() != null) {
            // The tracker is reset on any successful reply with a body, before the code is
            // checked.
            RequestTracker.getInstance().reset();
            JsonObject responseBody = response.body();
            try {
                JsonElement element = responseBody.get("code");
                int code = element.getAsInt();
                if (code == 0) {
                    JsonObject data = responseBody.get("data").getAsJsonObject();
                    JsonArray orders = data.get("orders").getAsJsonArray();
                    Type orderListType = new TypeToken<ArrayList<OrderForStateResponse>>() {
                    }.getType();
                    // Final, transient and static fields of OrderForStateResponse are skipped when
                    // parsing.
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                            .create();
                    List<OrderForStateResponse> list = gson.fromJson(orders, orderListType);

                    // фильтруем заказы по vtm_key
                    list = filterByVtmKey(list);
                    // Cache cleanup sees the list as it stands after the key filter, so orders of
                    // another key count as no longer returned for the cached ids.
                    list = filterKnownOrders(list);
                    list = filterUnavailableOrders(list);
                    list = filterByAvailability(list);
                    list = filterInvalidOrders(list);

                    // The order cache is cleared only when nothing is left before hidden orders
                    // are removed; a list holding just a saved hidden order leaves the cache alone
                    // and is still returned empty.
                    if (list.isEmpty()) {
                        OrderManager.getInstance().clearOrderCache();
                    }

                    list = filterHiddenOrders(list);

                    if (AppMode.isTestMode() || m_allOrders) {
                        return list;
                    }

                    // Outside test mode only the order with the smallest id is kept
                    if (list.size() > 1) {
                        // For ids 57, 12 and 30 the loop keeps 12; with equal ids the first one
                        // seen wins.
                        OrderForStateResponse resultOrder = null;

                        for (OrderForStateResponse orderState : list) {
                            if (resultOrder != null && orderState.getOrderId() >= resultOrder.getOrderId()) continue;
                            resultOrder = orderState;
                        }

                        list = new ArrayList<>();
                        list.add(resultOrder);
                    }

                    return list;
                } else if (ServerErrorException.isErrorCode(code)) {
                    throw new ServerErrorException();
                }
            } catch (JsonParseException | IllegalStateException | IndexOutOfBoundsException e) {
                // Parse and index errors are reported to ErrorHandlers and then also end in the
                // IOException.
                ErrorHandlers.getInstance().handle(e);
            }
        }
        throw new IOException();
    }

    private void handleOrderFinished(OrderForStateResponse order) {
        // Called only for orders dropped by filterByAvailability; the referral code is sent as the
        // text null when there is no active referral.
        if (order != null) {
            OrderCostInfo costInfo = order.getCostInfo();

            if (costInfo != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble("cost", costInfo.getCost());

                ReferralInfo referralInfo = AuthManager.getInstance().getReferralInfo();
                boolean hasReferralCode = referralInfo != null && referralInfo.isActive();
                bundle.putString("referral_code", hasReferralCode ? referralInfo.getCode() : "null");

                Analytics.getInstance().logEvent("on_order_finish", bundle);
            }

            AutoPaymentForState autoPaymentState = order.getAutoPayment();

            // A separate QR payment event is logged when the order's auto payment used the QR
            // system.
            if (autoPaymentState != null &&
                    autoPaymentState.getPaySystem() == OrdersHistoryItem.PaySystem.QR) {
                Analytics.getInstance().logEvent("on_pay_by_qr", new Bundle());
            }
        }
    }

    private List fetchOrdersForInterval(String timestamp, Long interval) throws Exception {
        // The tick number is ignored; every tick repeats the same request with the original
        // timestamp.
        return fetchOrders(timestamp);
    }

    public Flowable<List<OrderForStateResponse>> observeOrders(String timestamp) {
        // The first fetch runs at once and then every 10000 ms on RxJava's default interval
        // scheduler; an exception thrown by fetchOrders ends the stream with an error, so polling
        // stops until a new subscription.
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(interval -> fetchOrdersForInterval(timestamp, interval));
    }
}

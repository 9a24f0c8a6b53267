/*
 * Fetches the state of a taxi order from the server and maps the JSON reply to an
 * OrderForStateResponse, offered as a 10-second polling Flowable or as one-shot Singles. Each
 * public method wraps a private fetcher that only picks flag values for requestOrderState, except
 * the direct variant, which uses the smaller requestOrderStateBasic. The full request reads shared
 * state from the OrderManager, AuthManager, OrderIdCache and SettingsHolder singletons. It writes
 * the request duration back to OrderManager and, on success, the time of the crew's last track
 * point. Failures surface as IOException or CriticalErrorException, which the Rx wrappers deliver
 * as errors.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import orders.OrderManager;

import auth.AuthManager;

import api.ApiClient;

import exceptions.CriticalErrorException;

import network.ConnectionStateTracker;

import appstate.OrderIdCache;

import crew.CrewTrack;
import crew.TrackPoint;

import utils.DateUtils;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;

import settings.SettingsHolder;

import errors.ErrorHandlers;

public class OrderStateProvider {

    /**
     * Runs on every polling tick, and the tick index i is ignored. It passes false for silent mode
     * and true for scheduling, so each poll sends the scheduled-time text and asks for routes.
     */
    private static OrderForStateResponse pollOrderState(String orderIdValue, Long i) throws Exception {
        boolean needFetchRoutes = true;
        boolean isSilence = true;
        return requestOrderState(orderIdValue, false, isSilence, needFetchRoutes);
    }

    /**
     * Passes false for both silent mode and scheduling while still asking for routes, and sends
     * the numeric id as its decimal string.
     */
    private static OrderForStateResponse fetchOrderStateById(long orderId) throws Exception {
        boolean isSilence = false;
        boolean needFetchRoutes = true;
        return requestOrderState(String.valueOf(orderId), isSilence, false, needFetchRoutes);
    }

    private static OrderForStateResponse fetchOrderStateSilently(String orderIdValue) throws Exception {
        boolean shouldShowError = true;
        boolean needFetchRoutes = false;
        return requestOrderState(orderIdValue, shouldShowError, false, needFetchRoutes);
    }

    private static OrderForStateResponse fetchOrderStateDirect(String orderIdValue) throws Exception {
        return requestOrderStateBasic(orderIdValue);
    }

    /**
     * Builds the full state request from shared order state, times it and parses the reply. On
     * success the result goes through storeLastPointTime before it is returned.
     */
    private static OrderForStateResponse requestOrderState(String orderIdValue, boolean isSilentMode, boolean shouldScheduleRequest, boolean needsRouteUpdate) throws IOException {
        // This guard fires only when an id is given but there is no session, so an empty or null
        // id with no session still reaches the API call.
        if (!TextUtils.isEmpty(orderIdValue) && (AuthManager.getInstance().getSessionId() == null)) {
            ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        String scheduleDateValue = shouldScheduleRequest ? OrderManager.getInstance().getScheduledTimeText() : null;
        String sessId = AuthManager.getInstance().getSessionId();
        // Timing starts here, so the recorded duration covers building the excluded-id list as
        // well as the network call.
        long startTime = System.currentTimeMillis();
        boolean hasStopPoints = OrderManager.getInstance().hasOrderStops();
        Order order = OrderManager.getInstance().getCurrentOrder();
        // True only when the order has a status of in_queue, crew_assigned or
        // moving_to_source_address, or when OrderManager allows opening order details. A null
        // order or null status gives false.
        boolean isCrewAssignedOrMoving = (order != null) &&
                (
                        (order.getStatus() != null) &&
                                (order.getStatus().equals("in_queue") ||
                                        order.getStatus().equals("crew_assigned") ||
                                        order.getStatus().equals("moving_to_source_address") ||
                                        OrderManager.getInstance().canOpenOrderDetails()
                                )
                );
        boolean isRemoteOrder = !OrderManager.getInstance().isRemoteEnabled();
        // Collection's toString() is "[a, b]"; strip the brackets to get a comma-separated list
        String excludedOrders = OrderIdCache.getIds().toString().replaceAll("\\[", "").replaceAll("]", "");
        // Removes the requested id from the excluded list and trims one separator at either end.
        // Example: cached ids {12, 34} with order 12 give "12, 34", then ", 34", then " 34".
        if (!excludedOrders.isEmpty()) {
            if (excludedOrders.contains(orderIdValue)) {
                excludedOrders = excludedOrders.replaceAll(orderIdValue, "");
            }
            if (excludedOrders.startsWith(",")) {
                excludedOrders = excludedOrders.substring(1);
            }
            if (excludedOrders.endsWith(",")) {
                excludedOrders = excludedOrders.substring(0, excludedOrders.length() - 1);
            }
        }
        String netId = SettingsHolder.getInstance().getNetId();
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(sessId, orderIdValue, isSilentMode, scheduleDateValue, hasStopPoints, isCrewAssignedOrMoving, needsRouteUpdate, isRemoteOrder, excludedOrders.isEmpty() ? null : excludedOrders, netId);
        long timeMs = System.currentTimeMillis() - startTime;
        // The elapsed milliseconds are stored before the response is checked, so they are recorded
        // for error replies too.
        OrderManager.getInstance().setLastTimestamp(timeMs);
        if ((response != null) && response.isSuccessful() && (response.body() != null)) {
            // Any HTTP success with a body counts as a successful request, before the
            // application-level code is looked at.
            ConnectionStateTracker.getInstance().onRequestSucceeded();
            JsonObject body = response.body();
            // A code of 0 means success. If the body has no code field, get returns null and this
            // line throws NullPointerException.
            int code = body.get("code").getAsInt();
            if (code == 0) {
                JsonElement data = body.get("data");
                JsonObject jsonData = data.getAsJsonObject();
                // Skips final, static and transient fields when binding, so final fields of the
                // model are not filled from JSON.
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                        .create();
                OrderForStateResponse orderForStateResponse = gson.fromJson(jsonData, OrderForStateResponse.class);
                return storeLastPointTime(orderForStateResponse);
            }
            ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
            // Critical codes get their own exception type. Every other nonzero code becomes an
            // IOException whose message is the code.
            if (CriticalErrorException.isCriticalCode(code)) {
                throw new CriticalErrorException();
            }
            throw new IOException(String.valueOf(code));
        }
        ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
        throw new IOException();
    }

    /**
     * Sends a minimal request with no schedule, silent, crew, route or remote flags and with null
     * excluded list and net id. Unlike requestOrderState, it is not timed, has no critical-code
     * branch and leaves the last point time alone.
     */
    private static OrderForStateResponse requestOrderStateBasic(String orderIdValue) throws IOException {
        if (!TextUtils.isEmpty(orderIdValue) && (AuthManager.getInstance().getSessionId() == null)) {
            ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, "Не удается выполнить удаление заказа из истории, отсутсвуют необходимые параметры");
            throw new IOException();
        }
        String scheduleDateValue = null;
        String sessId = AuthManager.getInstance().getSessionId();
        boolean silentMode = false;
        boolean hasStopPoints = OrderManager.getInstance().hasOrderStops();
        boolean needsRouteUpdate = false;
        boolean isCrewAssignedOrMoving = false;
        boolean isRemoteOrder = false;
        Response<JsonObject> response = ApiClient.getInstance().getOrderState(sessId, orderIdValue, silentMode, scheduleDateValue, hasStopPoints, isCrewAssignedOrMoving, needsRouteUpdate, isRemoteOrder, null, null);
        if ((response != null) && response.isSuccessful() && (response.body() != null)) {
            ConnectionStateTracker.getInstance().onRequestSucceeded();
            JsonObject body = response.body();
            int code = body.get("code").getAsInt();
            if (code == 0) {
                JsonElement data = body.get("data");
                JsonObject jsonData = data.getAsJsonObject();
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                        .create();
                return gson.fromJson(jsonData, OrderForStateResponse.class);
            }
            ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, String.format(Locale.US, "Не удается выполнить метод проверки статуса заказа, код ошибки %d", code));
            throw new IOException(String.valueOf(code));
        }
        ErrorHandlers.getInstance().logDebug(OrderStateProvider.class, "Не удается выполнить удаление заказа из истории, response или response.body = null");
        throw new IOException();
    }

    /**
     * The order id is read once, when this method is called, so a stream that already exists does
     * not see a later change of the current order. With no current order it polls id 0. The
     * interval emits at once and then every 10 seconds, and an exception from a poll ends the
     * stream with onError.
     */
    public static Flowable<OrderForStateResponse> observeOrderState() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        String orderIdValue = String.valueOf(currentOrder != null ? currentOrder.getId() : 0L);
        return Flowable.interval(0L, 10000L, TimeUnit.MILLISECONDS)
                .map(i -> pollOrderState(orderIdValue, i));
    }

    public static Single<OrderForStateResponse> singleOrderStateById(long orderId) {
        return Single.fromCallable(() -> fetchOrderStateById(orderId));
    }

    public static Single<OrderForStateResponse> singleOrderStateSilently(String orderIdValue) {
        return Single.fromCallable(() -> fetchOrderStateSilently(orderIdValue));
    }

    public static Single<OrderForStateResponse> singleOrderStateDirect(String orderIdValue) {
        return Single.fromCallable(() -> fetchOrderStateDirect(orderIdValue));
    }

    /**
     * Stores the time of the crew track's last point, formatted by DateUtils, as the order's
     * scheduled time. A null track, a null or empty point list, or a null last point leaves
     * OrderManager unchanged, and the response is returned as is in every case.
     */
    private static OrderForStateResponse storeLastPointTime(OrderForStateResponse orderForStateResponse) {
        CrewTrack route = orderForStateResponse.getCrewTrack();
        if (route == null) {
            return orderForStateResponse;
        }
        List<TrackPoint> crewPointList = route.getPoints();
        if (crewPointList == null) {
            return orderForStateResponse;
        }
        if (!crewPointList.isEmpty()) {
            TrackPoint lastCrewPoint = crewPointList.get(crewPointList.size() - 1);
            if (lastCrewPoint == null) {
                return orderForStateResponse;
            }
            Date appearTime = lastCrewPoint.getTime();
            OrderManager.getInstance().setScheduledTime(DateUtils.format(appearTime));
        }
        return orderForStateResponse;
    }
}

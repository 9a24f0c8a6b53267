/*
 * Asks the server for a preliminary order cost. The request model is serialized, merged with order
 * attributes and sent, and a successful reply is parsed into OrderPreliminaryInfo, stored in
 * OrderManager and returned.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;

import orders.OrderManager;

import auth.AuthManager;

import api.ApiClient;

import exceptions.CriticalErrorException;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import errors.ErrorHandlers;

public class PreliminaryCostCalculator {
    public static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest request, ActiveOrder activeOrder) throws IOException {
        String sessId = AuthManager.getInstance().getSessionId();
        // An estimated source time is requested only when there is no active order and the request
        // has a departure.
        request.setNeedEstimatedSourceTime(activeOrder == null && request.isDepartureExists());
        JsonObject requestJson = null;
        try {
            // Round-trips the request through Gson so attributes can be merged into it as a
            // JsonObject. The merge uses the active order's attributes when there is one and the
            // defaults otherwise, under the key attribute_values.
            requestJson = (JsonObject) JsonParser.parseString(new Gson().toJson(request));
            if (requestJson != null) {
                requestJson = OrderAttributesHelper.mergeAttributes(requestJson,
                        activeOrder != null ? OrderAttributesHelper.getAttributes(activeOrder) : OrderAttributesHelper.getDefaultAttributes(),
                        "attribute_values", null, false, false);
            }
        } catch (JsonParseException | IllegalStateException e) {
            ErrorHandlers.getInstance().handle(e);
            requestJson = null;
        }
        if (requestJson == null) {
            ErrorHandlers.getInstance().logError(PreliminaryCostCalculator.class, "расчет предварительной стоимости", "невозможно произвести расчет стоимости, нет необходимых параметров");
            throw new IOException();
        }
        // The HTTP status is not checked on its own. Retrofit leaves body() null for non-2xx
        // replies, which leads to the body == null IOException below; that exception is not in the
        // catch list, so it propagates.
        Response<JsonObject> response = ApiClient.getInstance().calculatePreliminaryCost(sessId, requestJson);
        try {
            if (response != null) {
                JsonObject body = response.body();
                if (body == null) {
                    throw new IOException("response body == null");
                }
                int code = body.get("code").getAsInt();
                if (code == 0) {
                    JsonElement data = body.get("data");
                    JsonObject jsonData = data.getAsJsonObject();
                    Gson gson = new GsonBuilder()
                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC, Modifier.TRANSIENT)
                            .create();
                    OrderPreliminaryInfo preliminaryInfo = gson.fromJson(jsonData, OrderPreliminaryInfo.class);
                    OrderManager.getInstance().setPreliminaryInfo(preliminaryInfo);
                    return preliminaryInfo;
                } else if (CriticalErrorException.isCriticalCode(code)) {
                    throw new CriticalErrorException();
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException | ClassCastException e) {
            // Malformed data, such as a missing code or data that is not an object, is reported
            // here and then falls through to the plain IOException.
            ErrorHandlers.getInstance().handle(e);
        }
        // Reached for a null response, for a handled parse failure, or for any nonzero code that
        // is not critical.
        throw new IOException();
    }
}

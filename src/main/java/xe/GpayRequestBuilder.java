/*
 * Builds the two Google Pay request bodies as Gson trees. buildIsReadyToPayRequest sets API
 * version 2.0 and a single card method from cardMethod. buildPaymentDataRequest starts from a
 * fresh copy of that tree, adds a gateway tokenization spec to the card method, and adds a
 * transaction holding the final price.
 */
package xe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The JSON requests of Google Pay: whether it can pay by card, and a card payment of an amount
 * through the taxi service's gateway.
 */
public class GpayRequestBuilder {

    public JsonObject buildIsReadyToPayRequest() {
        JsonObject request = new JsonObject();
        request.addProperty("apiVersion", 2);
        request.addProperty("apiVersionMinor", 0);
        JsonArray methods = new JsonArray();
        methods.add(cardMethod());
        request.add("allowedPaymentMethods", methods);
        return request;
    }

    public JsonElement buildPaymentDataRequest(double amount) {
        JsonObject request = buildIsReadyToPayRequest();
        JsonObject tokenization = new JsonObject();
        tokenization.addProperty("type", "PAYMENT_GATEWAY");
        JsonObject gateway = new JsonObject();
        gateway.addProperty("gateway", "taxophone");
        tokenization.add("parameters", gateway);
        // The card method is element 0 because buildIsReadyToPayRequest adds only that one; each
        // call builds a new tree, so no two requests share state.
        request.getAsJsonArray("allowedPaymentMethods").get(0).getAsJsonObject()
                .add("tokenizationSpecification", tokenization);
        JsonObject transaction = new JsonObject();
        transaction.addProperty("totalPriceStatus", "FINAL");
        // Locale.US keeps a decimal point whatever the device's locale, and the format gives two
        // places, so an amount of 7.5 becomes "7.50".
        transaction.addProperty("totalPrice", String.format(Locale.US, "%.2f", amount));
        transaction.addProperty("currencyCode", "USD");
        request.add("transactionInfo", transaction);
        return request;
    }

    private static JsonObject cardMethod() {
        JsonObject parameters = new JsonObject();
        JsonArray auth = new JsonArray();
        auth.add("PAN_ONLY");
        auth.add("CRYPTOGRAM_3DS");
        parameters.add("allowedAuthMethods", auth);
        JsonArray networks = new JsonArray();
        networks.add("MASTERCARD");
        networks.add("VISA");
        parameters.add("allowedCardNetworks", networks);
        JsonObject method = new JsonObject();
        method.addProperty("type", "CARD");
        method.add("parameters", parameters);
        return method;
    }
}

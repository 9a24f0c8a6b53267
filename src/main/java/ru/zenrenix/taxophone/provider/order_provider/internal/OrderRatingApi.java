/*
 * Sends a finished order's rating, feedback and photos to the server and fetches stored photos,
 * each call going through OrderApi with the token from AuthManager. The private builders turn the
 * arguments into JSON bodies; rating and feedback bodies both go to postRating, the feedback one
 * with an explicit order id, favourite kind and selected attributes, the rating one reading the
 * current order from OrderManager. Every public method handles the reply the same way: the HTTP
 * call must succeed, the body must be present and its code must be 0. A non-zero code becomes an
 * IOException whose message is the code, and JSON shape errors go to ErrorHandlers before ending
 * in a plain IOException, so the boolean methods return true or throw.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import api.OrderApi;

import auth.AuthManager;

import crew.Crew;

import errors.ErrorHandlers;

import orders.OrderManager;

import retrofit2.Response;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class OrderRatingApi {
    private static JsonObject buildRatingBody(int rating, String comment) {
        JsonObject data = new JsonObject();
        data.addProperty("rating", rating);
        Order order = OrderManager.getInstance().getCurrentOrder();
        // Without a current order the id sent is 0 and the crew is a new Crew; favourite_kind
        // falls back to usual only when an order exists but has no crew.
        data.addProperty("order_id", order != null ? order.getId() : 0L);
        data.addProperty("text", comment);
        Crew currentCrew = order != null? order.getCrew() : new Crew();
        data.addProperty("favourite_kind", currentCrew != null? currentCrew.getListType() : "usual");
        return data;
    }

    private static JsonObject buildPhotoBody(int numberPhoto, String photo, long orderId) {
        JsonObject data = new JsonObject();
        data.addProperty("number", numberPhoto);
        data.addProperty("order_id", orderId);
        data.addProperty("photo", photo);
        return data;
    }

    private static JsonObject buildFeedbackBody(List<Requirement> requirements,
                                                int rating, String comment,
                                                long orderId, String favouriteKind) {
        JsonObject data = new JsonObject();
        data.addProperty("rating", rating);
        data.addProperty("order_id", orderId);
        data.addProperty("text", comment);
        data.addProperty("favourite_kind", favouriteKind);
        // A null list omits attribute_values; a non-null list with nothing selected still adds the
        // key, because Gson stores the null array as JSON null.
        if (requirements != null) {
            JsonArray attributeValues = buildAttributeValues(requirements);

            data.add("attribute_values", attributeValues);
        }
        return data;
    }

    private static JsonArray buildAttributeValues(List<Requirement> requirements) {
        // Returns null rather than an empty array for a null or empty list, and again at the end
        // when no requirement qualified.
        if (requirements == null || requirements.isEmpty()) {
            return null;
        }

        JsonArray attributeValues = new JsonArray();

        for (Requirement requirement : requirements) {
            if (requirement == null) {
                continue;
            }

            Requirement.Value requirementValue = requirement.getValue();

            // Only logical requirements that are selected for feedback are sent, so bool_value is
            // always true; three requirements of which one logical one is selected yield a
            // one-element array.
            if (requirementValue != null && requirementValue.isLogicalValue() &&
                    requirement.isSelectedFeedback()) {
                JsonObject attributeValue = new JsonObject();
                attributeValue.addProperty("id", requirement.getRequirementId());
                attributeValue.addProperty("bool_value", requirement.isSelectedFeedback());
                attributeValues.add(attributeValue);
            }
        }
        if (attributeValues.isEmpty()) {
            return null;
        }

        return attributeValues;
    }

    public static String getOrderPhoto(long orderId, int numberPhoto) throws IOException {
        // The token is read on every call, so a changed token is used from the next request on.
        String authToken = AuthManager.getInstance().getToken();
        Response<JsonObject> response = OrderApi.getInstance().fetchPhoto(
                authToken, orderId, numberPhoto);
        // A null response, a failed HTTP status or a handled parse error all reach the bare
        // IOException at the end.
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException();
                }
                // The server reports failure through a non-zero code, and that value becomes the
                // exception message.
                int code = responseBody.get("code").getAsInt();
                if (code != 0) {
                    throw new IOException(String.valueOf(code));
                }
                // A missing or null data or photo field returns null rather than failing. Only a
                // field that is present but of the wrong type ends in an exception.
                JsonElement dataField = responseBody.get("data");
                JsonObject data = null;
                if (dataField != null) {
                    data = dataField.getAsJsonObject();
                }
                if (data != null) {
                    JsonElement photoField = data.get("photo");
                    if (photoField != null && !photoField.isJsonNull()) {
                        return photoField.getAsString();
                    }
                }
                // A successful reply without a photo yields null rather than an exception, so
                // callers tell a missing photo from a failure by null versus IOException.
                return null;
            } catch (JsonParseException | IllegalStateException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
        throw new IOException();
    }

    public static boolean sendRating(int rating, String comment) throws IOException {
        String authToken = AuthManager.getInstance().getToken();
        JsonObject body = buildRatingBody(rating, comment);
        Response<JsonObject> response = OrderApi.getInstance().postRating(authToken, body);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    return true;
                } else {
                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
        throw new IOException();
    }

    public static boolean sendFeedback(
            List<Requirement> requirements, int rating,
            String comment, long orderId, String favouriteKindCrew) throws IOException {
        String authToken = AuthManager.getInstance().getToken();
        JsonObject body = buildFeedbackBody(requirements, rating, comment, orderId, favouriteKindCrew);
        // Feedback uses the same endpoint as the rating; only the body differs.
        Response<JsonObject> response = OrderApi.getInstance().postRating(authToken, body);

        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    return true;
                } else {
                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
        throw new IOException();
    }

    public static boolean sendPhoto(int numberPhoto, String photo, long orderId)
            throws IOException {
        String authToken = AuthManager.getInstance().getToken();
        JsonObject body = buildPhotoBody(numberPhoto, photo, orderId);
        Response<JsonObject> response = OrderApi.getInstance().postPhoto(authToken, body);
        if (response != null && response.isSuccessful()) {
            try {
                JsonObject responseBody = response.body();
                if (responseBody == null) {
                    throw new IOException();
                }
                int code = responseBody.get("code").getAsInt();
                if (code == 0) {
                    return true;
                } else {
                    throw new IOException(String.valueOf(code));
                }
            } catch (JsonParseException | IllegalStateException e) {
                ErrorHandlers.getInstance().handle(e);
            }
        }
        // Unlike the other methods, the final exception carries the photo index, for example photo
        // index 2.
        throw new IOException(String.format("photo index %d", numberPhoto));
    }
}

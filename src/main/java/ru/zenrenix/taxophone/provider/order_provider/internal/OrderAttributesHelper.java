package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * An order's attributes: the values of its tariff's options, by requirement id.
 */
public class OrderAttributesHelper {

    /**
     * The values chosen on the draft order.
     */
    public static JsonObject getDefaultAttributes() {
        return getAttributes(OrderManager.getInstance().getOrderForm().getRequirements());
    }

    /**
     * The values that the requirements hold.
     */
    public static JsonObject getAttributes(List<Requirement> requirements) {
        JsonObject attributes = new JsonObject();
        for (Requirement requirement : requirements) {
            if (requirement.isRequirement()) {
                attributes.add(String.valueOf(requirement.getRequirementId()),
                        new Gson().toJsonTree(requirement.getValue().getCurrentValue()));
            }
        }
        return attributes;
    }

    public static JsonObject getAttributes(ActiveOrder order) {
        return order.getAttributeValues() != null ? order.getAttributeValues() : new JsonObject();
    }

    /**
     * Puts the attributes, and the extra ones when given, under the key of the target, over what
     * it holds there unless replace is set; skipNulls leaves out attributes without a value.
     */
    public static JsonObject mergeAttributes(JsonObject target, JsonObject attributes, String key, JsonObject extra,
            boolean replace, boolean skipNulls) {
        JsonObject merged = !replace && target.has(key) ? target.getAsJsonObject(key) : new JsonObject();
        for (JsonObject source : new JsonObject[] {attributes, extra}) {
            if (source != null) {
                for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
                    if (!skipNulls || !entry.getValue().isJsonNull()) {
                        merged.add(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
        target.add(key, merged);
        return target;
    }
}

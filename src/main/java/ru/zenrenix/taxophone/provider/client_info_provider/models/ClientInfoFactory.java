package ru.zenrenix.taxophone.provider.client_info_provider.models;

import com.google.gson.JsonObject;
import com.google.gson.Gson;

/**
 * The extra items of the accounts list: "add a family account" (id -100) and "the family"
 * (id -200), which open the family's screen.
 */
public class ClientInfoFactory {

    public static ClientInfo createPrimaryItem() {
        return create(-100);
    }

    public static ClientInfo createSecondaryItem() {
        return create(-200);
    }

    private static ClientInfo create(int id) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("type", "family");
        return new Gson().fromJson(item, ClientInfo.class);
    }
}

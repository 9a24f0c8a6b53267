package appstate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The ids of the orders that the app is done with, kept on the device: the polling leaves them
 * out, and the server is asked not to send their state. An id goes once the server stops
 * listing its order.
 */
public class OrderIdCache {
    private static final String PREFS = "order_ids";
    private static final String KEY_IDS = "ids";

    public static Set<String> getIds() {
        return new HashSet<>(prefs().getStringSet(KEY_IDS, new HashSet<>()));
    }

    public static void removeId(Long id) {
        Set<String> ids = getIds();
        ids.remove(String.valueOf(id));
        prefs().edit().putStringSet(KEY_IDS, ids).apply();
    }

    private static SharedPreferences prefs() {
        return TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

package features;

import config.AppConfig;

/**
 * What the order form lets the user type, as the server's config says.
 */
public class FeatureFlags {

    /**
     * A typed pickup that the search did not find is taken as it is.
     */
    public static boolean isAddressEntryEnabled() {
        return !AppConfig.getInstance().flag("departure_input_disabled");
    }

    public static boolean isArrivalEntryEnabled() {
        return !AppConfig.getInstance().flag("arrival_input_disabled");
    }

    /**
     * An address without a house or point may be set.
     */
    public static boolean isTypedAddressAllowed() {
        return AppConfig.getInstance().flag("free_input");
    }
}

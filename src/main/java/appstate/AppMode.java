package appstate;

import config.AppConfig;

/**
 * The mode the server runs the app in for a company.
 */
public class AppMode {

    /**
     * In test mode the app shows every order of the user, hidden ones too, not just the earliest.
     */
    public static boolean isTestMode() {
        return AppConfig.getInstance().flag("test_mode");
    }
}

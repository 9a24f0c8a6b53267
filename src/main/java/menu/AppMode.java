package menu;

/**
 * The layout that the order form's bottom panel takes: the fast form, the full form's middle or
 * final screen, or the special transport form.
 */
public enum AppMode {
    APP_IN_UNSPECIFIED_MODE,
    APP_IN_FAST_MODE,
    APP_IN_FULL_MODE_MIDDLE_SCREEN,
    APP_IN_FULL_MODE_FINAL_SCREEN,
    APP_IN_SPECIAL_TRANSPORT_MODE
}

package screens;

/**
 * Screens as analytics names them.
 */
public enum ScreenName {
    SELECT_CITY,
    SELECT_VTM,
    PRIVACY_VERSION_UPDATED,
    SELECT_LANG,
    NEWS,
    ORDERS_HISTORY,
    FINISH_ORDER,
    SELECT_CREW,
    ORDERS_LIST
}

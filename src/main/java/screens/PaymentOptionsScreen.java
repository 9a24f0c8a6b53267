package screens;

/**
 * Where the payment options list shows: the order form, or the screen that pays a finished ride.
 */
public enum PaymentOptionsScreen {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN
}

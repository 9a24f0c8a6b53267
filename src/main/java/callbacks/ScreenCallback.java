package callbacks;

import errors.OrderError;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;

/**
 * What the ride screen's panels ask of the screen that holds them: making and sending the order,
 * its cancel price, the input mode, and its errors.
 */
public interface ScreenCallback {
    void createOrder(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError);

    void sendOrderRequest(OrderControlView.SimpleCallback onSuccess, OrderControlView.ErrorCallback onError);

    void loadPriceEstimate();

    void disableActionButton();

    void adjustResizeForInput();

    void setSoftInputAdjustResize();

    /** True when the error was handled. */
    boolean handleError(Throwable error);

    void showMessage(OrderError error);

    void onEmptyCallback();
}

package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.NumberPicker;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

import orders.OrderManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView.DateLimits;
import standin.server.TaxiServer;

/**
 * The pre-order time: set in 5-minute steps within the window that the server's config gives
 * (from 30 minutes on, for today and two more days), never outside it.
 */
@RunWith(RobolectricTestRunner.class)
public class PreOrderTest {

    /**
     * Turns the wheel to the value as the user would.
     */
    private static void turn(NumberPicker wheel, int value) {
        // NumberPicker.setValue does not call the value-change listener, so the old value is read
        // first and the view's own listener is then called by hand with the old and new values, as
        // a touch would do.
        int old = wheel.getValue();
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    @Test
    public void timeIsSetInStepsWithinTheWindow() throws Exception {
        MainActivity main = TariffsTest.mainScreen(TaxiServer.start().getWorld().accounts);
        MenuSelectPreOrderView preOrder = TariffsTest.show(main, new MenuSelectPreOrderView(main));
        preOrder.onShow();
        OrderForm form = OrderManager.getInstance().getOrderForm();
        Screens.idleUntil(() -> form.getOrderModel() != null && form.getOrderTime() != null);
        assertTrue(form.isImmediate());

        // This is read before the switch is clicked. The wait below needs the form's time to reach
        // at least this value, and the next assert bounds it from above by a fresh reading, so the
        // switch must land on the earliest allowed time.
        Date earliest = DateLimits.getMinDate().getTime();
        preOrder.findViewById(R.id.requirements_switch).performClick();
        Screens.idleUntil(() -> !form.getOrderTime().before(earliest));
        assertFalse(form.isImmediate());
        assertFalse(form.getOrderTime().after(DateLimits.getMinDate().getTime()));

        SingleDateAndTimePicker picker = preOrder.findViewById(R.id.requirements_datetime);
        NumberPicker days = (NumberPicker) picker.getChildAt(0);
        NumberPicker hours = (NumberPicker) picker.getChildAt(1);
        NumberPicker minutes = (NumberPicker) picker.getChildAt(2);
        assertEquals(View.VISIBLE, days.getVisibility());
        // Twelve entries mean 5-minute steps, so turning the minute wheel to index 3 gives 15 past
        // the hour, as the expected time below shows.
        assertEquals(12, minutes.getDisplayedValues().length);
        turn(days, 1);
        turn(hours, 10);
        turn(minutes, 3);
        Calendar expected = DateLimits.getMinDate();
        expected.add(Calendar.DATE, 1);
        expected.set(Calendar.HOUR_OF_DAY, 10);
        expected.set(Calendar.MINUTE, 15);
        assertEquals(expected.getTime(), form.getOrderTime());

        // The last day at hour 12 must equal the picker's upper limit exactly, as
        // DateLimits.getMaxDate(true) gives it.
        turn(days, days.getMaxValue());
        turn(hours, 12);
        assertEquals(DateLimits.getMaxDate(true).getTime(), form.getOrderTime());
    }
}

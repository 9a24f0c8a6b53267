package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import standin.server.TaxiServer;

/**
 * The requirements editor: each kind of option of the chosen tariff is set in its row and kept on
 * the draft order, which the estimate then prices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RequirementsTest {
    private RecyclerView m_list;
    private CrewType m_economy;

    @Before
    public void openRequirements() throws Exception {
        MainActivity main = TariffsTest.mainScreen(TaxiServer.start().getWorld().accounts);
        // The tariff is selected before the list is built, so the rows hold its options. The same
        // object later looks up its price.
        m_economy = CrewTypeManager.getInstance().getCrewTypes().get(0);
        CrewTypeManager.getInstance().setSelectedCrewType(m_economy);
        m_list = (RecyclerView) TariffsTest.show(main, new MenuSelectRequirementsListView(main)).getChildAt(0);
    }

    /**
     * Rows: the comment, the other passenger's phone, then the tariff's options in order.
     */
    private View row(int position, int id) {
        // Waits until adapter updates and layout are done, since before that a row may have no
        // view holder or a stale one. Holders exist only for laid-out rows, which is why the class
        // sets a tall screen that fits rows up to position 8.
        Screens.idleUntil(() -> !m_list.hasPendingAdapterUpdates() && !m_list.isLayoutRequested());
        return m_list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Scans the draft order's requirements for the id and fails the test, naming the id, when none
     * matches.
     */
    private Requirement.Value value(long id) {
        for (Requirement requirement : OrderManager.getInstance().getOrderForm().getRequirements()) {
            if (requirement.getRequirementId() == id) {
                return requirement.getValue();
            }
        }
        throw new AssertionError("no requirement " + id);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks the item at the given position of the latest list dialog, passing the position as the
     * item id as well.
     */
    private static void choose(int item) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, item, item);
    }

    private static void ok() {
        Dialog dialog = dialog();
        // The date and time dialogs are framework AlertDialogs, while the list dialogs are cast as
        // AndroidX ones, so the positive button is fetched from whichever type shows. Idling
        // afterwards lets a following dialog, such as the time after the date, appear before the
        // next step.
        Button ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects EditTexts depth first in child order, so in the phone dialog the phone field comes
     * before the name field.
     */
    private static List<EditText> fields(View view) {
        List<EditText> fields = new ArrayList<>();
        if (view instanceof EditText) {
            fields.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields.addAll(fields(((ViewGroup) view).getChildAt(i)));
            }
        }
        return fields;
    }

    @Test
    public void eachKindIsSetAndKeptOnTheDraft() {
        // Rows 2 to 8 hold requirements 101 to 107 in order, as the checks below read them. Two
        // plus clicks give 2, list item 2 gives 1.5, and list item 1 gives Card.
        row(2, R.id.image_view).performClick();
        row(3, R.id.value_plus).performClick();
        row(3, R.id.value_plus).performClick();
        row(4, R.id.root).performClick();
        choose(2);
        ((EditText) row(5, R.id.attr_text)).setText("Ring twice");
        row(6, R.id.root).performClick();
        choose(1);
        row(7, R.id.root).performClick();
        ((DatePickerDialog) dialog()).updateDate(2030, Calendar.JANUARY, 15);
        ok();
        row(8, R.id.root).performClick();
        ((DatePickerDialog) dialog()).updateDate(2030, Calendar.FEBRUARY, 1);
        ok();
        ((TimePickerDialog) dialog()).updateTime(18, 30);
        ok();
        row(1, R.id.clickable).performClick();
        List<EditText> phone = fields(dialog().getWindow().getDecorView());
        // The number is typed as bare digits, and row 1 shows it back formatted as +1 (555)
        // 010-2345, followed by the name.
        phone.get(0).setText("5550102345");
        phone.get(1).setText("Anna");
        ok();

        assertEquals(true, value(101).getCurrentValue());
        assertEquals(2, value(102).getNumberValue());
        assertEquals(1.5, value(103).getDecimalValue(), 0);
        assertEquals("Ring twice", value(104).getStringValue());
        assertEquals("Card", value(105).getStringValue());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(value(106).getNumberValue());
        assertEquals(15, date.get(Calendar.DAY_OF_MONTH));
        date.setTimeInMillis(value(107).getNumberValue());
        assertEquals(30, date.get(Calendar.MINUTE));
        // %tF gives the year-month-day date and %<tH reuses the same argument for the hour, so
        // requirement 107's date and hour are checked in one string.
        assertEquals("2030-02-01 18", String.format("%tF %<tH", date));
        assertEquals("Card", ((TextView) row(6, R.id.attr_value)).getText().toString());
        assertEquals("+1 (555) 010-2345 Anna", ((TextView) row(1, R.id.sub_title)).getText().toString());

        // With no route the ride costs the minimal 100, plus 50 for the child seat and 20 a piece of luggage.
        Screens.idleUntil(() -> OrderManager.getInstance().getPreliminaryInfo() != null
                && OrderManager.getInstance().getPreliminaryInfo().getCostFor(m_economy).getCost() == 190);
    }

    @Test
    public void numberStaysWithinItsRange() {
        // Seven plus clicks still leave 5, which caps the number. Typing 9 is turned back to 5 in
        // the field, and minus then steps down to 4.
        for (int i = 0; i < 7; i++) {
            row(3, R.id.value_plus).performClick();
        }
        assertEquals(5, value(102).getNumberValue());
        ((EditText) row(3, R.id.number_value)).setText("9");
        assertEquals("5", ((EditText) row(3, R.id.number_value)).getText().toString());
        row(3, R.id.value_minus).performClick();
        assertEquals(4, value(102).getNumberValue());
    }
}

/*
 * Runs the language picker against TaxiServer after a city is chosen. It checks that picking a
 * language starts the main screen again in that language, and that the choice is still in force
 * after SessionCache is cleared. openLanguages waits until the picker's rows are bound, row reads
 * a row's title, and settingsEntry reads the drawer's settings title as the sign of the language
 * in use.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import session.SessionCache;
import standin.server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Before
    public void startServer() throws Exception {
        // The server is started before the city is chosen, so that choice goes to a running
        // server.
        TaxiServer.start();
        Screens.chooseCity();
    }

    private static RecyclerView openLanguages(SelectLangActivity activity) {
        RecyclerView list = activity.findViewById(R.id.select_lang_recycler);
        // Two waits are needed: an adapter count of three does not mean the third row has a view
        // holder yet, and without the second wait row(list, 2) would dereference null.
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 3);
        Screens.idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        return list;
    }

    private static TextView row(RecyclerView list, int position) {
        // Reads the title view inside a bound row; the caller must first make sure the position
        // has a view holder.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item_lang_title);
    }

    private static String settingsEntry(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .findItem(R.id.nav_item_settings).getTitle().toString();
    }

    @Test
    public void choosingALanguageSwitchesTheTextsAndOpensTheMainScreen() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Settings", settingsEntry(main.get()));
        // The main screen is paused while the picker is open and resumed after the pick, the way a
        // screen left in the back stack would be.
        main.pause();
        SelectLangActivity select = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        RecyclerView list = openLanguages(select);
        assertEquals("Language of the device", row(list, 0).getText().toString());
        assertEquals("English (default)", row(list, 1).getText().toString());
        assertEquals("Deutsch", row(list, 2).getText().toString());

        Screens.clickItem(list, 2);
        // Picking Deutsch at position 2 starts MainActivity from the picker.
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(select).getComponent().getClassName());
        main.resume();
        // Idles the main looper so that work posted during resume has run before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Einstellungen", settingsEntry(main.get()));

        SessionCache.getInstance().clear();
        // A new MainActivity built after SessionCache is cleared still shows the German title, so
        // clearing that cache does not undo the choice.
        assertEquals("Einstellungen", settingsEntry(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void chosenLanguageIsMarkedAndNotChosenAgain() {
        SelectLangActivity select = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        RecyclerView list = openLanguages(select);
        // Row 0, the device language, uses the accent colour as the current choice, and row 1 uses
        // the plain text colour.
        assertEquals(ContextCompat.getColor(select, R.color.accent), row(list, 0).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(select, R.color.primary_text_color), row(list, 1).getCurrentTextColor());
        Screens.clickItem(list, 0);
        // Clicking the language that is already chosen starts no activity.
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}

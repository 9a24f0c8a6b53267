/*
 * Robolectric tests of the information screens: news and discounts, tariffs, support contacts,
 * about, settings and sharing. Before each test a new server starts and a city is chosen.
 * chooseCity then switches among the cities that SettingsHolder lists, which differ in whether
 * tariffs come as text, as a page or not at all, and in whether a mail address is set. Screens are
 * built directly with Robolectric. Outgoing intents are checked through Screens.nextStarted, and
 * their targets are never started.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import model.City;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionCache;
import settings.SettingsHolder;
import standin.server.Info;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    private World m_world;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.chooseCity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Applies every city whose name matches exactly. An unknown name changes nothing, and the
     * test's later assertions then fail.
     */
    private static void chooseCity(String name) {
        for (City city : SettingsHolder.getInstance().getCities(false)) {
            if (city.getName().equals(name)) {
                SettingsHolder.getInstance().applyCity(city);
            }
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(),
                MainActivity.class);
        NavigationView menu = main.findViewById(R.id.navigation_view);
        // Each drawer item maps to the activity it must start; for example, sharing opens
        // AuthActivity. Map.of has no fixed iteration order, which does not matter because each
        // item's intent is read right after its click.
        Map<Integer, Class<?>> screens = Map.of(R.id.nav_item_news, NewsActivity.class,
                R.id.nav_item_tariffs, TariffsActivity.class, R.id.nav_item_sharing, AuthActivity.class,
                R.id.nav_item_settings, SettingsActivity.class, R.id.nav_item_support, FeedbacksActivity.class,
                R.id.nav_item_about, AboutActivity.class);
        screens.forEach((item, screen) -> {
            menu.getMenu().performIdentifierAction(item, 0);
            assertEquals(screen.getName(), Screens.nextStarted(main).getComponent().getClassName());
        });
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // About shows the version and the demo entry, and hides the map terms together with their
        // divider.
        assertEquals("Version 1.0", text(about, R.id.about_view_version));
        assertTrue(shown(about, R.id.about_view_demo));
        assertFalse(shown(about, R.id.about_view_map_terms) || shown(about, R.id.about_view_map_terms_divider));

        about.findViewById(R.id.about_view_user_data_change).performClick();
        Intent page = Screens.nextStarted(about);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://taxophone.example/user-data", page.getDataString());

        about.findViewById(R.id.about_view_privacy).performClick();
        // The privacy entry opens a dialog whose message must equal the server's privacy text. The
        // dialog may appear after the click, so the test waits for it.
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        TextView policy = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(m_world.accounts.privacyText, policy.getText().toString());
    }

    @Test
    public void supportCallsAndMailsTheCitysContacts() {
        FeedbacksActivity support = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        // Support dials the city's phone number, and its mail entry opens a mail draft addressed
        // to the city.
        support.findViewById(R.id.feedback_view_call).performClick();
        Intent call = Screens.nextStarted(support);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15550102", call.getDataString());

        support.findViewById(R.id.feedback_view_mail).performClick();
        Intent mail = Screens.nextStarted(support);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@lakeside.example", mail.getDataString());
    }

    @Test
    public void supportWithoutAnAddressOffersTheCallAlone() {
        // The Hillford city has no mail address, so its mail row and that row's divider are
        // hidden.
        chooseCity("Hillford");
        FeedbacksActivity support = Robolectric.buildActivity(FeedbacksActivity.class).setup().get();
        assertTrue(shown(support, R.id.feedback_view_call));
        assertFalse(shown(support, R.id.feedback_view_mail) || shown(support, R.id.feedback_view_mail_gray_divider));
    }

    @Test
    public void tariffsComeAsTextOrAsAPage() {
        // Northville's tariffs come as text: one tariff per line, with the start price and the
        // price per km each shown with two decimals.
        chooseCity("Northville");
        TariffsActivity text = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        Screens.idleUntil(() -> text(text, R.id.tariffs_content).startsWith("Standard"));
        assertEquals("Standard: 50.00 to start, 16.00 a km\nVan: 120.00 to start, 25.00 a km",
                text(text, R.id.tariffs_content));

        // Lakeside's tariffs come as an HTML table loaded into the WebView, and the text view
        // stays hidden.
        chooseCity("Lakeside");
        TariffsActivity page = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        WebView web = page.findViewById(R.id.tariffs_web_view);
        Screens.idleUntil(() -> shown(page, R.id.tariffs_web_view));
        assertFalse(shown(page, R.id.tariffs_content));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<td>Economy</td>"));
    }

    @Test
    public void cityWithoutTariffsTellsSo() {
        // Hillford has no tariffs, and the content text says so.
        chooseCity("Hillford");
        TariffsActivity tariffs = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        Screens.idleUntil(() -> text(tariffs, R.id.tariffs_content).equals("No tariffs for this city"));
    }

    @Test
    public void newsListsNewsAndDiscountsAndRefreshes() throws Exception {
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        RecyclerView list = news.findViewById(R.id.news_item_recycler);
        // Two items appear on open, news and discounts counted together. Opened this way, the
        // screen hides the dismiss control.
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertFalse(shown(news, R.id.discounts_dismiss));

        // A third item added on the server appears only after the refresh. The refresh fires
        // through the private listener, read by reflection as in the history tests.
        m_world.info.news.add(new Info.News(5, 2, false, "Snow", "Rides may take longer today.", "08.12.2026"));
        SwipeRefreshLayout swipe = news.findViewById(R.id.swipe_to_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void dismissedDiscountIsGoneForGood() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Started through NewsActivity.start with these arguments, the dismiss control is present
        // but disabled. Selecting the first item and dismissing it leaves only the item titled
        // Second ride.
        NewsActivity.start(from, false, -1, -1, true);
        NewsActivity news = Screens.follow(from, NewsActivity.class);
        RecyclerView list = news.findViewById(R.id.news_item_recycler);
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        View dismiss = news.findViewById(R.id.discounts_dismiss);
        assertFalse(dismiss.isEnabled());
        Screens.clickItem(list, 0);
        dismiss.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        TextView left = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.news_item_title);
        assertEquals("Second ride", left.getText().toString());

        // Clearing the session cache and reloading the settings starts the news again from
        // scratch. The dismissed item is still gone, so the dismissal lasts beyond the session
        // cache.
        SessionCache.getInstance().clear();
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        NewsActivity.start(from, false, -1, -1, true);
        NewsActivity again = Screens.follow(from, NewsActivity.class);
        Screens.idleUntil(() -> !shown(again, R.id.download_progress));
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.news_item_recycler)).getAdapter().getItemCount());
    }
}

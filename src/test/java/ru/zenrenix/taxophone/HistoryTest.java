package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import standin.server.History;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    static final String PHONE = "+1 555 0100 900";

    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private World m_world;
    private History.Order m_finished;
    private History.Order m_cancelled;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, PHONE);
        Screens.chooseCity();
        JsonObject options = new JsonObject();
        options.addProperty("101", true);
        m_finished = m_world.history.finishRide(PHONE, 1, m_world.history.crew("17"), options,
                new History.Point("Lake Street 5", 50.50, 31.00), new History.Point("Harbour 2", 50.53, 31.04));
        m_cancelled = m_world.history.cancelRide(PHONE, 2, null, "The car was late",
                new History.Point("Mill Road 1", 50.49, 31.01), new History.Point("Station", 50.52, 30.98));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The history screen from the main screen's side menu, its list loaded.
     */
    static OrdersHistoryActivity openHistory() {
        Intent toMain = Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        NavigationView menu = main.findViewById(R.id.navigation_view);
        menu.getMenu().performIdentifierAction(R.id.nav_item_history, 0);
        OrdersHistoryActivity history = Screens.follow(main, OrdersHistoryActivity.class);
        Screens.idleUntil(() -> history.findViewById(R.id.history_recycler) != null
                && ((RecyclerView) history.findViewById(R.id.history_recycler)).getChildCount() > 0);
        return history;
    }

    /**
     * The detail screen of the list's row, its details loaded.
     */
    static View openDetail(OrdersHistoryActivity history, int position) {
        Screens.clickItem(history.findViewById(R.id.history_recycler), position);
        Screens.idleUntil(() -> history.findViewById(R.id.order_history_address_view) != null);
        return history.findViewById(R.id.root_view);
    }

    @Test
    public void historyListsFinishedAndCancelledOrdersAndOpensTheirDetail() {
        OrdersHistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.history_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Lake Street 5", text(list.getChildAt(0), R.id.history_address_departure));
        assertEquals("$" + Math.round(m_finished.cost), text(list.getChildAt(0), R.id.history_address_cost));

        TabLayout tabs = history.findViewById(R.id.history_filter_tab);
        tabs.getTabAt(1).select();
        Screens.idleUntil(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.history_address_departure).equals("Mill Road 1"));
        assertEquals("Cancelled", text(list.getChildAt(0), R.id.history_address_cost));
        View cancelled = openDetail(history, 0);
        assertEquals("Reason: The car was late", text(cancelled, R.id.order_history_cancel_reason));
        assertEquals(View.GONE, cancelled.findViewById(R.id.add_feedback_clickable).getVisibility());
        history.onBackPressed();

        ((TabLayout) history.findViewById(R.id.history_filter_tab)).getTabAt(0).select();
        RecyclerView finished = history.findViewById(R.id.history_recycler);
        Screens.idleUntil(() -> finished.getChildCount() == 1 && text(finished.getChildAt(0), R.id.history_address_departure).equals("Lake Street 5"));
        View detail = openDetail(history, 0);
        Screens.idleUntil(() -> text(detail, R.id.crew_mark).equals("A 123 BC"));
        assertEquals("Harbour 2", text(detail, R.id.history_address_arrival));
        assertEquals("Economy", text(detail, R.id.order_history_tariff));
        assertEquals("Bob Stone", text(detail, R.id.driver_name_0));
        assertEquals("Child seat", ((TextView) ((android.view.ViewGroup) detail.findViewById(R.id.order_history_requirements)).getChildAt(0)).getText().toString());
        assertTrue(text(detail, R.id.statistics_cost).contains(String.valueOf(Math.round(m_finished.cost))));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.add_feedback_clickable).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.finish_order_rating).getVisibility());
    }

    @Test
    public void feedbackSendsStarsChoicesCommentAndPhotosAndTheDetailShowsThem() throws Exception {
        OrdersHistoryActivity history = openHistory();
        View detail = openDetail(history, 0);
        detail.findViewById(R.id.add_feedback_clickable).performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.choice_recycler) != null);
        RatingBar stars = history.findViewById(R.id.finish_order_rating);
        stars.setRating(4);
        RecyclerView choices = history.findViewById(R.id.choice_recycler);
        Screens.idleUntil(() -> choices.getChildCount() > 0);
        assertEquals("Careful\ndriving", text(choices.getChildAt(0), R.id.choice_title));
        Screens.clickItem(choices, 0);

        ((LinkToOtherOptionView) history.findViewById(R.id.finish_order_comment_link)).getClickable().performClick();
        Screens.idleUntil(() -> history.findViewById(R.id.order_comment) != null);
        ((TextView) history.findViewById(R.id.order_comment)).setText("  Good ride ");
        history.onBackPressed();
        Screens.idleUntil(() -> history.findViewById(R.id.finish_order_comment_link) != null);

        File photo = m_folder.newFile("car.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", photo);
        for (int i = 0; i < 2; i++) {
            history.findViewById(R.id.order_statistics_add_photo).performClick();
            MediaViewerActivity viewer = Screens.follow(history, MediaViewerActivity.class);
            Intent pick = shadowOf(viewer).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(viewer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            assertTrue(viewer.isFinishing());
        }
        RecyclerView photos = history.findViewById(R.id.order_statistics_selected_photos);
        Screens.idleUntil(() -> photos.getChildCount() == 2);
        photos.getChildAt(1).findViewById(R.id.order_statistics_remove_photo_img).performClick();
        Screens.idleUntil(() -> photos.getChildCount() == 1);

        history.findViewById(R.id.finish_order_comment_send).performClick();
        Screens.idleUntil(() -> m_finished.photos.size() == 1);
        assertEquals(Integer.valueOf(4), m_finished.rating);
        assertEquals("Good ride\n\nCareful driving", m_finished.text);
        Screens.idleUntil(() -> history.findViewById(R.id.order_history_comment) != null
                && history.findViewById(R.id.order_history_comment).getVisibility() == View.VISIBLE);
        View rated = history.getWindow().getDecorView();
        Screens.idleUntil(() -> ((RatingBar) rated.findViewById(R.id.finish_order_rating)).getRating() == 4);
        assertEquals("Good ride\n\nCareful driving", text(rated, R.id.order_history_comment));
        assertEquals("Photo 1", text(((RecyclerView) rated.findViewById(R.id.order_history_photos)).getChildAt(0), R.id.order_statistics_remove_photo_title));
    }
}

/*
 * Robolectric tests of the guide pager that is opened from the main screen's side menu. Before
 * each test a new server starts through TaxiServer and a city is chosen. openGuide goes from
 * InitialActivity to MainActivity, fires the guide menu item and returns only once the first page
 * holds a decoded bitmap. The image request counts in the server's Info show whether a page came
 * from the network or from the file cache. Glide is torn down after every test so that its state
 * does not carry into the next one.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import images.ImageUrlCache;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import standin.server.Info;
import standin.server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private Info m_info;

    @Before
    public void startServer() throws Exception {
        m_info = TaxiServer.start().getWorld().info;
        Screens.chooseCity();
    }

    @After
    public void stopGlide() {
        Glide.tearDown();
    }

    /**
     * Opens the guide from the side menu; its first page shows once its image has loaded.
     */
    private static ViewPager openGuide() {
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(),
                MainActivity.class);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.nav_item_guide, 0);
        ViewPager pager = main.findViewById(R.id.menu_guide_pager);
        // The pager can become visible before its image is decoded, so this waits for a
        // BitmapDrawable. The request-count assertions need that load to have already happened.
        Screens.idleUntil(() -> pager.getVisibility() == View.VISIBLE && pager.getChildCount() > 0
                && ((ImageView) pager.getChildAt(0).findViewById(R.id.image_content)).getDrawable() instanceof BitmapDrawable);
        return pager;
    }

    @Test
    public void guideShowsTheServersPages() {
        ViewPager pager = openGuide();
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(m_info.imageRequests.get("guide_1") >= 1);
    }

    @Test
    public void pageWhoseFileIsCachedLoadsFromTheFile() {
        ImageUrlCache cache = ImageUrlCache.getInstance();
        cache.load().blockingAwait();
        // Loading the cache fetches guide_1 once as a side effect. The test waits until the
        // discount background entry is cached, so that the preload is known to be finished.
        Screens.idleUntil(() -> cache.contains(cache.getCacheKey(cache.getDiscountBackgroundUrl())));
        assertEquals(1, (int) m_info.imageRequests.get("guide_1"));

        openGuide();
        // The count is still one after the guide opens, so the page was read from the cached file
        // and not fetched again.
        assertEquals(1, (int) m_info.imageRequests.get("guide_1"));
    }
}

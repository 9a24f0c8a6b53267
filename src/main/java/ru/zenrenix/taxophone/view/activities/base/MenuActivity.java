/*
 * Builds the side-menu shell that MainActivity and the ride screen extend. setContentLayout must
 * run first, because it sets drawerLayout, m_menu and m_guide, which later calls use without null
 * checks. Back works in layers: an open drawer closes first, then visible guide pages hide, and
 * only then does onBackPressedAction run once before the screen leaves. Guide loading is one
 * Disposable, which is replaced on each showing and dropped on destroy.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import auth.AuthManager;
import images.ImageUrlCache;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.about.AboutActivity;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.adapters.MenuFragmentPagerAdapter;

/**
 * An activity with the side menu: its own layout goes beside the drawer that opens the app's
 * other screens, and under the guide's pages that the menu shows.
 */
public abstract class MenuActivity extends OrderCheckActivity {
    /** The screens that hold the side menu. */
    public enum ActivityType { MAIN_ACTIVITY, SELECT_CREW_ACTIVITY }

    /**
     * Null until setContentLayout runs; openMenu and closeMenu dereference it.
     */
    protected DrawerLayout drawerLayout;
    /** Runs once when back leaves the screen. */
    protected Runnable onBackPressedAction;
    private ActivityType m_activityType = ActivityType.MAIN_ACTIVITY;
    private NavigationView m_menu;
    private ViewPager m_guide;
    /**
     * Starts already disposed, so the first showGuide and an early onDestroy can call dispose with
     * nothing loaded.
     */
    private Disposable m_guideLoading = Disposables.disposed();

    /**
     * Sets the drawer as the content, with the given layout as its main view.
     */
    protected void setContentLayout(int layoutId) {
        // Subclasses pass their own layout here instead of calling setContentView, because the
        // drawer layout must be the root.
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.drawer_layout);
        ViewGroup content = findViewById(R.id.menu_content);
        // Attaching to menu_content right away places the screen's views inside the drawer's main
        // area; the returned view is not needed.
        getLayoutInflater().inflate(layoutId, content, true);
        m_menu = findViewById(R.id.navigation_view);
        m_menu.setNavigationItemSelectedListener(this::onMenuItemSelected);
        m_guide = findViewById(R.id.menu_guide_pager);
    }

    protected void setActivityType(ActivityType type) {
        m_activityType = type;
    }

    protected void openMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Closes the side menu; false when it was not open.
     */
    protected boolean closeMenu() {
        // Reads the state before closing, so the result tells the back handlers whether back was
        // used up by the menu.
        boolean open = drawerLayout.isDrawerOpen(GravityCompat.START);
        // Closing an already closed drawer does nothing, so this needs no check.
        drawerLayout.closeDrawer(GravityCompat.START);
        return open;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so signing in or out on another screen shows in the item's title on
        // return.
        m_menu.getMenu().findItem(R.id.nav_item_profile).setTitle(AuthManager.getInstance().isAuthorized()
                ? R.string.nav_item_profile
                : R.string.nav_item_sign_in);
    }

    private boolean onMenuItemSelected(MenuItem item) {
        // The drawer closes for every item, even ones the switch does not know.
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_item_profile:
                // Profile, history and sharing each send a signed-out user to AuthActivity
                // instead.
                if (AuthManager.getInstance().isAuthorized()) {
                    UserInfoActivity.start(this);
                } else {
                    AuthActivity.start(this);
                }
                return true;
            case R.id.nav_item_orders:
                OrdersActivity.start(this);
                return true;
            case R.id.nav_item_history:
                if (AuthManager.getInstance().isAuthorized()) {
                    OrdersHistoryActivity.launch(this, false, null);
                } else {
                    AuthActivity.start(this);
                }
                return true;
            case R.id.nav_item_news:
                NewsActivity.start(this, false, -1, -1, false);
                return true;
            case R.id.nav_item_tariffs:
                TariffsActivity.start(this);
                return true;
            case R.id.nav_item_sharing:
                if (AuthManager.getInstance().isAuthorized()) {
                    SharingActivity.start(this, SharingActivity.Type.MENU, null);
                } else {
                    AuthActivity.start(this);
                }
                return true;
            case R.id.nav_item_guide:
                showGuide();
                return true;
            case R.id.nav_item_settings:
                SettingsActivity.start(this);
                return true;
            case R.id.nav_item_support:
                FeedbacksActivity.start(this);
                return true;
            case R.id.nav_item_about:
                AboutActivity.start(this);
                return true;
            default:
                // Returning false tells NavigationView not to show the item as selected.
                return false;
        }
    }

    /**
     * Loads the addresses of the guide's pages and shows the pages over the screen; back hides
     * them.
     */
    private void showGuide() {
        // Drops an unfinished earlier load, so repeated taps cannot set the adapter twice.
        m_guideLoading.dispose();
        m_guideLoading = ImageUrlCache.getInstance().load()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // A fresh adapter is built on each showing, because back clears the adapter
                    // when it hides the pages.
                    m_guide.setAdapter(new MenuFragmentPagerAdapter(getSupportFragmentManager()));
                    m_guide.setVisibility(View.VISIBLE);
                }, error -> Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show());
    }

    @Override
    public void onBackPressed() {
        // The drawer takes back first, then the guide, then leaving the screen.
        if (closeMenu()) {
            return;
        }
        if (m_guide.getVisibility() == View.VISIBLE) {
            m_guide.setVisibility(View.GONE);
            m_guide.setAdapter(null);
        } else {
            // The action is cleared after it runs, so it fires at most once even if back does not
            // finish the screen.
            if (onBackPressedAction != null) {
                onBackPressedAction.run();
                onBackPressedAction = null;
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposed before destruction so a late load result does not touch this screen's views.
        m_guideLoading.dispose();
        super.onDestroy();
    }
}

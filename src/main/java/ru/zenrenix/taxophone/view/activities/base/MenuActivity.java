package ru.zenrenix.taxophone.view.activities.base;

import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import auth.AuthManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;

/**
 * An activity with the side menu: its own layout goes beside the drawer that opens the app's
 * other screens.
 */
public abstract class MenuActivity extends BaseActivity {
    protected DrawerLayout drawerLayout;
    private NavigationView m_menu;

    /**
     * Sets the drawer as the content, with the given layout as its main view.
     */
    protected void setContentLayout(int layoutId) {
        setContentView(R.layout.activity_menu);
        drawerLayout = findViewById(R.id.drawer_layout);
        ViewGroup content = findViewById(R.id.menu_content);
        getLayoutInflater().inflate(layoutId, content, true);
        m_menu = findViewById(R.id.navigation_view);
        m_menu.setNavigationItemSelectedListener(this::onMenuItemSelected);
    }

    protected void openMenu() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_menu.getMenu().findItem(R.id.nav_item_profile).setTitle(AuthManager.getInstance().isAuthorized()
                ? R.string.nav_item_profile
                : R.string.nav_item_sign_in);
    }

    private boolean onMenuItemSelected(MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.nav_item_profile:
                AuthActivity.start(this);
                return true;
            default:
                return false;
        }
    }
}

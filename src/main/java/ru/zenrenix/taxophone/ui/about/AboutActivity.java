/*
 * Shows an AboutView under the about_title heading through BaseActivity's standard content; start
 * is the way in, launching it with a plain explicit intent and no extras.
 */
package ru.zenrenix.taxophone.ui.about;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * About the app: its version and links to the privacy policy and other pages (AboutView).
 */
public class AboutActivity extends BaseActivity {
    TopBarView topBarView;
    ViewGroup container;

    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStandardContent(R.string.about_title, new AboutView(this, null));
    }
}

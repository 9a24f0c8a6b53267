/*
 * Hosts TariffsView by passing it, with the tariffs title, to setStandardContent; start opens the
 * screen from the given context. The view is built in code with null attrs, so no XML attributes
 * reach it.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The current city's tariffs (TariffsView).
 */
public class TariffsActivity extends BaseActivity {
    TopBarView topBarView;
    ViewGroup container;

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStandardContent(R.string.tariffs_title, new TariffsView(this, null));
    }
}

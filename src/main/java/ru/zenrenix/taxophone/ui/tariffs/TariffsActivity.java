package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.content.Intent;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The tariffs screen; its content joins with the information screens.
 */
public class TariffsActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TariffsActivity.class));
    }
}

package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The launcher: decides where the app starts and hands over to that screen.
 */
public class InitialActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity.start(this);
        finish();
    }
}

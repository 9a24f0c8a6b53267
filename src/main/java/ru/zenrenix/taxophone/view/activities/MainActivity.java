package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import crewtypes.CrewTypeManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.MenuActivity;

/**
 * The main screen: the map, with the order form above it and the side menu beside it.
 */
public class MainActivity extends MenuActivity {
    /**
     * Brings the main screen to the front, closing the screens opened above it.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_main);
        findViewById(R.id.menu_button).setOnClickListener(v -> openMenu());
        CrewTypeManager.getInstance().reload();
    }
}

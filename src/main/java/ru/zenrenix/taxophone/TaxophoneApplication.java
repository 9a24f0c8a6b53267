package ru.zenrenix.taxophone;

import android.app.Application;

/**
 * The application; its instance serves code that has no context of its own.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication s_instance;

    public static TaxophoneApplication instance() {
        return s_instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
    }
}

package ru.zenrenix.taxophone;

import android.app.Application;

import errors.ErrorHandlers;
import io.reactivex.plugins.RxJavaPlugins;
import locale.LocaleManager;
import session.SessionCache;

/**
 * The application; its instance serves code that has no context of its own, and holds the
 * session's singletons.
 */
public class TaxophoneApplication extends Application {
    private static TaxophoneApplication s_instance;

    private final SessionCache m_sessionCache = new SessionCache();

    public static TaxophoneApplication instance() {
        return s_instance;
    }

    public SessionCache getSessionCache() {
        return m_sessionCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        // What fails after its subscriber left, such as a request cut short, is only logged.
        RxJavaPlugins.setErrorHandler(error -> ErrorHandlers.getInstance().handle(error));
        LocaleManager.getInstance().apply();
    }
}

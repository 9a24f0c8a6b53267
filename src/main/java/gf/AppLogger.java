package gf;

import config.AppConfig;
import session.SessionCache;

/**
 * What the app was asked to open when it started (the chat of an order, from a notification), and
 * whether the news open at the start.
 */
public class AppLogger {
    private String m_chatOpenRequest;

    public static AppLogger getInstance() {
        return SessionCache.getInstance().get(AppLogger.class, AppLogger::new);
    }

    /** The order whose chat is to open, null for none. */
    public void setChatOpenRequest(String orderId) {
        m_chatOpenRequest = orderId;
    }

    public boolean isChatOpenRequested() {
        return m_chatOpenRequest != null;
    }

    /** The news open over the ride screen when the config says so. */
    public boolean isNewsOnStartEnabled() {
        return AppConfig.getInstance().flag("news_on_start");
    }
}

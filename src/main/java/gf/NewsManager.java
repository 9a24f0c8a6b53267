/*
 * Loads the current city's news and discounts from the server in one request and keeps them in two
 * volatile lists that each load replaces whole. Both lists are empty until a load succeeds. The
 * device keeps two things in its own preferences: the ids of the discounts the user dismissed,
 * which load filters out, and the highest news id already read, which hasUnreadNews compares
 * against.
 */
package gf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import api.ApiClient;
import io.reactivex.Completable;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.ui.news.NewsType;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The current city's news and discounts as the server gives them. The discounts that the user
 * dismissed are kept on the device and not shown again.
 */
public class NewsManager {
    private static final String PREFS = "news";
    private static final String KEY_DISMISSED = "dismissed_discounts";
    private static final String KEY_READ = "read_news";

    public static class News {
        @SerializedName("id")
        private int id;

        @SerializedName("title")
        private String title;

        @SerializedName("text")
        private String text;

        @SerializedName("date")
        private String date;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getDate() {
            return date;
        }
    }

    private final SharedPreferences m_prefs;
    private volatile List<News> m_news = Collections.emptyList();
    private volatile List<News> m_discounts = Collections.emptyList();

    public static NewsManager getInstance() {
        return SessionCache.getInstance().get(NewsManager.class, NewsManager::new);
    }

    private NewsManager() {
        m_prefs = TaxophoneApplication.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Completable load() {
        int cityId = SettingsHolder.getInstance().getCurrentCity().getId();
        // The city id is read when load is called, not when the request is subscribed.
        return ApiClient.request(() -> ApiClient.getInstance().getNews(cityId)).doOnSuccess(data -> {
            Gson gson = new Gson();
            Type type = new TypeToken<List<News>>() { }.getType();
            List<News> discounts = gson.fromJson(data.get("discounts"), type);
            // The dismissed ids are kept as strings, so each discount id goes through
            // String.valueOf before the check. Gson's list can be changed in place, which this
            // removeIf and the removal in dismiss both rely on.
            discounts.removeIf(discount -> getDismissed().contains(String.valueOf(discount.getId())));
            m_news = gson.fromJson(data.get("news"), type);
            m_discounts = discounts;
        }).ignoreElement();
    }

    /**
     * The news or the discounts; the news count as read once taken.
     */
    public List<News> getNews(NewsType type) {
        if (type != NewsType.DISCOUNTS) {
            // Marks as read up to the highest id now held. With news ids 3 and 7 it stores 7, and
            // hasUnreadNews stays false until a load brings an id above 7.
            m_prefs.edit().putInt(KEY_READ, lastNewsId()).apply();
        }
        return type == NewsType.DISCOUNTS ? m_discounts : m_news;
    }

    /**
     * News came since the user last read them.
     */
    public boolean hasUnreadNews() {
        return lastNewsId() > m_prefs.getInt(KEY_READ, 0);
    }

    private int lastNewsId() {
        int last = 0;
        for (News news : m_news) {
            last = Math.max(last, news.getId());
        }
        return last;
    }

    public void dismiss(News discount) {
        // The set from getStringSet is copied because Android does not allow changing the instance
        // it returns.
        Set<String> dismissed = new HashSet<>(getDismissed());
        dismissed.add(String.valueOf(discount.getId()));
        m_prefs.edit().putStringSet(KEY_DISMISSED, dismissed).apply();
        // News does not override equals, so only the same object taken from the list is removed.
        m_discounts.remove(discount);
    }

    private Set<String> getDismissed() {
        return m_prefs.getStringSet(KEY_DISMISSED, Collections.emptySet());
    }
}

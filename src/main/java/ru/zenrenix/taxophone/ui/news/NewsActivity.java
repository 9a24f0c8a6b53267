/*
 * Opens either the news or the discounts at a chosen item and logs the screen view. start puts the
 * mode flag, both ids and the source flag into extras. onCreate reads back only the id that
 * matches the mode and passes it to NewsView, then gives the view to the base layout. Last, it
 * sends the source flag to analytics.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import analytics.Analytics;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import screens.ScreenName;

/**
 * The news and discounts (NewsView).
 */
public class NewsActivity extends BaseActivity {
    /**
     * Keys for the launch extras; EXTRA_FROM_ORDER is also the name of the analytics parameter.
     */
    private static final String EXTRA_FROM_ORDER = "from_order";
    private static final String EXTRA_NEWS_ID = "news_id";
    private static final String EXTRA_DISCOUNT_ID = "discount_id";
    private static final String EXTRA_DISCOUNTS = "discounts";

    TopBarView topBarView;
    ViewGroup container;

    /**
     * Opens the news, or the discounts, at the item with the id (-1 for none); fromOrder tells
     * the analytics that an order's screen opened them.
     */
    public static void start(Context context, boolean fromOrder, int newsId, int discountId, boolean discounts) {
        context.startActivity(new Intent(context, NewsActivity.class)
                .putExtra(EXTRA_FROM_ORDER, fromOrder)
                .putExtra(EXTRA_NEWS_ID, newsId)
                .putExtra(EXTRA_DISCOUNT_ID, discountId)
                .putExtra(EXTRA_DISCOUNTS, discounts));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsView newsView = new NewsView(this, null);
        boolean discounts = getIntent().getBooleanExtra(EXTRA_DISCOUNTS, false);
        newsView.show(discounts ? NewsType.DISCOUNTS : NewsType.DEFAULT,
                getIntent().getIntExtra(discounts ? EXTRA_DISCOUNT_ID : EXTRA_NEWS_ID, -1));
        setStandardContent(R.string.news_title, newsView);

        Bundle params = new Bundle();
        params.putBoolean(EXTRA_FROM_ORDER, getIntent().getBooleanExtra(EXTRA_FROM_ORDER, false));
        // The parameter defaults to false when the launch intent has no such extra.
        Analytics.getInstance().logScreen(this, ScreenName.NEWS, getClass(), params);
    }
}

/*
 * Two tabs share one list, and their positions follow NewsType's order. load subscribes to
 * NewsManager.load on attach and on pull-down, and then refresh copies the selected type's items
 * from NewsManager into the adapter. On the discounts tab, a tap selects a row and enables the
 * dismiss button, which passes that item to NewsManager and redraws. show selects the tab and
 * keeps an id that refresh scrolls to.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import butterknife.ButterKnife;
import gf.NewsManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The news and the discounts, a tab each, loaded from the server and again when pulled down. A
 * discount that the user selects can be dismissed.
 */
public class NewsView extends BaseView {
    TabLayout tabLayout;
    NewsListWrapperView wrapper;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefreshLayout;
    Button dismissButton;

    private final NewsAdapter m_adapter = new NewsAdapter();
    private NewsType m_type = NewsType.DEFAULT;
    /**
     * Id of the item to scroll to, or -1 for none. It is kept after use, so every later refresh
     * scrolls to it again while it is in the list.
     */
    private int m_shownId = -1;

    public NewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_news, this);
        ButterKnife.bind(this);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.news_tab_news));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.news_tab_discounts));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions index NewsType's constants. The news tab is added first and the
                // discounts tab second, so the tabs must stay in the enum's declaration order;
                // show uses ordinal() the other way round.
                m_type = NewsType.values()[tab.getPosition()];
                refresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        wrapper.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        wrapper.recyclerView.setAdapter(m_adapter);
        m_adapter.setOnItemClickListener(position -> {
            if (m_type == NewsType.DISCOUNTS) {
                m_adapter.setSelection(position);
                dismissButton.setEnabled(true);
            }
        });
        swipeRefreshLayout.setOnRefreshListener(this::load);
        dismissButton.setOnClickListener(v -> {
            // getSelection is at least 0 here. The button is enabled only by the row click above,
            // and refresh disables it each time setItems resets the selection.
            NewsManager.getInstance().dismiss(m_adapter.getItem(m_adapter.getSelection()));
            refresh();
        });
    }

    /**
     * Opens the tab, and once loaded shows the item with the id there (-1 for none).
     */
    public void show(NewsType type, int itemId) {
        m_shownId = itemId;
        tabLayout.selectTab(tabLayout.getTabAt(type.ordinal()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        progressBar.setVisibility(VISIBLE);
        load();
    }

    private void load() {
        addDisposable(NewsManager.getInstance().load()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    progressBar.setVisibility(GONE);
                    swipeRefreshLayout.setRefreshing(false);
                })
                .subscribe(this::refresh, error -> Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show()));
    }

    @Override
    protected void refresh() {
        List<NewsManager.News> items = NewsManager.getInstance().getNews(m_type);
        m_adapter.setItems(items);
        dismissButton.setVisibility(m_type == NewsType.DISCOUNTS && !items.isEmpty() ? VISIBLE : GONE);
        dismissButton.setEnabled(false);
        // Scans all rows, so if several rows carry the id, the last one wins; with no match, the
        // list stays where it is.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == m_shownId) {
                wrapper.recyclerView.scrollToPosition(i);
            }
        }
    }
}

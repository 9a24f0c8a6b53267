/*
 * Wraps the RecyclerView that NewsView fills. ButterKnife binds recyclerView in onFinishInflate,
 * which runs while the XML is inflated, so the field is set before NewsView's constructor reads
 * it.
 */
package ru.zenrenix.taxophone.ui.news;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

/**
 * Holds the list of the news view's open tab.
 */
public class NewsListWrapperView extends FrameLayout {
    RecyclerView recyclerView;

    public NewsListWrapperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }
}

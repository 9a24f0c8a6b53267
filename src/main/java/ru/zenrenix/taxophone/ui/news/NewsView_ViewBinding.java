/*
 * Binds the news screen's tab layout, list wrapper, download progress bar, swipe-to-refresh layout
 * and dismiss button from the given view.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import com.google.android.material.tabs.TabLayout;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class NewsView_ViewBinding implements Unbinder {
  public NewsView_ViewBinding(NewsView target, View source) {
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.news_tab, "field 'tabLayout'", TabLayout.class);
    // The type check uses the app's NewsListWrapperView, so the layout must declare that class
    // under this id.
    target.wrapper = Utils.findRequiredViewAsType(source, R.id.news_list_wrapper, "field 'wrapper'", NewsListWrapperView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.download_progress, "field 'progressBar'", ProgressBar.class);
    // The AndroidX SwipeRefreshLayout is required here, so a layout using another refresh class
    // fails at this line.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_to_refresh, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.dismissButton = Utils.findRequiredViewAsType(source, R.id.discounts_dismiss, "field 'dismissButton'", Button.class);
  }

  @Override
  public void unbind() {
  }
}

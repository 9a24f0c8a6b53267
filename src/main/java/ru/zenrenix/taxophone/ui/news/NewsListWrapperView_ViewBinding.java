/*
 * Binds the recycler view the news list wrapper holds, throwing if the id is missing or is not a
 * RecyclerView.
 */
package ru.zenrenix.taxophone.ui.news;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class NewsListWrapperView_ViewBinding implements Unbinder {
  public NewsListWrapperView_ViewBinding(NewsListWrapperView target, View source) {
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.news_item_recycler, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
  }
}

/*
 * Binds the funds filling activity's top bar, content container, shadow view, transfer progress
 * bar and its wait message, looking each up by id in the source view.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import butterknife.internal.Utils;

public final class FundsFillingActivity_ViewBinding implements Unbinder {
  /**
   * The string passed with each id names the field in the exception thrown when the view is absent
   * or has the wrong type. A layout mismatch therefore fails while the binding is built, not
   * later.
   */
  public FundsFillingActivity_ViewBinding(FundsFillingActivity target, View source) {
    target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'", TopBarView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'", ViewGroup.class);
    // The shadow is fetched untyped, so it may be any view.
    target.shadow = Utils.findRequiredView(source, R.id.funds_filling_shadow, "field 'shadow'");
    target.progress = Utils.findRequiredViewAsType(source, R.id.funds_filling_transfer_progress, "field 'progress'", ProgressBar.class);
    target.waitMsg = Utils.findRequiredViewAsType(source, R.id.funds_filling_transfer_progress_msg, "field 'waitMsg'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}

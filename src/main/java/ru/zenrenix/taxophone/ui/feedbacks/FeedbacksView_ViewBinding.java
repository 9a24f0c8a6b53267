/*
 * Fills the feedback view's call and mail text views, and the divider under each, from the source
 * view, so the target can use them once construction ends.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class FeedbacksView_ViewBinding implements Unbinder {
  public FeedbacksView_ViewBinding(FeedbacksView target, View source) {
    target.callTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_call, "field 'callTextView'", TextView.class);
    // Dividers are fetched as plain View with no cast, so any view kind under the id is accepted,
    // but a missing id still throws.
    target.callDivider = Utils.findRequiredView(source, R.id.feedback_view_call_gray_divider, "field 'callDivider'");
    target.mailTextView = Utils.findRequiredViewAsType(source, R.id.feedback_view_mail, "field 'mailTextView'", TextView.class);
    target.mailDivider = Utils.findRequiredView(source, R.id.feedback_view_mail_gray_divider, "field 'mailDivider'");
  }

  @Override
  public void unbind() {
  }
}

/*
 * Binds thirteen views of the funds filling screen into the target's fields. They are the title,
 * subtitle and amount texts, the account icon, the amount entry and its hint, the payment option
 * scroller and its layout, the action button, the user info loader, the account group, and the
 * transfer confirmation image and message. Every id is required, and a missing or mistyped view
 * throws during construction.
 */
package ru.zenrenix.taxophone.ui.funds_filling;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class FundsFillingView_ViewBinding implements Unbinder {
  public FundsFillingView_ViewBinding(FundsFillingView target, View source) {
    target.titleTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_title, "field 'titleTextView'", TextView.class);
    target.subtitleTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_subtitle, "field 'subtitleTextView'", TextView.class);
    target.amountTextView = Utils.findRequiredViewAsType(source, R.id.item_payment_options_amount, "field 'amountTextView'", TextView.class);
    target.accountImageView = Utils.findRequiredViewAsType(source, R.id.account_icon, "field 'accountImageView'", ImageView.class);
    // Ids are matched exactly as they stand. The edit text comes from bonus_selected_value, so
    // renaming that id in the layout also means changing this line.
    target.valueEditText = Utils.findRequiredViewAsType(source, R.id.bonus_selected_value, "field 'valueEditText'", EditText.class);
    target.valueHintTextView = Utils.findRequiredViewAsType(source, R.id.amount_selected_value_hint, "field 'valueHintTextView'", TextView.class);
    // The scroller and the layout are each bound as required, so the layout must hold both ids
    // even when there are no options to show.
    target.cardsContainerScroll = Utils.findRequiredViewAsType(source, R.id.payment_options_list_scroller, "field 'cardsContainerScroll'", NestedScrollView.class);
    target.cardsContainerLayout = Utils.findRequiredViewAsType(source, R.id.payment_options_list_layout, "field 'cardsContainerLayout'", LinearLayout.class);
    target.actionButton = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'actionButton'", Button.class);
    target.userInfoLoad = Utils.findRequiredViewAsType(source, R.id.user_info_load_progress, "field 'userInfoLoad'", ProgressBar.class);
    // This is a ConstraintLayout Group, which switches the visibility of the views it references
    // rather than holding them as children.
    target.clientInfoGroup = Utils.findRequiredViewAsType(source, R.id.account_group, "field 'clientInfoGroup'", Group.class);
    target.transferConfirmed = Utils.findRequiredViewAsType(source, R.id.transfer_confirmed_img, "field 'transferConfirmed'", ImageView.class);
    target.transferConfirmedMsg = Utils.findRequiredViewAsType(source, R.id.transfer_confirmed_img_msg, "field 'transferConfirmedMsg'", TextView.class);
  }

  @Override
  public void unbind() {
  }
}

/*
 * Binds the account-deletion form to the target by id: a hint text, a phone TextInputLayout with
 * its TextInputEditText, and the delete button. unbind does nothing, so the fields keep their
 * views.
 */
package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AccountDeleteView_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AccountDeleteView_ViewBinding(AccountDeleteView target, View source) {
    target.phoneHintTextView = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_hint, "field 'phoneHintTextView'", TextView.class);
    // The Material layout and the edit text are bound as two separate fields with their own ids,
    // so the target holds both.
    target.phoneTextInputLayout = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_info, "field 'phoneTextInputLayout'", TextInputLayout.class);
    target.phoneTextInputEditText = Utils.findRequiredViewAsType(source, R.id.account_delete_phone_value, "field 'phoneTextInputEditText'", TextInputEditText.class);
    target.accountDeleteButton = Utils.findRequiredViewAsType(source, R.id.account_delete_button, "field 'accountDeleteButton'", Button.class);
  }
}

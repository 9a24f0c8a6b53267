package ru.zenrenix.taxophone.ui.account_delete;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.zenrenix.taxophone.R;

import binding.ViewFinder;

public final class AccountDeleteView_ViewBinding implements Unbinder {
  /**
   * The input layout and its edit text come from separate ids, so the layout must give each its
   * own id. The target fields must not be private.
   */
  public AccountDeleteView_ViewBinding(AccountDeleteView target, View source) {
    target.phoneHintTextView = ViewFinder.findViewAsType(source, R.id.account_delete_phone_hint, "field 'phoneHintTextView'", TextView.class);
    target.phoneTextInputLayout = ViewFinder.findViewAsType(source, R.id.account_delete_phone_info, "field 'phoneTextInputLayout'", TextInputLayout.class);
    target.phoneTextInputEditText = ViewFinder.findViewAsType(source, R.id.account_delete_phone_value, "field 'phoneTextInputEditText'", TextInputEditText.class);
    target.accountDeleteButton = ViewFinder.findViewAsType(source, R.id.account_delete_button, "field 'accountDeleteButton'", Button.class);
  }
}

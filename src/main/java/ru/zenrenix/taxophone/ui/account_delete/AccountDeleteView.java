package ru.zenrenix.taxophone.ui.account_delete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.function.Consumer;

import butterknife.ButterKnife;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * What deleting the account takes away, the field for the account's phone and the button that
 * asks for the deletion; an error shows under the field.
 */
public class AccountDeleteView extends BaseView {
    TextView phoneHintTextView;
    TextInputLayout phoneTextInputLayout;
    TextInputEditText phoneTextInputEditText;
    Button accountDeleteButton;

    private Consumer<String> m_onDelete;

    public AccountDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_account_delete, this);
        ButterKnife.bind(this);
        accountDeleteButton.setOnClickListener(v -> {
            phoneTextInputLayout.setError(null);
            hideKeyboard(phoneTextInputEditText);
            m_onDelete.accept(String.valueOf(phoneTextInputEditText.getText()));
        });
    }

    /**
     * Gets the phone typed when the button is pressed.
     */
    public void setOnDeleteListener(Consumer<String> onDelete) {
        m_onDelete = onDelete;
    }

    public void showError(String message) {
        phoneTextInputLayout.setError(message);
    }

    @Override
    protected void refresh() { }
}

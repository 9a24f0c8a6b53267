/*
 * An editable address field built on AddressPresentationView. It sends typed text, Done
 * submissions and clear taps out as three separate EventRelays for subscribers. The hint and icon
 * follow the field's address type. Text set by code is written through setText, which raises a
 * flag so that only the user's edits reach the content-change relay. The field's title is its
 * trimmed text.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import address.Address;
import eventrelay.EventRelay;
import ru.zenrenix.taxophone.R;

/**
 * The address field that the user types in: it reports each change of the text, the address
 * submitted with the keyboard's Done, and the clear button.
 */
public class AddressInputView extends AddressPresentationView {
    private final EventRelay<String> m_contentChanges = EventRelay.create();
    private final EventRelay<Address> m_submits = EventRelay.create();
    private final EventRelay<Address> m_clears = EventRelay.create();
    private EditText m_edit;
    /**
     * True only inside setText, so that afterTextChanged can tell programmatic writes from typing.
     */
    private boolean m_settingText;

    public AddressInputView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_address_input_view, this, true);
        container = findViewById(R.id.address_input_container);
        icon = findViewById(R.id.address_input_icon);
        subtitleView = findViewById(R.id.address_input_subtitle);
        m_edit = findViewById(R.id.address_input_edit);
        m_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!m_settingText) {
                    // Sends each keystroke's full text, not the changed part.
                    m_contentChanges.accept(s.toString());
                }
            }
        });
        m_edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // A picked address wins over the text. Without one, a new Address is made from the
                // trimmed text, so "  Main St " is submitted as "Main St".
                m_submits.accept(selectedAddress != null ? selectedAddress : new Address(getAddressTitle()));
            }
            // Returning false leaves the action unconsumed, so the keyboard's own handling of Done
            // still runs.
            return false;
        });
        findViewById(R.id.address_input_clear).setOnClickListener(v -> {
            // The field is emptied through setText, so no content change is sent; subscribers
            // learn of the clear only from the Address("") on the clear relay.
            setText("");
            m_clears.accept(new Address(""));
        });
    }

    public EventRelay<String> getContentChangeObservable() {
        return m_contentChanges;
    }

    public EventRelay<Address> getAddressSubmitObservable() {
        return m_submits;
    }

    public EventRelay<Address> getAddressClearObservable() {
        return m_clears;
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.address_input_progress).setVisibility(loading ? VISIBLE : GONE);
    }

    public void getFocus() {
        m_edit.requestFocus();
    }

    @Override
    protected void updateInteractable() {
        // Interactivity is applied only as touch focusability of the edit field.
        m_edit.setFocusableInTouchMode(focusable);
    }

    /**
     * Shows the picked address, else the field's address, with the hint of the field's type.
     */
    @Override
    public void refresh() {
        m_edit.setHint(addressType == AddressType.DEPARTURE ? getResources().getString(R.string.departure_address)
                : addressType == AddressType.STOP ? getStopTypeString() : getResources().getString(R.string.arrival_address));
        icon.setImageResource(addressType == AddressType.DEPARTURE ? R.drawable.ic_departure
                : addressType == AddressType.STOP ? R.drawable.ic_stop : R.drawable.ic_arrival);
        refreshAddress();
    }

    @Override
    public void refreshAddress() {
        // The picked address takes priority over the field's address; if there is neither, the
        // text is emptied.
        Address shown = selectedAddress != null ? selectedAddress : address;
        setText(shown != null ? shown.getTitle() : "");
        String subtitle = shown != null ? shown.getSubtitle() : null;
        subtitleView.setText(subtitle);
        // The subtitle row is hidden when the subtitle is null or empty, so the layout doesn't
        // leave a blank line.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
    }

    private void setText(String text) {
        m_settingText = true;
        m_edit.setText(text);
        // Puts the cursor after the new text so the user continues typing at the end.
        m_edit.setSelection(text.length());
        m_settingText = false;
    }

    @Override
    public String getAddressTitle() {
        return m_edit.getText().toString().trim();
    }
}

/*
 * Single text field with a clear button and a helper line, used for the entrance or apartment
 * value of an address. refresh fills the field from OrderManager's previous order node according
 * to the display type, then adds an input filter that matches the input mode. The text watcher and
 * the editor listener are created once in init, attached when the view attaches to a window and
 * removed when it detaches, so the same instances are added and removed. Typing toggles the clear
 * button and the required-entrance hint, and pressing Done is forwarded to the
 * EditorActionListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import orders.OrderManager;

import helpers.SpannableUtils;

import java.util.ArrayList;
import java.util.Arrays;

import address.AddressInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumericInputFilter;

public class CompoundNumericTextView extends BaseView {
    public interface EditorActionListener {
        void onDonePressed();
    }

    public enum DisplayType {
        ENTRANCE,
        APARTMENT,
        NONE
    }

    public enum InputMode {
        NUMBERS,
        TEXT
    }

    private TextInputEditText editText;
    private TextInputLayout inputLayout;
    private ImageView clearButton;

    private DisplayType displayType = DisplayType.NONE;
    /**
     * Stays null until setNumbersInput is called; while it is null, updateInputFilters changes
     * neither the input type nor the filters.
     */
    private InputMode inputMode;

    private EditorActionListener actionListener;

    /**
     * Kept as fields so that removal in onDetachedFromWindow targets the exact instances that were
     * added.
     */
    private TextWatcher textWatcher;
    private TextView.OnEditorActionListener editorActionListener;

    public CompoundNumericTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void addTextWatcher() {
        editText.addTextChangedListener(textWatcher);
    }

    private void init() {
        final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        layoutInflater.inflate(R.layout.layout_compound_numeric_text_view, this, true);
        findViews();
        setupClearButton();
        setupFocusListener();
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void setupFocusListener() {
        // Moves the cursor to the end whenever the field gains focus.
        editText.setOnFocusChangeListener(this::onFocusChanged);
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(this::clearText);
    }

    private void findViews() {
        inputLayout = findViewById(R.id.entrance_layout);
        editText = findViewById(R.id.entrance_content);
        clearButton = findViewById(R.id.clear_entrance);
    }

    private void clearText(View view) {
        editText.setText(null);
    }

    private void onFocusChanged(final View view, final boolean hasFocus) {
        if (hasFocus && editText.getText() != null) {
            editText.setSelection(editText.getText().length());
        }
    }

    private boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (actionListener != null) actionListener.onDonePressed();
        }

        // Returning false leaves the action unconsumed, so the editor's default Done handling
        // still runs after the listener.
        return false;
    }

    private TextView.OnEditorActionListener getActionListener() {
        return this::onEditorAction;
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Only ENTRANCE and APARTMENT react; with NONE the clear button and the helper are
                // left as they are.
                if (displayType == DisplayType.ENTRANCE || displayType == DisplayType.APARTMENT) {
                    // A single space rather than null keeps the helper line enabled when no hint
                    // applies, because showHelperText disables it only on null.
                    String text = " ";
                    if (s != null && !s.toString().isEmpty()) {
                        clearButton.setVisibility(VISIBLE);
                    } else {
                        clearButton.setVisibility(GONE);
                        // Empty text shows the required hint whenever OrderManager requires an
                        // entrance, in APARTMENT mode as well.
                        if (OrderManager.getInstance().isEntranceRequired())
                            text = getResources().getString(R.string.address_editable_entrance_required_hint);
                    }

                    showHelperText(text, true);
                }
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        };
    }

    private void clearEditorActionListener() {
        editText.setOnEditorActionListener(null);
    }

    private void bindApartmentContent() {
        final AddressInfo address = OrderManager.getInstance().getPreviousOrderNode();
        // Without a previous order node the field keeps its current text.
        if (address != null) {
            editText.setText(address.getApartment());
        }

        inputLayout.setHint(SpannableUtils.formatHint(getResources().getString(R.string.apartment_label)));
    }

    private void setEditorActionListener() {
        editText.setOnEditorActionListener(editorActionListener);
    }

    private void bindEntranceContent() {
        final AddressInfo address = OrderManager.getInstance().getPreviousOrderNode();
        if (address != null) {
            editText.setText(address.getEntrance());
        }

        inputLayout.setHint(R.string.address_editable_entrance);

        String helperText = null;
        // The hint appears only when a previous node exists and its entrance is empty; otherwise
        // the null helper hides the line.
        if (OrderManager.getInstance().isEntranceRequired() && address != null && TextUtils.isEmpty(address.getEntrance())) {
            helperText = getResources().getString(R.string.address_editable_entrance_required_hint);
        }

        showHelperText(helperText, true);
    }

    private void updateInputFilters() {
        // Starts from the field's current filters and appends one more, so each call adds another
        // filter to the chain.
        ArrayList<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        InputFilter additionalFilter;

        // TEXT uses the plain text keyboard with CommentInputFilter, and NUMBERS uses the numeric
        // keyboard with NumericInputFilter.
        if (inputMode == InputMode.TEXT) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            additionalFilter = new CommentInputFilter();
            filters.add(additionalFilter);
        } else if (inputMode == InputMode.NUMBERS) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            additionalFilter = new NumericInputFilter();
            filters.add(additionalFilter);
        }

        InputFilter[] inputFilters = new InputFilter[filters.size()];
        filters.toArray(inputFilters);

        editText.setFilters(inputFilters);
    }

    @Override
    protected void refresh() {
        if (displayType == DisplayType.ENTRANCE)
            bindEntranceContent();
        else if (displayType == DisplayType.APARTMENT)
            bindApartmentContent();

        updateInputFilters();
    }

    public String getContent() {
        // Returns the trimmed text, or an empty string when the field holds no Editable.
        String content = "";
        if (editText.getText() != null) {
            content = editText.getText().toString().trim();
        }

        return content;
    }

    public TextInputEditText getEditableView() {
        return editText;
    }

    public void setNumbersInput() {
        inputMode = InputMode.NUMBERS;
    }

    public void showHelperText(String textToShow, boolean isError) {
        // Null disables the helper line; any other text enables it, shown in red when isError is
        // true.
        if (textToShow == null) {
            inputLayout.setHelperTextEnabled(false);
            inputLayout.setHelperText(null);
        } else {
            inputLayout.setHelperTextEnabled(true);
            inputLayout.setHelperText(textToShow);
            ColorStateList color = ContextCompat.getColorStateList(getContext(), isError ? android.R.color.holo_red_dark : R.color.order_history_text_color);
            inputLayout.setHelperTextColor(color);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners are registered only while the view is attached; detaching removes them,
        // so the field holds neither listener between attachments.
        addTextWatcher();
        setEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeTextWatcher();
        clearEditorActionListener();
        super.onDetachedFromWindow();
    }

    private void removeTextWatcher() {
        editText.removeTextChangedListener(textWatcher);
    }

    public void setAction(int actionId) {
        editText.setImeOptions(actionId);
    }

    public void setDisplayType(DisplayType displayType) {
        // A null type is ignored and the previous type is kept.
        if (displayType != null)
            this.displayType = displayType;
    }

    public void setListener(EditorActionListener listener) {
        this.actionListener = listener;
    }
}

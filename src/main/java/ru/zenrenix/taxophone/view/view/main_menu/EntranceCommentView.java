/*
 * Edits the entrance, apartment and comment of the previous order address node and writes them
 * back when input is done. Done can come from the keyboard DONE action on the comment field, from
 * back handling or from the numeric views' listener. onDonePressed stores trimmed values into the
 * AddressInfo and calls the listener's onFinish. When OrderManager requires an entrance and it is
 * empty, an empty-entrance dialog may be shown instead; its resetEntrance callback clears the
 * entrance and finishes. The text watcher and editor action listener are built once in initView,
 * attached on attach and removed on detach.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import analytics.Analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import helpers.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import orders.OrderManager;

import address.AddressInfo;

import dialogs.EmptyEntranceErrorDialog;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.CommentInputFilter;

public class EntranceCommentView extends BaseView implements CompoundNumericTextView.EditorActionListener, EmptyEntranceErrorDialog.EmptyEntranceDialogListener {

    private TextInputEditText commentEdit;
    private CompoundNumericTextView entranceView;
    private CompoundNumericTextView apartmentView;
    private TextInputLayout commentLayout;
    private ImageView clearButton;

    /**
     * Built once in initView and reused, so the same instance is added on attach and removed on
     * detach.
     */
    private TextWatcher textWatcher;
    private TextView.OnEditorActionListener editorActionListener;
    /**
     * When false, onDonePressed and resetEntrance still update the address but skip onFinish.
     */
    private boolean canSendFinishEvent = true;

    public EntranceCommentView(Context context) {
        super(context);
        initView();
    }

    private void addWatcher() {
        commentEdit.addTextChangedListener(textWatcher);
    }

    private void setupFocusListeners() {
        commentEdit.setOnFocusChangeListener((v, hasFocus) -> onCommentFocusChanged(v, hasFocus));
        entranceView.getEditableView().setOnFocusChangeListener((v, hasFocus) -> onEntranceFocusChanged(v, hasFocus));
    }

    private void removeWatcher() {
        commentEdit.removeTextChangedListener(textWatcher);
    }

    /**
     * findViews runs first because the later steps use the views it sets. The watcher and action
     * listener are only built here and attached later in onAttachedToWindow.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);
        findViews();
        setupClearButton();
        addCommentFilter();
        setupFocusListeners();
        textWatcher = getWatcher();
        editorActionListener = getActionListener();
    }

    private void findViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentEdit = findViewById(R.id.order_comment);

        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        clearButton = findViewById(R.id.clear_comment);

        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        entranceView.setListener(this);
        // Both numeric views report editor actions and entrance requests back to this view through
        // EditorActionListener.
        entranceView.setNumbersInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumbersInput();
    }

    private void onCommentFocusChanged(View view, boolean hasFocus) {
        // Moves the cursor to the end of the existing comment when the field gains focus.
        if (hasFocus && commentEdit.getText() != null) {
            commentEdit.setSelection(commentEdit.getText().length());
        }
    }

    private TextView.OnEditorActionListener getActionListener() {
        return (view, actionId, keyEvent) -> onEditorAction(view, actionId, keyEvent);
    }

    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is shown only for non-empty text.
                if (s != null && !s.toString().isEmpty()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Logs an edit event on focus; on focus loss it logs a fill or a remove event, depending on
     * whether the entrance is empty.
     */
    private void onEntranceFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
        } else {
            if (!entranceView.getContent().isEmpty()) {
                Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        }
    }

    /**
     * Only DONE is handled. With a required empty entrance, nothing is saved, and the dialog
     * appears only if the listener asks for it. Returning false leaves the default handling of the
     * action to the text view.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (OrderManager.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent())) {
                if (listener != null && listener.shouldShowEmptyEntranceError()) {
                    showEmptyEntranceDialog();
                    hideKeyboard(entranceView);
                }
            } else {
                onDonePressed();
            }
        }
        return false;
    }

    private void focusEntranceAfterDelay() {
        entranceView.requestFocus();
        showKeyboard();
    }

    /**
     * The listener is told about the start at once, while focus and keyboard follow 750 ms later.
     */
    private void showEntranceInputWithDelay() {
        if (listener != null) {
            listener.onEntranceInputStarted();
        }
        entranceView.postDelayed(() -> focusEntranceAfterDelay(), 750);
    }

    private void focusEntrance() {
        entranceView.requestFocus();
        showKeyboard();
    }

    private void clearComment(View view) {
        commentEdit.setText(null);
    }

    private void removeEditorActionListener() {
        commentEdit.setOnEditorActionListener(null);
    }

    /**
     * The apartment is refreshed only while the order is active, matching when its field is
     * visible.
     */
    private void refreshApartmentField() {
        if (OrderManager.getInstance().isOrderActive()) {
            apartmentView.refresh();
        }
    }

    /**
     * Requires the context to be an AppCompatActivity. The dialog is not cancelable, so it closes
     * only through its own actions.
     */
    public void showEmptyEntranceDialog() {
        EmptyEntranceErrorDialog dialog = new EmptyEntranceErrorDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(((androidx.appcompat.app.AppCompatActivity) getContext()).getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
    }

    private void setupClearButton() {
        clearButton.setOnClickListener(view -> clearComment(view));
    }

    /**
     * Shows the previous node's comment, with the clear button matching it; without a node, the
     * field is emptied.
     */
    private void updateFromOrder() {
        AddressInfo lastOrderAddress = OrderManager.getInstance().getPreviousOrderNode();
        if (lastOrderAddress != null) {
            commentEdit.setText(lastOrderAddress.getComment());
            clearButton.setVisibility((!TextUtils.isEmpty(lastOrderAddress.getComment()) ? View.VISIBLE : View.GONE));
        } else {
            commentEdit.setText(null);
            clearButton.setVisibility(View.GONE);
        }
        commentLayout.setHint(R.string.order_comment_hint);
    }

    private void attachEditorActionListener() {
        commentEdit.setOnEditorActionListener(editorActionListener);
    }

    private void refreshEntranceField() {
        if (OrderManager.getInstance().isOrderCreated()) {
            entranceView.refresh();
        }
    }

    private void addCommentFilter() {
        // Existing filters are copied and CommentInputFilter is appended, because setFilters
        // replaces the whole array.
        List<InputFilter> list = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        list.add(new CommentInputFilter());

        InputFilter[] filters = new InputFilter[list.size()];
        list.toArray(filters);
        commentEdit.setFilters(filters);
    }

    private void applyActions() {
        entranceView.setAction(EditorInfo.IME_ACTION_NEXT);
        apartmentView.setAction(EditorInfo.IME_ACTION_NEXT);
        // Firing DONE on the comment field runs the attached editor action listener. While
        // attached, a refresh therefore ends with the same entrance check and save path as the
        // keyboard button.
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Entrance is shown once the order is created, apartment while it is active, and comment in
     * either case; onDonePressed stores fields under the same conditions.
     */
    private void updateVisibility() {
        OrderManager orderManager = OrderManager.getInstance();
        entranceView.setVisibility(orderManager.isOrderCreated() ? View.VISIBLE : View.GONE);
        apartmentView.setVisibility(orderManager.isOrderActive() ? View.VISIBLE : View.GONE);

        commentLayout.setVisibility(orderManager.isOrderCreated() || orderManager.isOrderActive() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDonePressed() {
        // Nothing is saved while the view is hidden or has no previous node. An entrance or
        // apartment for which NumberUtils.parseNumber returns -1, or whose order state hides its
        // field, is stored as null. The comment is left unchanged when neither state holds.
        if (isShown()) {
            AddressInfo lastOrderAddress = OrderManager.getInstance().getPreviousOrderNode();
            if (lastOrderAddress != null) {
                String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
                String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
                String orderComment = commentEdit.getText() != null ? commentEdit.getText().toString().trim() : null;

                if (NumberUtils.parseNumber(entrance) != -1 && OrderManager.getInstance().isOrderCreated()) {
                    lastOrderAddress.setEntrance(entrance);
                } else {
                    lastOrderAddress.setEntrance(null);
                }

                if (NumberUtils.parseNumber(apartment) != -1 && OrderManager.getInstance().isOrderActive()) {
                    lastOrderAddress.setApartment(apartment);
                } else {
                    lastOrderAddress.setApartment(null);
                }

                if (OrderManager.getInstance().isOrderCreated() || OrderManager.getInstance().isOrderActive()) {
                    lastOrderAddress.setComment(orderComment);
                }
                if (listener != null && canSendFinishEvent) {
                    listener.onFinish();
                }
            }
        }
    }

    @Override
    protected void refresh() {
        // Fields refresh before updateFromOrder and visibility, and applyActions runs last, so the
        // DONE it fires sees the refreshed values.
        refreshEntranceField();
        refreshApartmentField();
        updateFromOrder();
        updateVisibility();
        applyActions();
    }

    @Override
    public void onRequestEntranceInput() {
        // Posting defers the focus sequence until the current message on the looper has finished.
        new Handler().post(() -> showEntranceInputWithDelay());
    }

    @Override
    public void onDialogDismissed() {
    }

    @Override
    public void resetEntrance() {
        // Dialog callback: drops any entrance on the previous node, then finishes subject to
        // canSendFinishEvent.
        AddressInfo lastOrderAddress = OrderManager.getInstance().getPreviousOrderNode();
        if (lastOrderAddress != null) {
            lastOrderAddress.setEntrance(null);
        }
        if (listener != null && canSendFinishEvent) {
            listener.onFinish();
        }
    }

    public boolean handleBackPress() {
        // Returns true, consuming back, when a required entrance is empty and the view is shown,
        // whether or not the dialog appears. Otherwise the values are saved, and the result is
        // whether the view is still attached.
        if (OrderManager.getInstance().isEntranceRequired() && TextUtils.isEmpty(entranceView.getContent()) && isShown()) {
            if (listener != null && listener.shouldShowEmptyEntranceError()) {
                showEmptyEntranceDialog();
                hideKeyboard(entranceView);
            }
            return true;
        } else {
            onDonePressed();
        }
        return isAttachedToWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are attached here and removed in onDetachedFromWindow, so they act only while
        // the view is in a window.
        addWatcher();
        attachEditorActionListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeWatcher();
        removeEditorActionListener();
        super.onDetachedFromWindow();
    }

    /**
     * Фокусирует поле ввода подъезда.
     */
    public void requestEntranceFocus() {
        // Posted to the entrance view, so focus is requested after the work already queued there.
        entranceView.post(() -> focusEntrance());
    }

    /**
     * Отправлять ли эвент при onFinish
     *
     * @param canSendFinishViewEvent - флаг отправки события
     */
    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        canSendFinishEvent = canSendFinishViewEvent;
    }

    private EntranceCommentListener listener;

    public void setListener(EntranceCommentListener listener) {
        this.listener = listener;
    }

    public boolean canLeaveEntrance() {
        // Leaving is allowed when the entrance is optional or filled. It is also allowed when
        // there is no listener or the listener declines the empty-entrance error.
        if (!OrderManager.getInstance().isEntranceRequired() || !TextUtils.isEmpty(entranceView.getContent())) {
            return true;
        }

        return listener == null || !listener.shouldShowEmptyEntranceError();
    }

    /**
     * Слушатель событий.
     */
    public interface EntranceCommentListener {

        /**
         * Событие происходит при завершении ввода
         */
        void onFinish();

        /**
         * Событие происходит при начале ввода подъезда.
         */
        void onEntranceInputStarted();

        /**
         * Asked before the empty-entrance dialog is shown; false lets an empty required entrance
         * pass in canLeaveEntrance.
         */
        boolean shouldShowEmptyEntranceError();
    }
}

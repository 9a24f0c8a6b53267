/*
 * Shows one editable address row with a title field, an optional subtitle and, for some address
 * types, an entrance field, and reports what happens in them through four relays. Callers store an
 * address with setAddress or setPlace, which clears the other one, together with the row type. The
 * refresh override then copies that state into the widgets, picks the icon and decides whether the
 * entrance is shown. Code-written text goes through setTextSilently, which tags the field so both
 * TextWatchers can tell it from typing. Typed title text updates the search query, and typed
 * entrance text reaches entranceChangeRelay. The entrance width is set by moving one
 * ConstraintLayout guideline, and the move is animated when focus enters or leaves the entrance
 * field.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.transition.AutoTransition;
import androidx.transition.Scene;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import analytics.Analytics;

import orders.OrderManager;

import valuerelay.ValueRelay;

import screen.ScreenUtils;

import eventrelay.EventRelay;

import search.AddressSearchManager;

import search.AddressSourceType;

import address.AddressInfo;

import address.Address;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import crewtypes.CrewTypeManager;

import addresses.AddressDisplayType;

public class EditAddressView extends BaseView implements Transition.TransitionListener {

    /**
     * Fed by the title watcher. For a DOUBLE_GIS address, typed text has its bracketed provider
     * tag split out first. Code-set text is relayed only for an editable, selectable selected
     * address.
     */
    private final ValueRelay<String> addressTitleRelay = ValueRelay.create();
    /**
     * Emits on Done in the title field. The Address is the selected place wrapped, else the
     * selected address, else one built from the typed text.
     */
    private final EventRelay<Address> addressSubmitRelay = EventRelay.create();
    /**
     * Emits only for entrance edits not tagged TAG_NON_USER_EDITING. Untagged setText calls in
     * this class count too.
     */
    private final EventRelay<String> entranceChangeRelay = EventRelay.create();
    /**
     * Emits the entrance text on Done while editorActionsEnabled is true.
     */
    private final EventRelay<String> entranceSubmitRelay = EventRelay.create();

    @NonNull
    private ConstraintLayout rootLayout;

    @NonNull
    private ImageView addressIcon;

    @NonNull
    private NonSelectionCustomEditText titleEditText;

    @NonNull
    private TextView subtitleView;

    @NonNull
    private View titleDivider;

    @NonNull
    private NonSelectionCustomEditText entranceEditText;

    @NonNull
    private TextView entranceLabel;

    @NonNull
    private Group entranceGroup;

    @NonNull
    private View entranceDivider;

    @NonNull
    private ImageView clearTitleButton;

    @NonNull
    private ImageView clearEntranceButton;

    /**
     * Looked up on this view rather than on the inflated child. It is toggled by
     * setProgressVisible and setProgressBarAndFlagIconVisibility.
     */
    @NonNull
    private View updatingProgressBar;

    /**
     * Kept in fields so resetTextFields can detach and reattach both watchers.
     */
    @Nullable
    private TextWatcher titleWatcher;

    @Nullable
    private TextWatcher entranceWatcher;

    /**
     * Used only by refresh: when entranceExpanded is false, a true value schedules title focus and
     * shows the title divider.
     */
    private boolean entranceFocusNeeded;

    /**
     * When true, refresh widens the entrance, schedules entrance focus and swaps the dividers, and
     * updateEntranceVisibility skips its own guideline move.
     */
    private boolean entranceExpanded;

    /**
     * Gates the expandParent call in both focus requests.
     */
    private boolean viewExpanded;

    /**
     * Set by every title change, typed or programmatic, and cleared at the end of refresh. It
     * therefore reports only changes made after the latest refresh.
     */
    private boolean titleChanged;

    /**
     * setPlace and setAddress each null the other field. refresh checks selectedAddress first.
     */
    @Nullable
    private AddressInfo selectedPlace;

    @Nullable
    private Address selectedAddress = null;

    /**
     * Picks the icon and the entrance handling in refresh. When it is null, that switch is
     * skipped.
     */
    @Nullable
    private AddressDisplayType addressType;

    /**
     * Cleared around the programmatic onEditorAction calls so those Done actions do not reach the
     * submit relays.
     */
    private boolean editorActionsEnabled = true;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Returning false leaves the touch unconsumed, so views below still get it.
     */
    private void bindAddressTouch(View view) {
        view.findViewById(R.id.address_clickable).setOnTouchListener(
                (v, event) -> onAddressTouch(v, event));
    }

    /**
     * Bound only from initViews, and only when an order already exists at construction.
     */
    private void bindEntranceTouch(View view) {
        view.findViewById(R.id.entrance_clickable).setOnTouchListener(
                (v, event) -> onEntranceTouch(v, event));
    }

    /**
     * True when the view is shown and its global visible rectangle overlaps the full screen
     * rectangle. intersect returns false when there is no overlap.
     */
    private boolean isVisibleOnScreen() {
        if (!isShown())
            return false;
        Rect actualPosition = new Rect();
        getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    /**
     * Treats a missing input method service as a closed keyboard.
     */
    private boolean isKeyboardOpen() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        return inputMethodManager != null && inputMethodManager.isAcceptingText();
    }

    /**
     * setTextSilently sets the tag only while setText runs, so a watcher sees it only during a
     * programmatic change.
     */
    private static boolean hasTag(EditText editText, String tag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tag);
    }

    /**
     * Always returns false, so the editor action is never reported as consumed.
     */
    private boolean onTitleEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (editorActionsEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            Address data;
            if (selectedPlace != null) {
                data = new Address(selectedPlace);
            } else if (selectedAddress != null) {
                data = selectedAddress;
            } else {
                data = new Address(view.getText().toString());
            }
            addressSubmitRelay.accept(data);
        }

        return false;
    }

    /**
     * Checks the flag before the action id. Any action other than Done is ignored.
     */
    private boolean onEntranceEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (!editorActionsEnabled)
            return false;

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitRelay.accept(view.getText().toString());
        }

        return false;
    }

    /**
     * On loss of focus, a null Editable counts as empty. The log then records whether the entrance
     * was left filled or removed.
     */
    private void onEntranceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            expandEntrance();
            Analytics.getInstance().logEvent("on_entrance_edit", new Bundle());
        } else {
            collapseEntrance();
            String entranceName = entranceEditText.getText() != null
                    ? entranceEditText.getText().toString() : "";
            if (!entranceName.isEmpty()) {
                Analytics.getInstance().logEvent("on_entrance_fill", new Bundle());
            } else {
                Analytics.getInstance().logEvent("on_entrance_remove", new Bundle());
            }
        }
    }

    /**
     * onEditorAction calls the listener synchronously, so restoring the flag right afterwards is
     * enough to keep onTitleEditorAction from emitting.
     */
    private void submitTitleEditor() {
        editorActionsEnabled = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionsEnabled = true;
    }

    private void submitEntranceEditor() {
        editorActionsEnabled = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editorActionsEnabled = true;
    }

    /**
     * Shows the keyboard only when the context is a BaseActivity; otherwise nothing happens.
     */
    private void showTitleKeyboard() {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).showKeyboard(titleEditText);
        }
    }

    /**
     * Posts the keyboard request so it runs after the current touch. Returning false lets the
     * EditText handle the touch itself.
     */
    private boolean onTitleTouch(View v, MotionEvent event) {
        titleEditText.post(() -> showTitleKeyboard());

        return false;
    }

    /**
     * Acts only on ACTION_UP. It schedules focus if the title lacks it, and replays the UP event
     * into the field only when isTouchAllowed permits.
     */
    private boolean onAddressTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (titleEditText != null) {
            if (!titleEditText.hasFocus()) {
                requestTitleFocusLater();
            }

            if (titleEditText.isTouchAllowed()) {
                titleEditText.dispatchTouchEvent(event);
            }
        }
        return false;
    }

    /**
     * Mirrors onAddressTouch for the entrance field.
     */
    private boolean onEntranceTouch(View v, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }

        if (entranceEditText != null) {
            if (!entranceEditText.hasFocus()) {
                requestEntranceFocusLater();
            }

            if (entranceEditText.isTouchAllowed()) {
                entranceEditText.dispatchTouchEvent(event);
            }
        }

        return false;
    }

    /**
     * Expands the parent only when the view is marked expanded, is on screen and the keyboard is
     * closed. Focus is requested in every case.
     */
    private void requestTitleFocusNow() {
        if (viewExpanded && isVisibleOnScreen() && !isKeyboardOpen()) {
            expandParent();
        }
        titleEditText.requestFocus();
    }

    private void requestEntranceFocusNow() {
        if (viewExpanded && isVisibleOnScreen() && !isKeyboardOpen()) {
            expandParent();
        }
        entranceEditText.requestFocus();
    }

    /**
     * The untagged setText counts as a user edit, so entranceChangeRelay emits an empty string.
     */
    private void clearEntrance(View v) {
        entranceEditText.setText(null);
    }

    /**
     * The untagged clear runs the user branch of the title watcher. addressTitleRelay gets an
     * empty string, any subtitle is cleared, and the search query becomes empty.
     */
    private void clearTitle(View v) {
        titleEditText.setText(null);
        Analytics.getInstance().logEvent("on_address_remove_by_x", new Bundle());
    }

    /**
     * Sets the guideline to 0.67 without animation. collapseEntrance animates to the same value,
     * expandEntrance animates to 0.33, and hideEntrance jumps to 1.00.
     */
    private void expandEntranceLayout() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(
                R.id.edit_address_guideline, 0.67F);
        constraintSet.applyTo(rootLayout);
    }

    /**
     * The transition is started before applyTo, so the constraint change is animated, limited to
     * this view over the platform short animation time.
     */
    private void collapseEntrance() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(
                R.id.edit_address_guideline, 0.67F);

        Transition layoutTransition = new AutoTransition();
        layoutTransition.setDuration(getResources()
                .getInteger(android.R.integer.config_shortAnimTime));
        layoutTransition.addTarget(this);
        TransitionManager.go(new Scene(rootLayout), layoutTransition);
        constraintSet.applyTo(rootLayout);
        entranceDivider.setVisibility(View.INVISIBLE);
        titleDivider.setVisibility(View.VISIBLE);
        setEntranceHint();
    }

    /**
     * Posts the request so it runs after pending layout and input work on the field.
     */
    private void requestEntranceFocusLater() {
        if (entranceEditText == null) {
            return;
        }

        entranceEditText.post(() -> requestEntranceFocusNow());
    }

    /**
     * The label becomes the entrance string, then ", ", then the text from getCommentString.
     */
    private void setEntranceHintWithComment() {
        String hint =
                getContext().getString(R.string.address_editable_entrance) + ", "
                        + getCommentString();
        entranceLabel.setText(hint);
    }

    private void bindClearEntrance() {
        clearEntranceButton.setOnClickListener(
                v -> clearEntrance(v));
    }

    private void bindClearTitle() {
        clearTitleButton.setOnClickListener(
                v -> clearTitle(v));
    }

    private void setEntranceHint() {
        String hint = getContext().getString(R.string.address_editable_entrance);
        entranceLabel.setText(hint);
    }

    /**
     * Watchers run synchronously inside setText, so they see the tag. Clearing it afterwards makes
     * later edits count as typing. Any tag the field had before is left as null.
     */
    private static void setTextSilently(EditText editText, String text, String tag) {
        editText.setTag(tag);
        editText.setText(text);
        editText.setTag(null);
    }

    /**
     * Returns the apartment label when the selected crew type is an apartment. A null type or any
     * other type gives the default entrance comment.
     */
    @NonNull
    private String getCommentString() {
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (selectedType != null && selectedType.isApartment()) {
            return getContext().getString(R.string.apartment_label);
        }

        return getContext().getString(R.string.address_editable_entrance_comment);
    }

    /**
     * With an order, the entrance group is shown, and the guideline moves to 0.67 unless the
     * entrance is marked expanded. Without one, the group and its clear button are gone and the
     * guideline moves to 1.00.
     */
    private void updateEntranceVisibility() {
        if (OrderManager.getInstance().isOrderCreated()) {
            entranceGroup.setVisibility(View.VISIBLE);
            if (!entranceExpanded) {
                expandEntranceLayout();
            }
        } else {
            entranceGroup.setVisibility(View.GONE);
            clearEntranceButton.setVisibility(View.GONE);
            hideEntrance();
        }
    }

    /**
     * Both writes are tagged, so the search query is not touched. For an editable, selectable
     * non-DOUBLE_GIS address, addressTitleRelay still receives an empty string and then the text
     * again.
     */
    private void refreshTitleText() {
        if (titleEditText.getText() != null) {
            String titleSource = titleEditText.getText().toString();
            setTextSilently(titleEditText, "", "TAG_NON_USER_EDITING");
            setTextSilently(titleEditText, titleSource, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * A title narrower than the entrance gets the label with the comment, and a wider one gets the
     * plain label. Equal widths leave the label as it is.
     */
    private void syncEntranceHint() {
        if (titleEditText.getWidth() < entranceEditText.getWidth()) {
            setEntranceHintWithComment();
        } else if (titleEditText.getWidth() > entranceEditText.getWidth()) {
            setEntranceHint();
        }
    }

    /**
     * Both writes are tagged, so entranceChangeRelay stays silent and only the clear button
     * visibility is recomputed.
     */
    private void refreshEntranceText() {
        if (entranceEditText.getText() != null) {
            String entranceSource = entranceEditText.getText().toString();
            setTextSilently(entranceEditText, "", "TAG_NON_USER_EDITING");
            setTextSilently(entranceEditText, entranceSource, "TAG_NON_USER_EDITING");
        }
    }

    /**
     * The title top is always pinned to the root top. With topToBottom, the title's own bottom
     * goes to the root bottom with small_margin. Otherwise the title bottom chains to the subtitle
     * top, and the subtitle bottom takes that margin.
     */
    private void updateTitleConstraints(boolean topToBottom) {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.address_title_edit_text,
                ConstraintSet.TOP, R.id.address_view_root, ConstraintSet.TOP, 0);

        int bottomTarget = R.id.address_title_edit_text;
        if (!topToBottom) {
            bottomTarget = R.id.address_subtitle;
            constraintSet.connect(R.id.address_title_edit_text,
                    ConstraintSet.BOTTOM, R.id.address_subtitle, ConstraintSet.TOP, 0);
        }
        constraintSet.connect(bottomTarget,
                ConstraintSet.BOTTOM, R.id.address_view_root, ConstraintSet.BOTTOM,
                (int) getResources().getDimension(R.dimen.small_margin));
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Tagged, so the text is not treated as typing and does not change the search query.
     */
    private void setAddressTitle(String address) {
        setTextSilently(titleEditText, address, "TAG_NON_USER_EDITING");
    }

    private void initTitleWatcher() {
        titleEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);

        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs for programmatic changes too, so every title change drops the current
                // search results.
                AddressSearchManager.getInstance().clearResults();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                boolean userEdited = !hasTag(titleEditText,
                        "TAG_NON_USER_EDITING");
                final String address = editable.toString();
                // Set for typed and programmatic changes alike.
                titleChanged = true;
                clearTitleButton.setVisibility(
                        !TextUtils.isEmpty(address) ? View.VISIBLE : View.INVISIBLE);

                if (userEdited) {
                    // The text is split on "(" plus the provider tag and the parts are joined with
                    // spaces. With tag T, "Main St (T" splits into "Main St " and is relayed as
                    // "Main St ".
                    if (selectedAddress != null && selectedAddress.getProviderType().equals(AddressSourceType.ProviderType.DOUBLE_GIS) && address.contains("(" + selectedAddress.getProviderTag())) {
                        final String cleanedAddress = TextUtils.join(" ", address.split("\\(" + selectedAddress.getProviderTag()));
                        addressTitleRelay.accept(cleanedAddress);
                    } else {
                        addressTitleRelay.accept(address);
                    }

                    if (TextUtils.isEmpty(address)) {
                        // Если стерли текст, сбрасываем подпись
                        if (!TextUtils.isEmpty(subtitleView.getText().toString())) {
                            subtitleView.setText(null);
                            subtitleView.setVisibility(View.INVISIBLE);
                            updateTitleConstraints(true);
                        }
                    }

                    // Any typed text, an empty string included, becomes the search query.
                    AddressSearchManager.getInstance().setSearchQuery(address);
                } else {
                    // For DOUBLE_GIS, code-set text is replaced by the address title. Other
                    // providers relay the field text, and an address that is not both editable and
                    // selectable relays nothing.
                    final boolean addressSelectedAndEditable = selectedAddress != null
                            && selectedAddress.isEditable()
                            && selectedAddress.isSelectable();
                    if (addressSelectedAndEditable) {
                        if (selectedAddress.getProviderType().equals(AddressSourceType.ProviderType.DOUBLE_GIS)) {
                            addressTitleRelay.accept(selectedAddress.getTitle());
                        } else {
                            addressTitleRelay.accept(address);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) { }
        };

        titleEditText.addTextChangedListener(titleWatcher);

        titleEditText.setOnEditorActionListener(
                (v, actionId, event) -> onTitleEditorAction(v, actionId, event));
    }

    private void initEntranceWatcher() {
        entranceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                String entrance = editable.toString();

                boolean userEdited = !hasTag(entranceEditText,
                        "TAG_NON_USER_EDITING");

                if (userEdited) {
                    entranceChangeRelay.accept(entrance);
                }

                // Follows emptiness for both kinds of change. A code-set empty string also hides
                // the button.
                clearEntranceButton.setVisibility(
                        !TextUtils.isEmpty(entrance) ? View.VISIBLE : View.INVISIBLE);
            }
        };

        entranceEditText.addTextChangedListener(entranceWatcher);

        entranceEditText.setOnEditorActionListener(
                (v, actionId, event) -> onEntranceEditorAction(v, actionId, event));

        // Focus changes drive the animated widen and narrow of the entrance.
        entranceEditText.setOnFocusChangeListener(
                (v, hasFocus) -> onEntranceFocusChanged(v, hasFocus));
    }

    /**
     * Moves the guideline to 1.00 without animation. It is used whenever the entrance is not
     * shown.
     */
    private void hideEntrance() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(
                R.id.edit_address_guideline, 1.00F);

        constraintSet.applyTo(rootLayout);
    }

    /**
     * Animated like collapseEntrance but to 0.33, then shows the entrance divider and the label
     * with the comment.
     */
    private void expandEntrance() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.setGuidelinePercent(
                R.id.edit_address_guideline, 0.33F);

        Transition layoutTransition = new AutoTransition();
        layoutTransition.setDuration(getResources()
                .getInteger(android.R.integer.config_shortAnimTime));
        layoutTransition.addTarget(this);
        TransitionManager.go(new Scene(rootLayout), layoutTransition);
        constraintSet.applyTo(rootLayout);
        entranceDivider.setVisibility(View.VISIBLE);
        titleDivider.setVisibility(View.INVISIBLE);
        setEntranceHintWithComment();
    }

    /**
     * Sets this view's height to the laid-out bottom minus top; for example, t=100 and b=260 give
     * 160 pixels.
     */
    private void applyLayoutHeight(int top, int bottom) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = bottom - top;
        setLayoutParams(layoutParams);
        requestLayout();
    }

    /**
     * Inflates without attaching, adds the child explicitly, and looks up fields through it. Each
     * custom EditText gets its type before init. Watchers are added after the lookups because they
     * use the clear buttons and the subtitle.
     */
    private void initViews() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_editable_address_view, this, false);
        addView(view);
        rootLayout = view.findViewById(R.id.address_view_root);
        addressIcon = view.findViewById(R.id.address_icon);
        titleEditText = view.findViewById(R.id.address_title_edit_text);
        titleEditText.setType(NonSelectionCustomEditText.Type.ADDRESS);
        titleEditText.init();
        subtitleView = view.findViewById(R.id.address_subtitle);
        titleDivider = view.findViewById(R.id.address_bottom_divider);
        entranceEditText = view.findViewById(R.id.entrance_edit_text);
        entranceEditText.setType(NonSelectionCustomEditText.Type.ENTRANCE);
        entranceEditText.init();
        entranceGroup = view.findViewById(R.id.entrance_group);
        entranceLabel = view.findViewById(R.id.entrance_label);
        entranceDivider = view.findViewById(R.id.entrance_bottom_divider);
        clearTitleButton = view.findViewById(R.id.clear_title_image_view);
        clearEntranceButton = view.findViewById(R.id.clear_entrance_image_view);
        updatingProgressBar = findViewById(R.id.address_updating_progress_bar);

        bindAddressTouch(view);
        if (OrderManager.getInstance().isOrderCreated()) {
            bindEntranceTouch(view);
        }
        initTitleWatcher();
        initEntranceWatcher();
        bindClearTitle();
        bindClearEntrance();

        // Every touch on the title posts a keyboard request.
        titleEditText.setOnTouchListener((v, event) -> onTitleTouch(v, event));
    }

    public boolean isTitleChanged() {
        return titleChanged;
    }

    public boolean isEntranceFocused() {
        return entranceEditText.hasFocus();
    }

    /**
     * Runs after widths settle: re-sets both texts, then picks the entrance label from the new
     * widths.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        refreshTitleText();
        refreshEntranceText();
        syncEntranceHint();
    }

    @Override
    public void onTransitionCancel(Transition transition) { }

    @Override
    public void onTransitionStart(Transition transition) { }

    /**
     * Fills from selectedAddress if set. Otherwise it blanks the row when no place is set, or
     * fills from selectedPlace. It then sets the icon and entrance handling, then focus, and last
     * resets titleChanged and moves the cursor to the end.
     */
    @Override
    protected void refresh() {
        if (selectedAddress != null) {
            String title;
            // Coordinate-only addresses show a fixed string. A title with no house number and no
            // ", " gets ", " appended, so "Lenin St" becomes "Lenin St, ".
            if (selectedAddress.isOnlyCoordinates()) {
                title = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                title = selectedAddress.getTitle();
                if (TextUtils.isEmpty(selectedAddress.getHouseNumber())
                        && !selectedAddress.getTitle().contains(", ")) {
                    title = title + ", ";
                }
            }

            setAddressTitle(title);
            if (!TextUtils.isEmpty(selectedAddress.getSubtitle())) {
                subtitleView.setText(selectedAddress.getSubtitle());
                subtitleView.setVisibility(View.VISIBLE);
                updateTitleConstraints(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(View.INVISIBLE);
                updateTitleConstraints(true);
            }

            // Filled only when the entrance is non-empty and an order exists. The untagged setText
            // makes entranceChangeRelay emit it.
            if (!TextUtils.isEmpty(selectedAddress.getEntrance())
                    && OrderManager.getInstance().isOrderCreated()) {
                entranceEditText.setText(selectedAddress.getEntrance());
                entranceEditText.setSelection(
                        entranceEditText.getText() != null
                                ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isOrderCreated()) {
                clearEntranceButton.setVisibility(
                        !TextUtils.isEmpty(selectedAddress.getEntrance()) ? View.VISIBLE : View.INVISIBLE);
            }

            clearTitleButton.setVisibility(
                    !TextUtils.isEmpty(selectedAddress.getTitle()) ? View.VISIBLE : View.INVISIBLE);
        } else if (selectedPlace == null) {
            // Blanks the fields only without a current search address. The title is then set to
            // null in both cases.
            if (AddressSearchManager.getInstance().getCurrentAddress() == null) {
                setAddressTitle("");
                setSubtitle("");
                entranceEditText.setText("");
            }
            setAddressTitle(null);
            subtitleView.setText(null);
        } else {
            String title;
            if (AddressSearchManager.getInstance().getCurrentAddress() == null) {
                title = selectedPlace.isOnlyCoordinates() ?
                        getResources().getString(R.string.address_view_only_coordinates)
                        : selectedPlace.getTitle();
            } else {
                // If the title already has focus, focus is requested again after 500 ms on the
                // main looper, going through requestTitleFocusLater's post.
                if (titleEditText.hasFocus()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(() -> requestTitleFocusLater(), 500);
                }

                title = selectedPlace.isOnlyCoordinates() ?
                        getResources().getString(R.string.address_view_only_coordinates)
                        : selectedPlace.getTitle();
            }

            setAddressTitle(title);
            setSubtitle(selectedPlace.getSubtitle());
            if (!TextUtils.isEmpty(selectedPlace.getEntrance())
                    && OrderManager.getInstance().isOrderCreated()) {
                entranceEditText.setText(selectedPlace.getEntrance());
                entranceEditText.setSelection(
                        entranceEditText.getText() != null
                                ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isOrderCreated()) {
                clearEntranceButton.setVisibility(
                        !TextUtils.isEmpty(selectedPlace.getEntrance()) ? View.VISIBLE : View.INVISIBLE);
            }

            clearTitleButton.setVisibility(
                    !TextUtils.isEmpty(selectedPlace.getTitle()) ? View.VISIBLE : View.INVISIBLE);
        }

        // Resets the label to plain text before the switch. syncEntranceHint or the focus handlers
        // may change it later.
        entranceLabel.setText(R.string.address_editable_entrance);
        if (addressType != null) {
            switch (addressType) {
                // DEPARTURE and FAVORITE defer to the order check in updateEntranceVisibility.
                // ARRIVAL and STOP always hide the entrance. FAVORITE clears the icon.
                case DEPARTURE:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));
                    updateEntranceVisibility();
                    break;
                case ARRIVAL:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    entranceGroup.setVisibility(View.GONE);
                    clearEntranceButton.setVisibility(View.GONE);
                    hideEntrance();
                    break;
                case STOP:
                    addressIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceGroup.setVisibility(View.GONE);
                    clearEntranceButton.setVisibility(View.GONE);
                    hideEntrance();
                    break;
                case FAVORITE:
                    updateEntranceVisibility();
                    addressIcon.setImageDrawable(null);
            }
        }

        // entranceExpanded takes priority over entranceFocusNeeded. With neither set, focus and
        // dividers are left as they are.
        if (entranceExpanded) {
            expandEntranceLayout();
            requestEntranceFocusLater();
            entranceDivider.setVisibility(View.VISIBLE);
            titleDivider.setVisibility(View.INVISIBLE);
        } else {
            if (entranceFocusNeeded) {
                requestTitleFocusLater();
                entranceDivider.setVisibility(View.INVISIBLE);
                titleDivider.setVisibility(View.VISIBLE);
            }
        }

        // Cleared after the programmatic title writes above, which set it through the watcher.
        titleChanged = false;

        if (titleEditText.getText() != null) {
            titleEditText.setSelection(titleEditText.getText().length());
        }
    }

    /**
     * Posts to the title's queue so focus and the optional parent expansion run after pending
     * layout.
     */
    public void requestTitleFocusLater() {
        if (titleEditText == null) {
            return;
        }
        titleEditText.post(() -> requestTitleFocusNow());
    }

    /**
     * Only stores state; nothing changes on screen until refresh runs.
     */
    public void setPlace(@Nullable AddressInfo selectedPlace, @NonNull AddressDisplayType type) {
        this.selectedPlace = selectedPlace;
        addressType = type;
        selectedAddress = null;
    }

    /**
     * Sets progress and icon visibility independently. A hidden progress bar is GONE, and a hidden
     * icon keeps its space.
     */
    public void setProgressVisible(boolean progressVisible, boolean isFlagVisible) {
        updatingProgressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(isFlagVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Mirror of setPlace: stores the address and clears the place.
     */
    public void setAddress(@Nullable Address address, @NonNull AddressDisplayType type) {
        selectedAddress = address;
        addressType = type;
        selectedPlace = null;
    }

    public void setEntranceFocusNeeded(boolean entranceFocusNeeded) {
        this.entranceFocusNeeded = entranceFocusNeeded;
    }

    public ValueRelay<String> getAddressTitleObservable() {
        return addressTitleRelay;
    }

    @NonNull
    public String getAddressTitle() {
        return titleEditText.getText() == null ? "" : titleEditText.getText().toString();
    }

    public EventRelay<Address> getAddressSubmitObservable() {
        return addressSubmitRelay;
    }

    @Nullable
    public CharSequence getEditAddressText() {
        return titleEditText.getText();
    }

    public EventRelay<String> getEntranceChangeObservable() {
        return entranceChangeRelay;
    }

    public EventRelay<String> getEntranceSubmitObservable() {
        return entranceSubmitRelay;
    }

    @Override
    public void onTransitionPause(Transition arg0) { }

    public void setEntranceExpanded(boolean entranceExpanded) {
        this.entranceExpanded = entranceExpanded;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the search query both on attach and before detach.
        AddressSearchManager.getInstance().setSearchQuery(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        AddressSearchManager.getInstance().setSearchQuery(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs after every layout pass, so the height follows the laid-out bounds.
        applyLayoutHeight(t, b);
    }

    @Override
    public void onTransitionResume(Transition arg0) { }

    /**
     * Detaching both watchers means blanking emits no relay, search or clear-button update. Fields
     * are blanked only without a current search address, and the watchers are reattached either
     * way.
     */
    public void resetTextFields() {
        entranceEditText.removeTextChangedListener(entranceWatcher);
        titleEditText.removeTextChangedListener(titleWatcher);
        if (AddressSearchManager.getInstance().getCurrentAddress() == null) {
            titleEditText.setText("");
            entranceEditText.setText("");
        }
        titleEditText.addTextChangedListener(titleWatcher);
        entranceEditText.addTextChangedListener(entranceWatcher);
    }

    /**
     * The title write is tagged, but the entrance write is not, so entranceChangeRelay emits an
     * empty string. setSubtitle does nothing unless isViewReady.
     */
    public void clearAddress() {
        setAddressTitle("");
        setSubtitle("");
        entranceEditText.setText("");
    }

    /**
     * Unlike setProgressVisible, this always hides the icon.
     */
    public void setProgressBarAndFlagIconVisibility(boolean progressVisible) {
        updatingProgressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * When isViewReady() is false, nothing changes, including the text.
     */
    public void setSubtitle(String text) {
        if (isViewReady()) {
            if (!TextUtils.isEmpty(text)) {
                subtitleView.setVisibility(View.VISIBLE);
                updateTitleConstraints(false);
            } else {
                subtitleView.setVisibility(View.INVISIBLE);
                updateTitleConstraints(true);
            }

            subtitleView.setText(text);
        }
    }

    public void setViewExpanded(boolean expanded) {
        viewExpanded = expanded;
    }

    /**
     * Each Done is posted to its own field's queue and run with editorActionsEnabled false, so
     * neither submit relay emits.
     */
    public void submitBothEditors() {
        titleEditText.post(() -> submitTitleEditor());
        entranceEditText.post(() -> submitEntranceEditor());

    }
}

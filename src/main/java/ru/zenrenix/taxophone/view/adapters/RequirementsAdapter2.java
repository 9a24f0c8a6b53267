/*
 * Shows a list of order requirements as RecyclerView rows: a boolean check, a number field with
 * plus and minus steps, a picker row for lists, enums and dates, and a text field, plus up to two
 * link rows for the order comment and another phone. The caller sets mode, order type, disposables
 * and listener, then the list. getItemViewType maps each item to its value type ordinal or to its
 * negative id, onCreateViewHolder builds the matching row view, and RequirementViewHolder.bind
 * writes the values, colors and listeners. Edits go straight into the shared Requirement objects
 * and the list, then pass through a debounced subject to the listener on the main thread. Only
 * PARAMS mode makes requirement rows editable; STATUS and HISTORY show them read-only.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.auth_provider.internal.PhoneMaskChars;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter.RequirementsMode;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter.StepDirection;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.DecimalInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumberInputFilter;
import ru.zenrenix.taxophone.view.view.base.NumberTextWatcher;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

import requirements.BoolRequirementView;
import requirements.ListRequirementView;
import requirements.NumberRequirementView;
import requirements.StringRequirementView;

import formatting.DateFormatter;
import orders.OrderManager;
import helpers.DecimalTextFormatter;
import helpers.NumberFormats;
import helpers.NumberUtils;
import screen.ScreenUtils;
import helpers.SpannableUtils;
import auth.AuthManager;
import locale.LocaleManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;

/**
 * Each list entry is one row, and the Requirement objects edited by the rows are the same ones the
 * listener receives, so the rows and the listener share their state.
 */
public class RequirementsAdapter2 extends BaseRecyclerAdapter<RequirementsAdapter2.RequirementViewHolder> {
    public interface OnRequirementActionListener {
        void onRequirementChanged(Requirement requirement);
    }

    /**
     * Set to the application instance by the constructor and used to build row views and read
     * resources. applyLocale and refocusEditText each act only when it is an Application or an
     * AppCompatActivity.
     */
    Context context;

    /**
     * After setRequirements this is the caller's own list object, not a copy. addSpecialItems
     * inserts the link rows into it, and the row watchers write requirements back into it by their
     * bound position.
     */
    private List<Requirement> requirements;
    /**
     * Read only when setRequirements runs addSpecialItems, so it must be set before the list for
     * it to change which link rows appear. Link rows are added only for UNCREATED_ORDER.
     */
    private MenuSelectRequirementsListView.RequirementsOrder orderType = MenuSelectRequirementsListView.RequirementsOrder.UNCREATED_ORDER;
    /**
     * May stay null. notifyChanged then drops every edit instead of pushing it to the subject.
     */
    private OnRequirementActionListener listener;
    /**
     * Captured in onAttachedToRecyclerView. While it is null, onScrollTouch posts no scroll.
     */
    private RecyclerView recyclerView;

    /**
     * Every bind method checks this to choose between editable rows (PARAMS) and read-only
     * display. It is read at bind time, so it must be set before rows are bound to take effect.
     */
    private RequirementsMode mode;
    private final DecimalFormat integerFormat = NumberFormats.createIntegerFormat();
    /**
     * Shared by every holder. showValue sets its minimum fraction digits to 0 each time it formats
     * a decimal, and that setting stays in place for later use in bindEnum.
     */
    private final DecimalFormat decimalFormat = NumberFormats.createDecimalFormat();
    /**
     * notifyChanged pushes every row edit into this subject. subscribeToChanges debounces it
     * before the listener sees it. Anything emitted before setDisposables has subscribed is not
     * replayed.
     */
    private final PublishSubject<Requirement> valueChanges = PublishSubject.create();
    /**
     * Owned by the caller; this adapter only adds its subscription to it, so disposing it ends
     * delivery to the listener.
     */
    private CompositeDisposable disposables;


    /**
     * The application context is used so that rows can be built before any activity is known. With
     * it, only the Application branch of applyLocale can run.
     */
    public RequirementsAdapter2() {
        context = TaxophoneApplication.instance();
    }

    /**
     * Sets the JVM default locale and pushes the LocaleManager locale into the base context's
     * resources, so that string lookups made afterwards, such as the link row titles, use that
     * language. Any other context type is left untouched.
     */
    private void applyLocale() {
        // Apply the current locale to the context's resources
        if (context instanceof Application) {
            Application application = (Application) this.context;
            Locale locale = LocaleManager.getInstance().getLocale();
            Configuration config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;

            DisplayMetrics displayMetrics = application.getBaseContext().getResources().getDisplayMetrics();
            application.getBaseContext().getResources().updateConfiguration(config, displayMetrics);
        } else if (this.context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) this.context;
            Locale locale = LocaleManager.getInstance().getLocale();
            Configuration config = new Configuration();
            Locale.setDefault(locale);
            config.locale = locale;

            DisplayMetrics displayMetrics = activity.getBaseContext().getResources().getDisplayMetrics();
            activity.getBaseContext().getResources().updateConfiguration(config, displayMetrics);
        }
    }


    /**
     * -100 and -200 are the view types of the comment and other-phone link rows. getItemViewType
     * returns the requirement id for them, and addSpecialItems creates them with these ids.
     */
    private boolean isSpecialId(final int viewType) {
        return viewType == -100 || viewType == -200;
    }


    /**
     * Negative positions and null views are ignored, so no listener is set on them.
     */
    private void setScrollOnTouch(final View view, final int position) {
        if (view != null && position >= 0) {
            // The position is captured at bind time. Because holders are not recycled, a row keeps
            // the position it was first bound with.
            view.setOnTouchListener((v, event) -> onScrollTouch(position, v, event));
        }
    }


    /**
     * An offset of 0 puts the row's top edge at the top of the list.
     */
    private static void scrollToPosition(final  LinearLayoutManager layoutManager, final int position) {
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * Every touch event, including down, move and up, posts its own scroll 500 ms later, so the
     * row is brought to the top after the keyboard has had time to open. The Handler uses the
     * calling thread's looper, which is the main thread for touch events. Returning false leaves
     * the event unconsumed, so the field still gets focus and the cursor.
     */
    private boolean onScrollTouch(int position, View view, MotionEvent motionEvent) {
        if (recyclerView != null) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                final Handler handler = new Handler();
                handler.postDelayed(() -> scrollToPosition(layoutManager, position), 500);
            }
        }

        return false;
    }

    private void alignTextRight(final EditText editText) {
        if (editText != null) {
            editText.setGravity(Gravity.END);
        }
    }

    /**
     * Returns null for null or empty input, and a masked phone string otherwise.
     */
    private String formatText(final String textValue) {
        String newText = null;

        if (!TextUtils.isEmpty(textValue)) {
            final MaskImpl htmlBuilder;
            final String lineBreaks = AuthManager.getInstance().getPhoneMask();

            // When a phone mask is set, its server placeholder chars are replaced by mask
            // placeholders before the formatter is built from it; otherwise the formatter is built
            // from the predefined phone number slots.
            if (lineBreaks != null) {
                final String escapedLineBreaks = lineBreaks.replace(PhoneMaskChars.SERVER_PLACEHOLDER, PhoneMaskChars.MASK_PLACEHOLDER);
                final UnderscoreDigitSlotsParser formatter = new UnderscoreDigitSlotsParser();
                // createTerminated makes the mask stop accepting input at its last slot, so extra
                // characters are dropped instead of being appended.
                htmlBuilder = MaskImpl.createTerminated(formatter.parseSlots(escapedLineBreaks));
            }
            else {
                htmlBuilder = MaskImpl.createTerminated(PredefinedSlots.RUS_PHONE_NUMBER);
            }

            // insertFront feeds the raw text into the mask slots from the start. toString then
            // yields the text with the mask's fixed characters placed around the digits.
            htmlBuilder.insertFront(textValue);

            newText = htmlBuilder.toString();
        }

        return newText;
    }

    /**
     * Does nothing until disposables is set. Each call adds one more subscription to the same
     * subject, so every later edit reaches the listener once per subscription.
     */
    private void subscribeToChanges() {
        if (disposables != null) {
            // debounce forwards only the last requirement after 250 ms without new edits. For
            // example, typing 1, 12 and 123 in quick succession calls the listener once, with the
            // requirement holding 123. observeOn makes the listener run on the main thread, and
            // errors go to the shared handler.
            final Disposable disposable = valueChanges
                    .debounce(250, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(requirement -> notifyRequirementSelected(requirement),
                            ErrorHandlers.getInstance()::handle);

            disposables.add(disposable);
        }
    }

    /**
     * Runs on every setRequirements call and creates an empty list when null was passed, so the
     * link rows can still be shown.
     */
    private void addSpecialItems() {
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        // Both link rows exist only while the order is being created. The comment row takes index
        // 0, and the phone row goes right after it, or to index 0 when there is no comment row.
        if (orderType == MenuSelectRequirementsListView.RequirementsOrder.UNCREATED_ORDER) {
            if (OrderManager.getInstance().isOrderWithComment()) {
                final Requirement otherRequirementItem = new Requirement();
                otherRequirementItem.setRequirementId(-100L);

                // Whether contains finds an earlier placeholder depends on Requirement.equals. If
                // it matches on the id, setting the same list twice does not add a second link
                // row.
                if (!requirements.contains(otherRequirementItem)) {
                    requirements.add(0, otherRequirementItem);
                }
            }

            if (OrderManager.getInstance().isNotWaiting()) {
                final Requirement otherPhoneItem = new Requirement();
                otherPhoneItem.setRequirementId(-200L);

                if (!requirements.contains(otherPhoneItem)) {
                    // Example: with a comment order that is not waiting, the list starts [-100,
                    // -200, ...]. With only isNotWaiting true, it starts [-200, ...].
                    requirements.add(OrderManager.getInstance().isOrderWithComment() ? 1 : 0, otherPhoneItem);
                }
            }
        }
    }

    public void setMode(final RequirementsMode mode) {
        this.mode = mode;
    }

    /**
     * Subscribes at once, so each call adds a subscription.
     */
    public void setDisposables(final CompositeDisposable disposables) {
        this.disposables = disposables;
        subscribeToChanges();
    }

    /**
     * Order matters: mode, order type and disposables should be set first, because addSpecialItems
     * reads the order type here. The method does not call notifyDataSetChanged.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        addSpecialItems();
    }

    public void setListener(OnRequirementActionListener listener) {
        this.listener = listener;
    }

    public void setOrderType(MenuSelectRequirementsListView.RequirementsOrder orderType) {
        this.orderType = orderType;
    }

    /**
     * Turns a view type back into a value type. The numbers 0 to 6 are compared with the ordinals
     * that getItemViewType returns. -100, -200 and -1 fall to null, which makes onCreateViewHolder
     * build a link view.
     */
    private Requirement.ValueType toValueType(final int valueTypeHash) {
        Requirement.ValueType valueType;

        switch (valueTypeHash) {
            case 0: valueType = Requirement.ValueType.BOOL; break;
            case 1: valueType = Requirement.ValueType.NUM; break;
            case 2: valueType = Requirement.ValueType.NUM_LIST; break;
            case 3: valueType = Requirement.ValueType.STR; break;
            case 4: valueType = Requirement.ValueType.ENUM; break;
            case 5: valueType = Requirement.ValueType.DATE; break;
            case 6: valueType = Requirement.ValueType.DATE_TIME; break;
            default: valueType = null; break;
        }

        return valueType;
    }

    @Override
    public int getItemCount() {
        return (requirements != null) ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Requirement rows report the ordinal of their value type. Link rows report their id cast
        // to int, -100 or -200. A null item reports -1.
        if (requirements != null) {
            Requirement item = requirements.get(position);

            if (item != null) {
                return item.isRequirement() ? item.getValue().getValueType().ordinal() : (int) item.getRequirementId();
            }
        }

        return -1;
    }

    public List<Requirement> getRequirements() {
        return this.requirements;
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder viewHolder, int position) {
        if (requirements != null) {
            // Keeps the holder out of the recycled pool, so a holder whose views gained watchers
            // and click listeners for one requirement is not handed over to another position.
            viewHolder.setIsRecyclable(false);
            viewHolder.bind(requirements.get(position), position);
        }
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Stored for onScrollTouch, which reads the layout manager from it.
        this.recyclerView = recyclerView;
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // For requirement rows, the value type picks the view class. NUM_LIST, ENUM, DATE and
        // DATE_TIME all share the picker-style list view.
        final Requirement.ValueType valueType = toValueType(viewType);
        BaseView view = null;

        if (valueType != null) {
            switch (valueType) {
                case BOOL:
                    view = new BoolRequirementView(context);
                    break;
                case NUM:
                    view = new NumberRequirementView(context);
                    break;
                case NUM_LIST:
                case ENUM:
                case DATE:
                case DATE_TIME:
                    view = new ListRequirementView(context);
                    break;
                case STR:
                    view = new StringRequirementView(context);
                    break;
                default:
                    break;
            }
        }
        else {
            // Apply the current locale before creating the link view
            applyLocale();

            view = new LinkToOtherOptionView(context);
            final LinkToOtherOptionView linkView = (LinkToOtherOptionView) view;
            linkView.setDisplayMode(LinkToOtherOptionView.LinkDisplayMode.REQUIREMENT);

            // -100 is the comment row and -200 the other-phone row, matching the ids set in
            // addSpecialItems.
            if (viewType == -100) {
                linkView.setTitle(R.string.finish_order_comment_hint);
            }
            else if (viewType == -200) {
                linkView.setTitle(R.string.menu_select_other_phone_desc);
            }

            linkView.setArrowColor(R.color.accent);
        }

        // Full width and content height. Plain LayoutParams are set here, so resetRightMargin
        // depends on the inflated child views having margin params.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The view type is passed on so the holder looks up only the child views that this kind of
        // row contains.
        return new RequirementViewHolder(view, viewType);
    }

    private boolean isNoneRequirement(final Requirement requirement) {
        return (requirement.getRequirementId() == -100L);
    }

    private boolean isPhoneRequirement(final Requirement requirement) {
        return (requirement.getRequirementId() == -200L);
    }

    /**
     * Declared to throw so it fits the RxJava subscriber lambda. The listener is copied to a local
     * first, so a concurrent setListener(null) cannot null it between the check and the call.
     */
    private void notifyRequirementSelected(Requirement requirement) throws Exception {
        final OnRequirementActionListener listener = this.listener;

        if (requirement != null && listener != null) {
            listener.onRequirementChanged(requirement);
        }
    }

    /**
     * Both modes show values read-only and right-aligned without trailing spacing.
     */
    private boolean isStatusOrHistory() {
        return (mode == RequirementsMode.STATUS || mode == RequirementsMode.HISTORY);
    }

    /**
     * The view's layout params must be MarginLayoutParams for the cast to succeed. requestLayout
     * makes the zero margin take effect on the next pass.
     */
    private void resetRightMargin(final View view) {
        if (view != null) {
            final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.rightMargin = 0;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    /**
     * Keeps the left, top and bottom padding and zeroes only the right padding. Views that are not
     * TextViews are ignored.
     */
    private void resetPaddingRight(final View view) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final int paddingLeft = textView.getPaddingLeft();
            final int paddingTop = textView.getPaddingTop();
            final int paddingBottom = textView.getPaddingBottom();

            textView.setPadding(paddingLeft, paddingTop, 0, paddingBottom);
        }
    }

    /**
     * Nothing is emitted while no listener is set, so edits made then never reach a listener added
     * later.
     */
    private void notifyChanged(final Requirement requirement) {
        final OnRequirementActionListener listener = this.listener;

        if (listener != null) {
           valueChanges.onNext(requirement);
        }
    }

    /**
     * Holds the child views of one row. Only the fields that belong to its view type are looked
     * up; the others stay null, which is what the null checks in the bind methods guard against.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private TextView subTitleView;
        private ImageView checkView;
        private EditText numberEdit;
        private View minusButton;
        private View plusButton;
        private TextView valueView;
        private ImageView arrowView;
        private EditText textEdit;
        private final View rootView;
        /**
         * The global layout listener currently installed by refocusOnLayout. It is kept so that
         * the next bind or a detach can remove it.
         */
        private ViewTreeObserver.OnGlobalLayoutListener refocusListener;

        RequirementViewHolder(View view, final int viewType) {
            super(view);

            // Link rows use their own ids for the root, title and subtitle. Requirement rows share
            // root and attr_name, plus the controls of their type.
            if (isSpecialId(viewType)) {
                rootView = view.findViewById(R.id.link_root);
                nameView = (TextView) view.findViewById(R.id.link_view);
                subTitleView = (TextView) view.findViewById(R.id.sub_title);
            }
            else {
                rootView = view.findViewById(R.id.root);
                nameView = (TextView) view.findViewById(R.id.attr_name);

                if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                    checkView = (ImageView) view.findViewById(R.id.image_view);
                }
                else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = view.findViewById(R.id.value_minus);
                    numberEdit = (EditText) view.findViewById(R.id.number_value);
                    plusButton = view.findViewById(R.id.value_plus);
                }
                else if (viewType == Requirement.ValueType.NUM_LIST.ordinal() || viewType == Requirement.ValueType.ENUM.ordinal() ||
                         viewType == Requirement.ValueType.DATE.ordinal() || viewType == Requirement.ValueType.DATE_TIME.ordinal()) {
                    valueView = (TextView) view.findViewById(R.id.attr_value);
                    arrowView = (ImageView) view.findViewById(R.id.layout_attr_arrow);
                }
                else if (viewType == Requirement.ValueType.STR.ordinal()) {
                    textEdit = (EditText) view.findViewById(R.id.attr_text);
                }
            }
        }

        /**
         * Treats the keyboard as shown when the visible window frame ends more than 100 dp above
         * the view's bottom. Example: at density 2.75 the threshold is 275 px, and a keyboard
         * covering 900 px gives a difference of 900, which counts as visible.
         */
        private boolean isKeyboardVisible(final View view) {
            final Rect r = new Rect();

            view.getWindowVisibleDisplayFrame(r);

            final DisplayMetrics metrics = view.getResources().getDisplayMetrics();
            final int heightDiff = (int) (view.getBottom() - r.bottom);
            // Condition check if keyboard is visible
            return heightDiff > 100 * metrics.density;
        }

        /**
         * Runs on every layout pass of the tree. Whenever the keyboard is closed, the text field
         * is made to give up focus, so it does not keep a blinking cursor after the keyboard is
         * dismissed.
         */
        private void refocusIfKeyboardHidden(final EditText editText) {
            // Reset the focus once the keyboard is hidden
            if (!isKeyboardVisible(editText.getRootView())) {
                refocusEditText(editText);
            }
        }

        /**
         * The decor view focus is cleared only when the context is an activity, which the
         * application context set by the constructor is not. Turning focusable off and back on
         * drops the field's own focus and still lets a later touch focus it.
         */
        private void refocusEditText(final EditText editText) {
            if (editText != null) {
                if (context instanceof AppCompatActivity) {
                    final Window window = ((AppCompatActivity) context).getWindow();

                    if (window != null) {
                        final View view = window.getDecorView();

                        if (view != null) {
                            view.clearFocus();
                        }
                    }
                }

                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        /**
         * Example: "1 234,5," loses its spaces to become "1234,5,", commas turn into dots giving
         * "1234.5.", and the trailing dot is cut, leaving "1234.5". A lone "," becomes "." and is
         * kept, because the length check needs more than one character.
         */
        private String normalizeNumberInput(Editable s) {
            // Drop spaces, use a dot as separator and cut a trailing separator
            String text = s.toString().trim().replaceAll("[\\s]", "");
            text = text.replaceAll("[,]", ".");

            if ((text.length() > 1 && text.endsWith(".")) || text.endsWith(",")) {
                text = text.substring(0, text.length() - 1);
            }

            return text;
        }

        /**
         * Integer values are shown as plain digits. Decimal values are cast to float first, so the
         * shown digits are those of the float string.
         */
        private void showNumberValue(final Requirement requirement, final EditText numberEdit, final String formatSeparator) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                if (!value.isDecimalValue()) {
                    numberEdit.setText(String.valueOf(value.getNumberValue()));
                }
                else {
                    final float decimalValue = (float) value.getDecimalValue();
                    final String decimalValueStr = String.valueOf(decimalValue);

                    // Format correctly minimum digits for fractional part
                    if (!TextUtils.isEmpty(decimalValueStr) &&
                        !decimalValueStr.contains(formatSeparator) && !formatSeparator.equalsIgnoreCase(".")) {
                        // Runs only when the float string lacks the separator and the separator is
                        // not a dot. Example: separator ",", value 2.5 and 2 fraction digits:
                        // "2.5" becomes "2,5", which has 1 fraction digit, so one zero is added,
                        // giving "2,50".
                        String valueText = decimalValueStr.replaceAll("[.]", formatSeparator);
                        final int separatorIndex = valueText.indexOf(formatSeparator);
                        final int fractionalLen = (valueText.substring(separatorIndex + 1)).length();
                        final int minimumFracLen = value.getTypeNumFracLen();

                        // When the text already has at least the type's number of fraction digits,
                        // nothing is added and nothing is cut.
                        if (fractionalLen < value.getTypeNumFracLen()) {
                            valueText += SpannableUtils.repeat("0", minimumFracLen - fractionalLen);
                        }

                        numberEdit.setText(valueText);
                    }
                    else {
                        numberEdit.setText(decimalValueStr);
                    }
                }
            }
        }

        /**
         * Example with assumed sizes: a 1080 px screen gives 540 px, 120 px controls take 240 px
         * and a 24 px margin taken four times takes 96 px, leaving a 204 px maximum width.
         */
        private void limitWidth(final EditText numberEdit) {
            // Limit number edit field width
            final int attrControlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            final int totalMarginSize = (int) context.getResources().getDimension(R.dimen.small_margin) * 4;
            final int halfScreenWidth = (int) (ScreenUtils.getScreenWidth() / 2);

            numberEdit.setMaxWidth(halfScreenWidth - attrControlSize * 2 - totalMarginSize);
        }

        /**
         * In bindNumber the fourth argument receives NumberUtils.getAllowedDigits, not a
         * separator. setFilters replaces any earlier filters, but the watcher is added on top of
         * watchers from earlier binds.
         */
        private void configureFilters(final Requirement requirement, final EditText numberEdit, final String formatSeparator, final String newFormatSeparator) {
            // Configure input filters
            NumberTextWatcher textWatcher = null;

            if (requirement.getValue().isDecimalValue()) {
                numberEdit.setFilters(new InputFilter[]{new DecimalInputFilter()});

                // Decimal values keep min/max values and the number of fraction digits
                textWatcher = new NumberTextWatcher(numberEdit,
                        newFormatSeparator,
                        formatSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }
            else {
                // Integer fields accept only the allowed characters, with "-" added in front when
                // the type permits negative values.
                final String inputText = requirement.getValue().negativeValuesAllowed() ? "-" + newFormatSeparator : newFormatSeparator;
                final NumberInputFilter numberInputFilter = new NumberInputFilter();
                numberInputFilter.setAllowedChars(inputText);
                numberEdit.setFilters(new InputFilter[]{numberInputFilter});

                // Integer values keep min/max values, negatives only where allowed
                textWatcher = new NumberTextWatcher(numberEdit,
                        newFormatSeparator,
                        formatSeparator,
                        0,
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            }

            numberEdit.addTextChangedListener(textWatcher);
        }

        /**
         * Example for the decimal branch: at 4.5 with step 0.5 and max 5, ADD gives 5.0. That is
         * not below 5, so the max is stored. The bounds count as reached when equal, and the clamp
         * picks max or min by direction.
         */
        private void changeNumber(Requirement requirement, StepDirection direction, EditText editText, String newFormatSeparator, View view) {
            if (requirement.getValue().isDecimalValue()) {
                final double currentValue = requirement.getValue().getDecimalValue();
                final double maxValue = requirement.getValue().getTypeNumMaxValue();
                final double minValue = requirement.getValue().getTypeNumMinValue();
                final double increment = requirement.getValue().getTypeNumIncrement();
                // The sum is cast to float, so very long fractions are rounded to float precision
                // before they are stored.
                float value = (float) ((direction == StepDirection.ADD) ? currentValue + increment : currentValue - increment);

                if (value < maxValue && value > minValue) {
                    requirement.getValue().setCurrentValue(value);
                }
                else {
                    requirement.getValue().setCurrentValue((direction == StepDirection.ADD) ? maxValue : minValue);
                }

                // showValue then sets the field text, which also fires the value watcher added at
                // bind. That watcher parses the shown text back into the requirement and calls
                // notifyChanged again, and the debounce merges the two.
                notifyChanged(requirement);
                showValue(requirement, editText);
            }
            else {
                final long currentValue = requirement.getValue().getNumberValue();
                final long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                final long minValue = (long) requirement.getValue().getTypeNumMinValue();
                // The type's double bounds and step are cast to long, which truncates them. For
                // example, a step of 2.9 becomes 2.
                final long increment = (long) requirement.getValue().getTypeNumIncrement();
                long value = (direction == StepDirection.ADD) ? currentValue + increment : currentValue - increment;

                // Integer bounds are inclusive. Example: at 9 with step 2 and max 10, ADD gives
                // 11, so 10 is stored. A clamped step is not passed to notifyChanged here; the
                // value watcher still reports it once the new text is shown.
                if (value > maxValue || value < minValue) {
                    requirement.getValue().setCurrentValue((direction == StepDirection.ADD) ? maxValue : minValue);
                }
                else {
                    requirement.getValue().setCurrentValue(value);
                    notifyChanged(requirement);
                }

                // The format separator from bindNumber is passed in. For an integer value,
                // showNumberValue only writes the digits.
                showNumberValue(requirement, editText, newFormatSeparator);
            }
        }

        // Stores the typed number in the requirement and updates the colors
        private void addValueWatcher(final Requirement requirement, final int position, final EditText numberEdit) {
            // Added after the first showValue in bindNumber, so the initial text does not fire it.
            // Every later text change, including the texts set by the step buttons, is parsed and
            // stored.
            numberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int i1, int i2) {}

                @Override
                public void afterTextChanged(Editable editable) {
                    if (requirements != null) {
                        // The text is normalized before parsing so that grouped or comma-separated
                        // input is read as a dot decimal. The result of parsing unparseable text
                        // depends on NumberUtils.
                        final String normalizedValue = normalizeNumberInput(editable);

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumberUtils.parseDecimal(normalizedValue));
                        }
                        else {
                            requirement.getValue().setCurrentValue(NumberUtils.parseNumber(normalizedValue));
                        }

                        // Writes the same object back at the position captured at bind time. If
                        // the list has since shrunk, that index may no longer exist.
                        requirements.set(position, requirement);

                        final int color = getTextColor(requirement);
                        final Typeface typeface = getTypeface(color);

                        if (nameView.getCurrentTextColor() != color) {
                            nameView.setTextColor(color);
                        }

                        if (typeface != null) {
                            nameView.setTypeface(typeface);
                        }

                        if (numberEdit.getCurrentTextColor() != color) {
                            numberEdit.setTextColor(color);
                        }

                        notifyChanged(requirement);
                    }
                }
            });
        }

        /**
         * Both listeners select the whole number, so typing replaces the old value instead of
         * adding to it.
         */
        private void attachFocusHandlers(final EditText numberEdit) {
            // Set click listener to manage focus correctly
            numberEdit.setOnClickListener(view -> selectAllOnClick(numberEdit, view));

            // Set focus change listener to manage focus correctly
            numberEdit.setOnFocusChangeListener((view, hasFocus) ->
                    selectAllOnFocus(numberEdit, view, hasFocus));
        }

        /**
         * The first bind registers one attach listener. It reads the refocusListener field when an
         * event fires, so re-attaching always installs the latest listener, and removing before
         * adding keeps it from being registered twice.
         */
        private void refocusOnLayout(final EditText editText) {
            // The keyboard check runs on every layout pass of the tree; a new bind replaces the
            // earlier listener, and it is taken off while the field is detached.
            if (refocusListener == null) {
                editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View v) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(refocusListener);
                        v.getViewTreeObserver().addOnGlobalLayoutListener(refocusListener);
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v) {
                        v.getViewTreeObserver().removeOnGlobalLayoutListener(refocusListener);
                    }
                });
            }
            else {
                // On later binds the previous listener is removed first, so exactly one keyboard
                // check stays registered per holder.
                editText.getViewTreeObserver().removeOnGlobalLayoutListener(refocusListener);
            }

            refocusListener = () -> refocusIfKeyboardHidden(editText);
            editText.getViewTreeObserver().addOnGlobalLayoutListener(refocusListener);
        }

        /**
         * An unset order phone is treated as empty, so the color check and the mask never see
         * null.
         */
        private String getPhoneText() {
            final String phoneText = OrderManager.getInstance().getOtherPhone();
            return (phoneText != null) ? phoneText : "";
        }

        private String getPhoneSuffix() {
            final String phoneTextSuffix = OrderManager.getInstance().getOtherPhoneSuffix();
            return (phoneTextSuffix != null) ? phoneTextSuffix : "";
        }

        private String getOtherText() {
            final String otherText = OrderManager.getInstance().getOrderComment();
            return (otherText != null) ? otherText : "";
        }

        /**
         * Uses the application instance rather than the field. In PARAMS mode a row is light when
         * it holds no real choice: a false boolean, an empty non-null string, or a number, list or
         * date value not yet changed. Everything else, and every row outside PARAMS that has a
         * value, gets the primary color.
         */
        private int getTextColor(final Requirement requirement) {
            int textColor;

            final Context context = TaxophoneApplication.instance();

            if (requirement != null) {
                final Requirement.Value value = requirement.getValue();

                if (value != null) {
                    final Requirement.ValueType valueType = value.getValueType();

                    if (mode == RequirementsMode.PARAMS) {
                        if (valueType == Requirement.ValueType.BOOL && !value.getBooleanValue() ||
                            valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty() ||
                                    (valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST ||
                                     valueType == Requirement.ValueType.ENUM || valueType == Requirement.ValueType.DATE ||
                                     valueType == Requirement.ValueType.DATE_TIME) && !value.isValueChanged()) {
                            textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                        }
                        else {
                            textColor = ContextCompat.getColor(context, R.color.primary_text_color);
                        }
                    } else {
                        textColor = ContextCompat.getColor(context, R.color.primary_text_color);
                    }
                }
                else if (mode == RequirementsMode.PARAMS) {
                    // Link rows have no value. In PARAMS mode they turn primary once the order has
                    // a comment or another phone, matching the row's id.
                    if ((isNoneRequirement(requirement) && !getOtherText().isEmpty()) || (isPhoneRequirement(requirement) && !getPhoneText().isEmpty())) {
                        textColor = ContextCompat.getColor(context, R.color.primary_text_color);
                    }
                    else {
                        textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                    }
                }
                else {
                    textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                }
            }
            else {
                textColor = ContextCompat.getColor(context, R.color.attrs_default_text_color);
            }

            return textColor;
        }

        /**
         * The color decides the weight: the default attrs color gets the light font, and any other
         * color gets the regular one. This only works while the two colors differ.
         */
        private Typeface getTypeface(final int textColor) {
            final Typeface typeface;

            if (textColor == ContextCompat.getColor(context, R.color.attrs_default_text_color)) {
                typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
            else {
                typeface = Typeface.create("sans-serif", Typeface.NORMAL);
            }

            return typeface;
        }

        /**
         * Fills a number field. For the decimal case the format depends on whether the float has
         * fraction digits.
         */
        private void showValue(final Requirement requirement, final EditText eText) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                String valueStr = "";

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        final float decimalValue = (float) value.getDecimalValue();
                        final String decimalValueStr = String.valueOf(decimalValue);
                        final int digitsCount = NumberUtils.countFractionDigits(decimalValue);

                        if (digitsCount > 0) {
                            // The shared format's minimum is reset here because
                            // DecimalTextFormatter is given the exact digit count to show.
                            decimalFormat.setMinimumFractionDigits(0);
                            final DecimalTextFormatter formatter = new DecimalTextFormatter(decimalFormat, digitsCount);
                            valueStr = formatter.format(decimalValueStr, decimalValue);
                        }
                        else {
                            // A decimal without a fraction, such as 3.0, is shown through the
                            // integer format as 3.
                            valueStr = integerFormat.format((int) decimalValue);
                        }
                    }
                    else {
                        valueStr = String.valueOf(requirement.getValue().getNumberValue());
                    }
                }
                else {
                    // For integer values a non-zero decimal value wins over the number value.
                    // Example: decimal 7.0 and number 5 show 7. The cast truncates, so 7.9 would
                    // show 7.
                    final double decimalValue = value.getDecimalValue();

                    long numberValue = value.getNumberValue();

                    if (decimalValue != 0) {
                        numberValue = (long) decimalValue;
                    }

                    valueStr = String.valueOf(numberValue);
                }

                eText.setText(valueStr);
            }
        }

        /**
         * Fires through attachFocusHandlers. A row that loses focus keeps its selection unchanged.
         */
        private static void selectAllOnFocus(final EditText numberEdit, final View view, final boolean hasFocus) {
            if (hasFocus && numberEdit.getText() != null) {
                numberEdit.selectAll();
            }
        }

        /**
         * Outside PARAMS mode the checked icon is tinted with the disabled accent color, so
         * read-only rows look inactive.
         */
        private Drawable getCheckedIcon() {
            final Drawable drawable;

            if (mode == RequirementsMode.PARAMS) {
                drawable = BitmapUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_checked,
                        R.color.secondary_accent_disabled_color);
            }

            return drawable;
        }

        /**
         * Done and Next both drop focus and hide the keyboard. Returning true for every action
         * consumes it, so the IME never moves to the next field.
         */
        private boolean onEditorAction(final EditText numberEdit, final TextView view, final int actionId, final KeyEvent event) {
            // Need to hide the keyboard on done
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId  == EditorInfo.IME_ACTION_NEXT) {
                refocusEditText(numberEdit);
                hideKeyboard(view);
            }

            return true;
        }

        /**
         * Clearing and then requesting focus fires the focus listener, which also selects
         * everything, even when the field was already focused.
         */
        private static void selectAllOnClick(final EditText numberEdit, final View view) {
            if (numberEdit.getText() != null) {
                numberEdit.clearFocus();
                numberEdit.requestFocus();
                numberEdit.selectAll();
            }
        }

        /**
         * Hides the keyboard through the window token of the view that received the editor action.
         */
        private void hideKeyboard(final View view) {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * The color goes to the value text and the weight to the name, while the name color was
         * already set in bind. Rows without a value are left as they are.
         */
        private void bindDate(final Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                final int textColor = getTextColor(requirement);
                final Typeface typeface = getTypeface(textColor);

                valueView.setTextColor(textColor);

                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }

                final Requirement.Value value = requirement.getValue();
                final DateFormatter formatter = DateFormatter.getInstance();

                if (value != null) {
                    final Requirement.ValueType valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.DATE) {
                        // The number value holds the date as milliseconds since the epoch. Zero or
                        // negative counts as unset and is shown as a dash.
                        final long time = value.getNumberValue();

                        if (time > 0) {
                            final Date date = new Date();
                            date.setTime(time);

                            final String dateStr = formatter.format(date, "dd.MM.yyyy");
                            valueView.setText(dateStr);
                        }
                        else {
                            valueView.setText("\u2014");
                        }
                    }
                    else if (valueType == Requirement.ValueType.DATE_TIME) {
                        final long time = value.getNumberValue();

                        if (time > 0) {
                            final Date date = new Date();
                            date.setTime(time);

                            // The seconds flag of the value selects between the pattern with
                            // seconds and the one without.
                            final String dateTimeStr = formatter.format(date, value.isUseSecondsForDateTime() ? "dd.MM.yyyy HH:mm:ss" : "dd.MM.yyyy HH:mm");
                            valueView.setText(dateTimeStr);
                        }
                        else {
                            valueView.setText("\u2014");
                        }
                    }

                    // The arrow hints that the row opens a picker, so it is shown only where
                    // onItemViewBound made the row clickable.
                    final int visibility = (mode == RequirementsMode.PARAMS) ? View.VISIBLE : View.GONE;
                    arrowView.setVisibility(visibility);
                }

                // Read-only rows drop their right margin and padding so the value lines up with
                // the right edge.
                if (isStatusOrHistory()) {
                    resetRightMargin(valueView);
                    resetPaddingRight(valueView);
                }
            }
        }

        /**
         * Does nothing when the row lacks its field or either step button. A row without a value
         * still gets the colors and the scroll-on-touch.
         */
        private void bindNumber(final Requirement requirement, final int position) {
            if (numberEdit != null && plusButton != null && minusButton != null) {
                final int textColor = getTextColor(requirement);
                final Typeface typeface = getTypeface(textColor);

                numberEdit.setTextColor(textColor);

                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }

                if (requirement.getValue() != null) {
                    // Separator and allowed digits of the current number format
                    final String formatSeparator = NumberUtils.getDecimalSeparator();
                    final String allowedNumberInput = NumberUtils.getAllowedDigits();

                    // Handle button clicks
                    if (mode == RequirementsMode.PARAMS) {
                        // Outside PARAMS mode the step buttons are hidden and the field is
                        // disabled below, so the value cannot change.
                        setStepClickListener(minusButton, numberEdit, StepDirection.SUB, requirement, formatSeparator);
                    }
                    else {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (mode == RequirementsMode.PARAMS) {
                        setStepClickListener(plusButton, numberEdit, StepDirection.ADD,requirement,formatSeparator);
                    }
                    else {
                        plusButton.setVisibility(View.GONE);
                    }

                    // Manage focus on click
                    attachFocusHandlers(numberEdit);

                    // Limit the field's width to half of the screen minus the controls
                    limitWidth(numberEdit);

                    // Handle different formats of float/double and integer
                    configureFilters(requirement, numberEdit, formatSeparator, allowedNumberInput);

                    // Show formatted number
                    showValue(requirement, numberEdit);

                    // Store typed values in the requirement
                    addValueWatcher(requirement, position, numberEdit);

                    // Disabled fields ignore the click and focus handlers set above.
                    numberEdit.setEnabled(mode == RequirementsMode.PARAMS);

                    if (isStatusOrHistory()) {
                        alignTextRight(numberEdit);
                        resetRightMargin(numberEdit);
                        resetPaddingRight(numberEdit);
                    }
                }

                // Touching the field scrolls its row to the top, clear of the keyboard.
                setScrollOnTouch(numberEdit, position);
            }
        }

        /**
         * Chooses the icon from the current boolean value. Unchecked rows use the accent-tinted
         * empty box in every mode.
         */
        private void updateCheckState(final Requirement requirement) {
            final Drawable checkedDrawable = requirement.getValue().getBooleanValue()
                    ? getCheckedIcon()
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);

            checkView.setImageDrawable(checkedDrawable);
        }

        /**
         * Flips the stored boolean and redraws the icon right away. Colors and weight change only
         * when the row's color actually changes, which happens on every flip in PARAMS mode.
         */
        private void toggleBoolean(final Requirement requirement, final int position, final View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());

            if (requirements != null) {
                // Writes the object back at the position captured when the click listener was set.
                requirements.set(position, requirement);
            }

            final Drawable checkedDrawable = requirement.getValue().getBooleanValue()
                    ? getCheckedIcon()
                    : BitmapUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkView.setImageDrawable(checkedDrawable);

            final int color = getTextColor(requirement);

            final Typeface typeface = getTypeface(color);

            if (nameView.getCurrentTextColor() != color) {
                nameView.setTextColor(color);

                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }
            }

            notifyChanged(requirement);
        }

        /**
         * Outside PARAMS mode no click listener is set, so the check stays read-only.
         */
        private void setCheckClickListener(final Requirement requirement, final int position) {
            // Set click listener for select/unselect requirement in menu
            if (mode == RequirementsMode.PARAMS) {
                checkView.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        /**
         * A row whose value or current value is null keeps its space but shows no check, since
         * INVISIBLE still takes part in layout.
         */
        private void bindBoolean(final Requirement requirement, final int position) {
            if (checkView != null) {
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckState(requirement);
                    setCheckClickListener(requirement, position);
                }
                else {
                    // No click listener is set in this case either, so the hidden check cannot be
                    // toggled.
                    checkView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * The step listener is set only when every argument and the requirement value are present;
         * otherwise the button stays inert.
         */
        private void setStepClickListener(final View stepButton, final EditText fieldEdit, final StepDirection stepDirection,
                                          final Requirement requirement, final String formatSeparator) {
            // Change the field's value by pressing the plus/minus buttons
            if (stepButton != null && fieldEdit != null && stepDirection != null && requirement != null && requirement.getValue() != null) {
                stepButton.setOnClickListener(view -> changeNumber(requirement, stepDirection, fieldEdit, formatSeparator, view));
            }
        }

        /**
         * formatText returns null for an empty phone, so the result is then null and the subtitle
         * shows nothing. The suffix is added after a single space only when both parts are
         * non-empty.
         */
        private String getPhoneTextWithSuffix(final Requirement requirement) {
            final String phoneText = getPhoneText();
            final String phoneSuffix = getPhoneSuffix();
            String phoneTextWithSuffix = formatText(phoneText);

            if (!TextUtils.isEmpty(phoneTextWithSuffix) && !TextUtils.isEmpty(phoneSuffix)) {
                phoneTextWithSuffix += " " + phoneSuffix;
            }

            return phoneTextWithSuffix;
        }

        /**
         * Only the link rows reach this method, through the null-value branch in bind. The
         * subtitle shows the current phone or comment from OrderManager.
         */
        private void bindLinkRequirement(final Requirement requirement) {
            if (requirement != null) {
                String subTitle = null;

                if (isPhoneRequirement(requirement)) {
                    subTitle = getPhoneTextWithSuffix(requirement);
                    subTitleView.setText(subTitle);
                }
                else if (isNoneRequirement(requirement)) {
                    subTitle = getOtherText();
                    subTitleView.setText(subTitle);
                }

                final View selectable = rootView.findViewById(R.id.clickable);
                // The requirement id, -100 or -200, is passed where the other rows pass their
                // adapter position, so the click handling can tell the two link rows apart.
                onItemViewBound(selectable, (int)requirement.getRequirementId());
            }
        }

        /**
         * Line counts are known only after layout, so the check waits for the next layout pass. It
         * removes itself first so that it runs just once.
         */
        private void ellipsizeLines(final TextView textView, final int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int end;
                    String text;
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (textView.getLineCount() > maxLines) {
                        end = textView.getLayout().getLineEnd(maxLines - 1);
                        text = textView.getText().subSequence(0, end - maxLines).toString().trim() + "\u2026";
                        textView.setText(text);
                        textView.setLines(maxLines);
                    } else {
                        final int count = textView.getLineCount();

                        // Shorter text fixes the view at its actual line count.
                        textView.setLines(count);
                    }
                }
            });
        }

        /**
         * Shows a list row's value. NUM_LIST values are shown as numbers and ENUM values by their
         * string; other types only set the arrow.
         */
        private void bindEnum(final Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                String text = "";

                final int textColor = getTextColor(requirement);
                final Typeface typeface = getTypeface(textColor);

                valueView.setTextColor(textColor);

                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }

                final Requirement.Value value = requirement.getValue();

                if (value != null) {
                    final Requirement.ValueType valueType = value.getValueType();

                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        final double decimalValue = value.getDecimalValue();
                        final int intValue = (int) decimalValue;

                        // The fractional part decides the format. Example: 2.25 goes through
                        // DecimalTextFormatter with 2 fraction digits, while 3.0 goes through the
                        // integer format as 3.
                        if (decimalValue - intValue != 0) {
                            final String decimalValueStr = String.valueOf(decimalValue);

                            if (!TextUtils.isEmpty(decimalValueStr)) {
                                final int fractionalLen = NumberUtils.countFractionDigits((float) decimalValue);
                                final DecimalTextFormatter formatter = new DecimalTextFormatter(decimalFormat, fractionalLen);
                                text = formatter.format(decimalValueStr, decimalValue);
                                valueView.setText(text);
                            }
                        } else {
                            text = integerFormat.format(intValue);
                            valueView.setText(text);
                        }
                    }
                    else if (valueType == Requirement.ValueType.ENUM) {
                        text = value.getStringValue();
                        // An empty or null enum string is shown as a dash.
                        text = TextUtils.isEmpty(text) ? "\u2014" : text;
                        valueView.setText(text);
                    }

                    final int visibility = (mode == RequirementsMode.PARAMS) ? View.VISIBLE : View.GONE;
                    arrowView.setVisibility(visibility);
                }

                if (isStatusOrHistory()) {
                    resetRightMargin(valueView);
                    resetPaddingRight(valueView);
                }
            }
        }

        /**
         * The text field shows the stored string. A null or empty string leaves the field's
         * current text, and then addTextWatcher is attached.
         */
        private void bindString(final Requirement requirement, final TextView nameView, final EditText eText, final int position) {
            if (requirement != null && requirement.getValue() != null && eText != null) {
                final int textColor = getTextColor(requirement);
                final Typeface typeface = getTypeface(textColor);

                nameView.setTextColor(textColor);

                if (typeface != null) {
                    nameView.setTypeface(typeface);
                }

                final String strValue = requirement.getValue().getStringValue();

                // The text is set before the watcher is added, so the initial value is not written
                // back or reported.
                if (!TextUtils.isEmpty(strValue)) {
                    eText.setText(strValue);
                }

                // Subscribe to changes of requirement's string value
                addTextWatcher(requirement, eText, position);

                eText.setEnabled(mode == RequirementsMode.PARAMS);
                // The length limit of the type is applied to typing from then on; the initial text
                // set above is not cut by it.
                eText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())});

                if (isStatusOrHistory()) {
                    resetRightMargin(eText);
                    resetPaddingRight(eText);
                }

                // Handle on done button click event
                eText.setOnEditorActionListener((view, actionId, event) -> onEditorAction(eText, view, actionId, event));

                setScrollOnTouch(eText, position);
            }
        }

        /**
         * Each keystroke stores the trimmed text, writes it back at the bound position and is
         * reported. Trimming means leading and trailing spaces never reach the stored value.
         */
        private void addTextWatcher(final Requirement requirement, final EditText eText, final int position) {
            eText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    if (requirements != null) {
                        final String textChanged = charSequence.toString().trim();

                        requirement.getValue().setCurrentValue(textChanged);
                        requirements.set(position, requirement);
                        notifyChanged(requirement);
                    }

                    // The color is recomputed on every change, so an emptied field turns light
                    // again in PARAMS mode.
                    final int textColor = getTextColor(requirement);
                    final Typeface typeface = getTypeface(textColor);

                    if (nameView.getCurrentTextColor() != textColor) {
                        nameView.setTextColor(textColor);

                        if (typeface != null) {
                            nameView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(final Editable editable) {}
            });
        }

        /**
         * Common steps run first: the color and weight of the name, and for link rows also the
         * subtitle. After that, rows with a value go to their type's method, and rows without a
         * value go to bindLinkRequirement.
         */
        void bind(Requirement requirement, int position) {
            final int textColor = getTextColor(requirement);
            final Typeface typeface = getTypeface(textColor);

            nameView.setTextColor(textColor);

            if (typeface != null) {
                nameView.setTypeface(typeface);
            }

            // Link items also color their subtitle
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(textColor);
                subTitleView.setTypeface(typeface);
            }

            // A link row keeps the title that its view was made with
            if (requirement.isRequirement()) {
                // Requirement rows take their name from the data; a link row keeps the title it
                // was given in onCreateViewHolder.
                nameView.setText(requirement.getName());
            }

            final int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            // The line limit comes from a resource, so long names are cut with an ellipsis after
            // layout.
            ellipsizeLines(nameView, maxLines);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindBoolean(requirement, position);
                        break;

                    case NUM:
                        bindNumber(requirement, position);
                        break;

                    case NUM_LIST:
                    case ENUM:
                        if (mode == RequirementsMode.PARAMS) {
                            // Handle clicks on the whole row
                            onItemViewBound(rootView, position);
                        }

                        bindEnum(requirement);
                        break;

                    case DATE:
                    case DATE_TIME:
                        if (mode == RequirementsMode.PARAMS) {
                            // Handle clicks on the whole row
                            onItemViewBound(rootView, position);
                        }

                        bindDate(requirement);
                        break;

                    case STR:
                        bindString(requirement, nameView, textEdit, position);
                        // Only text fields get the keyboard watch that drops their focus when the
                        // keyboard closes.
                        refocusOnLayout(textEdit);
                        break;

                    default:
                        break;
                }
            } else {
                bindLinkRequirement(requirement);
            }
        }
    }
}

/*
 * Lets the user choose whether a taxi order is immediate or pre-ordered, pick its date and time
 * within a bounded window, and enter a flight number. Work is split by work mode: in
 * UNCREATED_ORDER edits go into the shared OrderManager order form, and in CREATED_ORDER they go
 * into updatedOrder. onShow loads the order model, asynchronously if it is missing, then
 * showPicker configures the picker and switch. The picker posts onPickerMeasured, which then posts
 * updatePickerDate to clamp the stored date and write it back. Changes reach the host through
 * PreOrderListener, and pending loads are dropped on detach or release.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import formatting.DateFormatter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import analytics.Analytics;

import orders.OrderManager;

import models.OrderModel;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import helpers.DateFormats;
import screen.ScreenUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The view is its own date listener; setupPicker registers it on the picker, and each scroll
 * arrives at onDateChanged.
 */
public class MenuSelectPreOrderView extends MainMenuItemView implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Used only as the tag for the debug messages in PreOrderLog.
     */
    public static final Class<?> pickerClass = SingleDateAndTimePicker.class;

    /**
     * Holds the order-model load subscriptions. Clearing it on detach or release stops their
     * callbacks from touching views that are no longer shown.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Edit target in CREATED_ORDER mode, set by the host before onShow. While it is null,
     * loadCreatedOrderDate goes straight to showPicker, and time and flight-number edits in that
     * mode are dropped.
     */
    private ActiveOrder updatedOrder;
    public ActiveOrder getUpdatedOrder() { return updatedOrder; }
    public void setUpdatedOrder(ActiveOrder updatedOrder) { this.updatedOrder = updatedOrder; }

    /**
     * The default matters: setupViews runs from the constructor with UNCREATED_ORDER, so the
     * flight-number text and height set there follow that mode until something recomputes them.
     */
    private MenuCommentView.WorkMode workMode = MenuCommentView.WorkMode.UNCREATED_ORDER;
    public void setWorkMode(MenuCommentView.WorkMode workMode) { this.workMode = workMode; }

    private TextView titleView;
    private ProgressBar progressBar;
    private ViewGroup rootView;
    private SwitchCompat preOrderSwitch;
    private SingleDateAndTimePicker datePicker;
    private LinearLayout flightNumberLayout;
    private EditText flightNumberEdit;
    private View divider;
    private TextView warningView;

    private PreOrderListener listener;

    /**
     * Stays 0 until onPickerMeasured first runs; showViews expands the picker to this height, so
     * an expansion before measuring targets 0.
     */
    private int pickerHeight;
    /**
     * Holds whatever height the flight-number layout params had before updateFlightNumberHeight
     * overwrote them. On the first call that is the inflated value; after that it is the previous
     * WRAP_CONTENT or 0.
     */
    private int flightNumberLayoutHeight;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        inflateLayout();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the picker at the current moment; the stored order time is applied later through
        // schedulePickerDateUpdate.
        datePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before super so no load callback lands after the view leaves the window.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Lets a host drop pending loads without waiting for detach.
     */
    public void release() {
        disposables.clear();
    }

    @Override
    public void bindData() {
        // nothing
    }

    @Override
    public void setActive(boolean status) {
        // nothing
    }

    @Override
    public void onShow() {
        // loadOrderDate may finish later on the main thread, but the title does not depend on it.
        loadOrderDate();
        updateTimeLabel();

        // In CREATED_ORDER mode the height and visibility are recomputed here, because the
        // constructor computed them under the default mode.
        if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            updateFlightNumberHeight();
            flightNumberLayout.setVisibility(isPreOrderAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDateChanged(String s, Date date) {
        // The bounds are rebuilt on every change because the minimum moves with the current time.
        // A date outside them is ignored, not clamped: with a minimum of 10:30, scrolling to 10:25
        // writes nothing and the order keeps its previous time.
        Date minDate = DateLimits.getMinDate().getTime();
        Date maxDate = DateLimits.getMaxDate(true).getTime();

        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    public void checkSwitchDelayed() {
        // Checking the switch after 500 ms fires its change listener, which runs
        // setPreOrdersAllowed, provided setupSwitch has attached it by then.
        preOrderSwitch.postDelayed(this::checkSwitch, 500);
    }

    public void setupViews() {
        // The compact paddings apply only on small screens, and only when isPreOrderAvailable is
        // true at construction time.
        if (ScreenUtils.isSmallScreen() && isPreOrderAvailable()) {
            applyPickerPaddings();
        }

        updateFlightNumberHeight();
        setupFlightNumberField();
        setupTitle();
    }

    private void inflateLayout() {
        // Attaching the layout to this view is what lets bindViews and setupTitle find the
        // children with findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);

        bindViews();
        setupViews();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        progressBar = findViewById(R.id.time_zone_load_progress);
        rootView = findViewById(R.id.requirements_pre_order_root);
        datePicker = findViewById(R.id.requirements_datetime);
        preOrderSwitch = findViewById(R.id.requirements_switch);
        preOrderSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberEdit = findViewById(R.id.flight_number);
        divider = findViewById(R.id.divider);
        warningView = findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
    }

    private void applyPickerPaddings() {
        // The picker loses all padding, while the switch gets medium side and smallest top and
        // bottom padding. Dimension values are truncated to whole pixels.
        int paddingSide = 0;
        int paddingTopBot = 0;

        datePicker.setPadding(paddingSide, paddingTopBot, paddingSide, paddingTopBot);

        float textSize = getResources().getDimension(R.dimen.primary_text_size);
        datePicker.setTextSize((int) textSize);

        float mediumPadding = getResources().getDimension(R.dimen.medium_margin);
        float smallestPadding = getResources().getDimension(R.dimen.smallest_margin);

        paddingSide = (int) mediumPadding;
        paddingTopBot = (int) smallestPadding;

        preOrderSwitch.setPadding(paddingSide, paddingTopBot, paddingSide, paddingTopBot);
    }

    private boolean isCreatedOrder() {
        // The null check makes a null mode count as not created.
        return workMode != null && workMode == MenuCommentView.WorkMode.CREATED_ORDER;
    }

    /**
     * In UNCREATED_ORDER this needs rating enabled, a form, and a non-immediate form. In
     * CREATED_ORDER it needs rating enabled and a current order that requires a flight number. Any
     * other case, a missing current order included, gives false. It decides flight-number height,
     * visibility and animation, and the small-screen paddings.
     */
    private boolean isPreOrderAvailable() {
        OrderManager orderController = OrderManager.getInstance();

        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            OrderForm orderForm = orderController.getOrderForm();
            return (orderController.isRatingEnabled() &&
                    orderForm != null &&
                    !orderForm.isImmediate());
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                return (orderController.isRatingEnabled() &&
                        order.isFlightNumberRequired());
            }
        }

        return false;
    }

    private void updateTimeLabel() {
        // The title shows when cash is enabled or the order is already created; otherwise it is
        // cleared and removed from layout.
        if (OrderManager.getInstance().isCashEnabled() || isCreatedOrder()) {
            titleView.setText(R.string.requirements_views_pre_order_time);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
        }
    }

    private void animateFlightNumberLayout() {
        // Expands the flight-number layout to the height saved by updateFlightNumberHeight.
        if (isPreOrderAvailable()) {
            AnimationUtils.animateHeight(rootView, flightNumberLayout, flightNumberLayoutHeight, true);
        }
    }

    private void onPickerMeasured(OrderManager orderController) {
        // Measuring with 0, 0 means UNSPECIFIED in both directions, so the picker reports its
        // natural height regardless of its current collapsed size.
        datePicker.measure(0, 0);

        // Only the first measurement is kept, so a later measure of a collapsed picker cannot
        // overwrite the full height.
        if (pickerHeight == 0) {
            pickerHeight = datePicker.getMeasuredHeight();
        }

        // Collapse the picker without animation when pre-order is off
        if (orderController.getOrderForm().isImmediate() && workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            // The picker is hidden while hideViews(false) drops its height to 0 without animation,
            // then made visible again so a later height animation can reveal it.
            datePicker.setVisibility(View.GONE);
            hideViews(false);
            datePicker.setVisibility(View.VISIBLE);
        } else {
            showViews();
        }

        // Posted so the clamped order date is applied after the picker has settled from this pass.
        schedulePickerDateUpdate();
    }

    private void showLoading() {
        // INVISIBLE keeps the picker's space, so the layout does not jump while the spinner shows;
        // disabling it blocks input during the load.
        datePicker.setVisibility(View.INVISIBLE);
        datePicker.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void updatePickerDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void loadOrderDate() {
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            loadUncreatedOrderDate();
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            loadCreatedOrderDate();
        }
    }

    /**
     * When the form exists but has no order model, the model is requested before the picker is
     * shown. If the form already has a model, or there is no form, the picker is shown at once.
     */
    private void loadUncreatedOrderDate() {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        if (orderForm != null && orderForm.getOrderModel() == null) {
            showLoading();

            // singleOrError expects exactly one emission, and zero or several become an error.
            // Work runs on the io scheduler, and results return to the main thread because the
            // callbacks touch views.
            Disposable disposable = DateFormatter.getInstance()
                    .requestOrderFormModel()
                    .singleOrError()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onUncreatedOrderLoaded, this::onLoadError);

            disposables.add(disposable);
        } else {
            showPicker();
        }
    }

    private void loadCreatedOrderDate() {
        // The model is fetched when missing because setCreatedOrderDateTime cannot format a time
        // without it.
        if (updatedOrder != null && updatedOrder.getOrderModel() == null) {
            showLoading();

            Disposable disposable = DateFormatter.getInstance()
                    .requestActiveOrderModel()
                    .singleOrError()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCreatedOrderLoaded, this::onLoadError);

            disposables.add(disposable);
        } else {
            showPicker();
        }
    }

    private void onLoadError(Throwable throwable) {
        // On failure the picker is still shown so the spinner does not stay forever, and the
        // throwable goes to the shared handler.
        showPicker();
        ErrorHandlers.getInstance().handle(throwable);
    }

    private void schedulePickerDateUpdate() {
        datePicker.post(this::updatePickerDate);
    }

    private void showPicker() {
        // Undoes showLoading, then rebuilds the picker, switch and warning for the current state.
        progressBar.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        datePicker.setEnabled(true);

        setupPicker();
        setupSwitch();
        showWarning();

        datePicker.invalidate();
    }

    private void setupTitle() {
        TextView title = findViewById(R.id.flight_number_title);
        title.setText(R.string.menu_select_flight_number_title);
    }

    private void setupPicker() {
        final OrderManager orderController = OrderManager.getInstance();

        datePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        // The picker moves in five-minute steps and shows five rows.
        datePicker.setStepMinutes(5);
        datePicker.setDisplayDays(true);
        datePicker.setVisibleItemCount(5);

        // The bounds are a snapshot taken now; onDateChanged and setCurrentPickerDate recompute
        // them on each use.
        datePicker.setMinDate(DateLimits.getMinDate().getTime());
        datePicker.setMaxDate(DateLimits.getMaxDate(true).getTime());

        // Removing before adding keeps a single registration, because showPicker runs again on
        // every onShow.
        datePicker.removeOnDateChangedListener(this);
        datePicker.addOnDateChangedListener(this);
        // Posted so measuring happens after the current layout pass.
        datePicker.post(() -> onPickerMeasured(orderController));
    }

    private void showWarning() {
        // A null check, since the inflated layout might lack the warning view.
        if (warningView != null) {
            warningView.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    private void setupFlightNumberField() {
        // The text is set before the watcher is added, so loading the initial value does not write
        // back to the order or notify the listener.
        flightNumberEdit.setText(getFlightNumberText());
        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    private void updateFlightNumberHeight() {
        // The old height is read before it is overwritten; flightNumberLayoutHeight is later used
        // as the animation target.
        ViewGroup.LayoutParams layoutParams = flightNumberLayout.getLayoutParams();
        flightNumberLayoutHeight = layoutParams.height;
        layoutParams.height = isPreOrderAvailable() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
        flightNumberLayout.setLayoutParams(layoutParams);
    }

    private String getFlightNumberText() {
        // In CREATED_ORDER the lookup order is updatedOrder, then the manager's current order,
        // then the order form. Null comes back when none apply.
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            OrderForm orderForm = OrderManager.getInstance().getOrderForm();
            if (orderForm != null) {
                return orderForm.getFlightNumber();
            }
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            if (updatedOrder != null) {
                return updatedOrder.getFlightNumber();
            }

            Order order = OrderManager.getInstance().getCurrentOrder();
            if (order != null) {
                return order.getFlightNumber();
            } else {
                OrderForm orderForm = OrderManager.getInstance().getOrderForm();
                if (orderForm != null) {
                    return orderForm.getFlightNumber();
                }
            }
        }

        return null;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In UNCREATED_ORDER the text is trimmed, upper-cased and stored in the form, so "
                // ab12 " becomes "AB12", and an empty string stays empty. The listener is then
                // notified.
                if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
                    setFlightNumberText(s.toString().trim().toUpperCase());

                    if (listener != null) {
                        listener.notifyChanged();
                    }
                } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
                    // In CREATED_ORDER an empty result is stored as null, and the listener is not
                    // notified.
                    if (updatedOrder != null) {
                        String flightNumber = s.toString().trim().toUpperCase();
                        updatedOrder.setFlightNumber(flightNumber.isEmpty() ? null : flightNumber);
                    }
                }
            }
        };
    }

    private Calendar getPreOrderDate() {
        // Any mode other than UNCREATED_ORDER, null included, goes through the created-order path,
        // which falls back to the form.
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        }

        return getPreOrderDateForCreatedOrder();
    }

    private Calendar getPreOrderDateForCreatedOrder() {
        try {
            DateFormatter dateFormatter = DateFormatter.getInstance();
            // Starts from the adjusted current time, so a missing stored time still gives a usable
            // date.
            Calendar orderDate = dateFormatter.adjustCalendar(dateFormatter.getCurrentCalendar(isCreatedOrder()));

            if (updatedOrder != null) {
                // isImmediate returns a Boolean that may be null; only an explicit false uses the
                // order's own time.
                if (updatedOrder.isImmediate() != null) {
                    if (!updatedOrder.isImmediate()) {
                        orderDate.setTime(updatedOrder.getOrderTime());
                        return orderDate;
                    }
                }
            }
        } catch (NullPointerException e) {
        }

        // A NullPointerException, including one from Calendar.setTime when the order time is null,
        // falls through to the form-based date, as does an immediate order.
        return getPreOrderDateForUncreatedOrder();
    }

    private Calendar getPreOrderDateForUncreatedOrder() {
        DateFormatter dateFormatter = DateFormatter.getInstance();
        Calendar orderDate = dateFormatter.adjustCalendar(dateFormatter.getCurrentCalendar(isCreatedOrder()));
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();

        // The stored time is used only for a non-immediate form with a time set; otherwise the
        // adjusted current time is returned.
        if (orderForm != null) {
            if (!orderForm.isImmediate()) {
                Date departureTime = orderForm.getOrderTime();
                if (departureTime != null) {
                    orderDate.setTime(departureTime);
                }
            }
        }

        PreOrderLog.logOrderDate(orderDate);

        return orderDate;
    }

    private void setCurrentPickerDate(Calendar date) {
        if (datePicker != null && date != null) {
            Calendar minDate = DateLimits.getMinDate();
            Calendar maxDate = DateLimits.getMaxDate(true);

            // The date is clamped into the bounds: a stored 09:00 with a minimum of 10:30 selects
            // 10:30. The clamped value is then written back as the departure time, so the order
            // matches what the picker shows.
            if (date.compareTo(minDate) < 0) {
                date = minDate;
            } else if (date.compareTo(maxDate) > 0) {
                date = maxDate;
            }

            datePicker.selectDate(date);
            setDepartureTime(date.getTime());
        }
    }

    private void setupSwitch() {
        final OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        // The checked state is set before the listener is replaced, so on the first call it does
        // not trigger the pre-order handlers. The switch is shown only for uncreated orders.
        preOrderSwitch.setChecked(!orderForm.isImmediate());
        preOrderSwitch.setVisibility(workMode == MenuCommentView.WorkMode.UNCREATED_ORDER ? View.VISIBLE : View.GONE);
        preOrderSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (isChecked) {
                setPreOrdersAllowed(orderForm);

                Bundle params = new Bundle();
                // Only enabling pre-order is logged, with an empty parameter bundle.
                Analytics.getInstance().logEvent("on_pre_order_check", params);
            } else {
                setPreOrdersNotAllowed(orderForm);
            }

            if (listener != null) {
                listener.notifyChanged();
            }
        });
    }

    private void setPreOrdersAllowed(OrderForm orderForm) {
        // The time is reset to the adjusted current moment, and the posted picker update then
        // clamps it up to the minimum and writes it back.
        orderForm.setImmediate(false);
        Date salesPreOrderTime = DateFormatter.getInstance()
                .adjustCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrder()))
                .getTime();
        orderForm.setOrderTime(salesPreOrderTime);
        schedulePickerDateUpdate();
        showViews();

        if (isPreOrderAvailable()) {
            animateFlightNumberLayout();
        }

        // The mutated form is handed back to the manager after the view changes.
        OrderManager.getInstance().setOrderForm(orderForm);
    }

    private void setPreOrdersNotAllowed(OrderForm orderForm) {
        // Turning pre-order off collapses the picker with animation and wipes the flight number.
        // In UNCREATED_ORDER, clearing the edit fires the watcher, which stores an empty string
        // and notifies. clearFlightNumber then stores null and notifies again, and the form's
        // number is finally set to null directly.
        orderForm.setImmediate(true);
        Date noPreOrderTime = DateFormatter.getInstance()
                .adjustCalendar(DateFormatter.getInstance().getCurrentCalendar(isCreatedOrder()))
                .getTime();
        orderForm.setOrderTime(noPreOrderTime);

        hideViews(true);
        flightNumberEdit.setText(null);
        clearFlightNumber();
        orderForm.setFlightNumber(null);

        OrderManager.getInstance().setOrderForm(orderForm);
    }

    private void clearFlightNumber() {
        AnimationUtils.animateHeight(rootView, flightNumberLayout, 0, true);
        setFlightNumberText(null);

        if (listener != null) {
            listener.notifyChanged();
        }
    }

    private void checkSwitch() {
        // The check avoids re-running the checked handler when the switch is already on.
        if (!preOrderSwitch.isChecked()) {
            preOrderSwitch.setChecked(true);
        }
    }

    private void setDepartureTime(Date date) {
        // Any other mode, null included, writes nothing.
        if (workMode == MenuCommentView.WorkMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == MenuCommentView.WorkMode.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    private void setUncreatedOrderDateTime(Date date) {
        OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        // Without a form the date is dropped and no one is notified.
        if (orderForm != null) {
            orderForm.setOrderTime(date);
            PreOrderLog.logSetOrderDate(date);

            if (listener != null) {
                listener.notifyChanged();
            }
        }
    }

    private void setCreatedOrderDateTime(Date date) {
        if (updatedOrder != null) {
            OrderModel orderModel = updatedOrder.getOrderModel();
            // The time is stored only with a date, an order model to format it, and a non-empty
            // formatted result. Otherwise the order is unchanged and the listener is not called.
            if (date != null && orderModel != null) {
                String formattedDate = DateFormats.format(date, orderModel);
                if (!formattedDate.isEmpty()) {
                    updatedOrder.setOrderTimeText(formattedDate);
                    updatedOrder.setOrderTime(date);

                    if (listener != null) {
                        listener.notifyChanged();
                    }
                }
            }
        }
    }

    private void setFlightNumberText(String text) {
        final OrderForm orderForm = OrderManager.getInstance().getOrderForm();
        // Silently ignored when there is no form.
        if (orderForm != null) {
            orderForm.setFlightNumber(text);
        }
    }

    private void showViews() {
        final OrderManager orderController = OrderManager.getInstance();

        // The warning becomes visible only for a confirmed order; otherwise its visibility is left
        // as it was.
        if (orderController.isOrderConfirmed()) {
            warningView.setVisibility(View.VISIBLE);
        }

        // Expands to pickerHeight, which is 0 until onPickerMeasured has run.
        AnimationUtils.animateHeight(rootView, datePicker, pickerHeight, true);
        divider.setVisibility(View.VISIBLE);
    }

    private void hideViews(boolean animate) {
        final OrderManager orderController = OrderManager.getInstance();

        // Mirror of showViews: the warning is hidden only for a confirmed order. The animate flag
        // decides whether the collapse is animated.
        if (orderController.isOrderConfirmed()) {
            warningView.setVisibility(View.GONE);
        }

        AnimationUtils.animateHeight(rootView, datePicker, 0, animate);
        divider.setVisibility(View.GONE);
    }

    private void onUncreatedOrderLoaded(OrderModel orderModel) throws Exception {
        showPicker();
    }

    private void onCreatedOrderLoaded(OrderModel orderModel) throws Exception {
        // The loaded model is stored first, so the later date write-back can format times.
        updatedOrder.setOrderModel(orderModel);
        showPicker();

        // Runs after showPicker has attached the switch listener, so if the form was immediate
        // this fires setPreOrdersAllowed on it. The switch and divider are then hidden, because a
        // created order is always treated as a pre-order here.
        preOrderSwitch.setChecked(true);
        preOrderSwitch.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
    }

    public void setListener(PreOrderListener listener) {
        this.listener = listener;
    }

    /**
     * Called after any change the host may need to re-read: flight number, order time or the
     * pre-order flag.
     */
    public interface PreOrderListener {
        void notifyChanged();
    }

    /**
     * Bounds for the pre-order picker. Both require a non-null order form from OrderManager.
     */
    public static class DateLimits {

        /**
         * The minimum is the adjusted current time, moved by the difference between the model's
         * UTC offset and the device offset, plus the order limit in minutes. Example: device
         * offset 180, model offset 240, limit 30: offset is 60 and the minimum is now plus 90
         * minutes. With no model, only the limit is added.
         */
        public static Calendar getMinDate() {
            final OrderForm orderForm = OrderManager.getInstance().getOrderForm();
            OrderModel orderModel = orderForm.getOrderModel();

            DateFormatter dateFormatter = DateFormatter.getInstance();
            Date currentDate = dateFormatter.adjustCalendar(Calendar.getInstance()).getTime();

            int offset = 0;

            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);

            int nativeOffset = dateFormatter.getOffsetMinutes(cal);
            if (orderModel != null) {
                int clientOffset = orderModel.getUtcOffset();
                if (clientOffset != nativeOffset) {
                    offset = clientOffset - nativeOffset;
                    cal.add(Calendar.MINUTE, offset);
                }
            }

            int orderLimit = OrderManager.getInstance().getOrderLimit();
            cal.add(Calendar.MINUTE, orderLimit);

            PreOrderLog.logMinDate(cal, offset);

            return cal;
        }

        /**
         * The maximum starts from the minimum. With withTimeLimit, second 60 of 23:59 rolls over
         * in the lenient default Calendar to midnight of the next day. Then getOrderCacheSize days
         * are added: a minimum on day D with size 2 gives midnight of D+3. Milliseconds are kept
         * from the minimum.
         */
        public static Calendar getMaxDate(boolean withTimeLimit) {
            Calendar cal = getMinDate();
            if (withTimeLimit) {
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 60);
            }

            OrderManager orderController = OrderManager.getInstance();
            cal.add(Calendar.DATE, orderController.getOrderCacheSize());

            PreOrderLog.logMaxDate(cal);

            return cal;
        }
    }

    /**
     * Debug messages about picker dates, sent through the shared error handler.
     */
    static class PreOrderLog {

        static void logOrderDate(Calendar cal) {
            // Uses the default locale and Date.toString, so the text follows device settings.
            ErrorHandlers.getInstance().logDebug(pickerClass, String.format("Get order date: %s", cal.getTime()));
        }

        static void logMaxDate(Calendar cal) {
            ErrorHandlers.getInstance().logDebug(pickerClass, String.format("Max date: %s", cal.getTime()));
        }

        static void logMinDate(Calendar cal, int clientOffsetDelta) {
            // Locale.US keeps the offset digits in ASCII whatever the device locale.
            ErrorHandlers.getInstance().logDebug(pickerClass, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", cal.getTime(), clientOffsetDelta));
        }

        static void logSetOrderDate(Date date) {
            ErrorHandlers.getInstance().logDebug(pickerClass, String.format("Set order date: %s", date));
        }
    }
}

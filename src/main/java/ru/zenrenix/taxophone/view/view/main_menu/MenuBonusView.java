/*
 * Lets an authorized client spend bonus balance on a taxi order, either the largest allowed amount
 * or an amount typed by hand. refresh() rebuilds the widgets from ClientManager's client info and
 * PaymentManager's payment options. The switch, the two radio items and the text input then write
 * the chosen amount back through setBonusCurrent, which stores it as the new-order bonus or the
 * existing-order bonus depending on displayMode. A TextWatcher clamps typed text to the computed
 * maximum, and done, outside tap, back press and detachment round the amount to the client's bonus
 * step before storing it. setDisplayMode should be called before refresh, because displayMode
 * decides which PaymentManager value is read and written.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import analytics.Analytics;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import io.reactivex.disposables.Disposable;

import helpers.NumberUtils;
import helpers.SpannableUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import orders.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import ru.zenrenix.taxophone.view.view.CustomRadioButtonItemView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import auth.AuthManager;
import clients.ClientManager;

import payment.PaymentManager;

import crewtypes.CrewTypeManager;

public class MenuBonusView extends BaseView {

    /**
     * Read once when the class loads. It is used both to allow the separator key in the input and,
     * in afterTextChanged, to turn it into "." before parsing.
     */
    private static final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * Used with matches(), so the whole text must end in a second dot after a decimal part:
     * "12.5." matches and group 1 keeps "12.5", which drops the stray extra separator.
     */
    private static final Pattern truncatedDecimalPattern = Pattern.compile("^(.+?\\..+)\\.");
    /**
     * Matches text made only of two or more zeros, such as "00" or "000". onTextChanged collapses
     * such text to a single "0".
     */
    private static final Pattern leadingZerosPattern = Pattern.compile("^0{2,}$");

    private ConstraintLayout rootLayout;
    private ImageView bonusIcon;
    private TextView bonusTitle;
    private TextView bonusCount;
    private SwitchCompat bonusSwitch;
    private EditText selectedValueInput;
    /**
     * One shared instance is kept so it can be removed and re-added around every programmatic
     * setText; otherwise those rewrites would re-enter afterTextChanged and clamp and store the
     * value again.
     */
    private TextWatcher valueTextWatcher;

    private TextView minLimitValue;
    private TextView minLimitMessage;
    
    private TextView maxHint;
    private TextView stepHint;
    private CustomRadioButtonItemView customUsageRadio;
    private CustomRadioButtonItemView maxUsageRadio;
    private TextView viewTitle;
    /**
     * Cleared after the first logged input event, so the typing analytics event fires at most once
     * per view instance.
     */
    private boolean firstInputPending = true;
    
    private BonusListener listener;
    private Disposable disposable;
    /**
     * Picks which PaymentManager bonus is read and written and how the maximum is computed. It
     * starts as UNCREATED_ORDER until setDisplayMode changes it.
     */
    private DisplayMode displayMode = DisplayMode.UNCREATED_ORDER;


    @SuppressWarnings("unused")
    public MenuBonusView(Context context) {
        super(context);
        setupView();
    }

    @SuppressWarnings("unused")
    public MenuBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    private void notifyBonusChangedByInput() {
        if (firstInputPending) {
            firstInputPending = false;
            Analytics.getInstance().logEvent("on_bonus_change_by_input", new Bundle());
        }
    }

    private void notifyBonusChecked() {
        Analytics.getInstance().logEvent("on_bonus_checked", new Bundle());
    }

    /**
     * When authorized and the client may use bonuses, shows the balance and sets both the stored
     * bonus and the input text to the computed maximum; otherwise clears the text and stores 0.
     * The setText calls reach the watcher when it is attached, which parses and stores the value
     * once more.
     */
    private void refreshBonusValue() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (AuthManager.getInstance().isAuthorized() && isBonusEnabledForClient()) {
            updateBonusCountText();
            bonusCount.setVisibility(VISIBLE);
            if (options != null) {
                setBonusCurrent(getComputedBonusMaxValue());
                selectedValueInput.setText(formatBonus(getComputedBonusMaxValue()));
            }
        } else {
            bonusCount.setText(null);
            bonusCount.setVisibility(INVISIBLE);
            selectedValueInput.setText(null);
            if (options != null) {
                setBonusCurrent(0);
            }
        }
    }

    /**
     * Inflation has to come first, because bindViews looks up children of the inflated layout. The
     * watcher is created here but only attached in updateBonusView.
     */
    private void setupView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_bonus_view, this, true);

        bindViews();
        ensureValueTextWatcher();

        setupBonusSwitchToggle();
        setupMaxUsageRadio();
        setupCustomUsageRadio();
    }

    /**
     * Starts unchecked and disabled; updateBonusView and onBonusSwitchChanged enable it once the
     * switch is on.
     */
    private void setupCustomUsageRadio() {
        customUsageRadio.setTitle(R.string.bonus_custom_usage_title);
        customUsageRadio.setChecked(false);
        customUsageRadio.setEnabled(false);
        customUsageRadio.setListener(this::selectCustomUsage);
    }

    /**
     * Same start state as the custom item: unchecked and disabled until the bonus switch is turned
     * on.
     */
    private void setupMaxUsageRadio() {
        maxUsageRadio.setTitle(R.string.bonus_max_usage_title);
        maxUsageRadio.setChecked(false);
        maxUsageRadio.setEnabled(false);
        maxUsageRadio.setListener(this::selectMaxUsage);
    }

    /**
     * Taps on the title toggle the switch; onBonusTitleClick checks that the switch is visible and
     * enabled first.
     */
    private void setupBonusSwitchToggle() {
        bonusTitle.setOnClickListener(this::onBonusTitleClick);
    }

    /**
     * Keys are limited to digits and the locale decimal separator, so "-" cannot be typed. Long
     * press is disabled, which keeps the selection and paste menu from opening. The input starts
     * hidden and is shown only in custom mode.
     */
    private void setupBonusInput() {
        selectedValueInput.setLongClickable(false);
        selectedValueInput.setKeyListener(DigitsKeyListener.getInstance("0123456789" + decimalSeparator));
        selectedValueInput.setOnEditorActionListener(getKeActionListener());
        selectedValueInput.setVisibility(GONE);
    }

    private void ensureValueTextWatcher() {
        if (valueTextWatcher == null) {
            valueTextWatcher = getCurrentValueTextWatcher();
        }
    }

    /**
     * For a new order the value goes to the new-order bonus and the listener is told. For an
     * existing order it goes to the order bonus with no listener call.
     */
    private void setBonusCurrent(double value) {
        if (displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setNewOrderBonus(value);
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            PaymentManager.getInstance().setOrderBonus(value);
        }
    }

    /**
     * setupBonusInput runs last because it configures the EditText bound just above.
     */
    private void bindViews() {
        rootLayout = findViewById(R.id.bonus_root_view);
        viewTitle = findViewById(R.id.view_title);
        bonusIcon = findViewById(R.id.bonus_icon);
        bonusTitle = findViewById(R.id.bonus_title);
        bonusCount = findViewById(R.id.bonus_count);
        bonusSwitch = findViewById(R.id.bonus_switch);
        selectedValueInput = findViewById(R.id.bonus_selected_value);
        stepHint = findViewById(R.id.bonus_step_hint);
        maxHint = findViewById(R.id.bonus_max_hint);
        minLimitMessage = findViewById(R.id.bonus_min_limit_msg);
        minLimitValue = findViewById(R.id.bonus_min_limit_value);
        maxUsageRadio = findViewById(R.id.bonus_view_max_usage);
        customUsageRadio = findViewById(R.id.bonus_view_custom_usage);

        setupBonusInput();
    }

    private boolean isBonusAllowed() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isBonusAllowed();
    }

    /**
     * On Done the watcher is detached so the formatted rewrite is not parsed and clamped again.
     * The value is snapped to the bonus step, shown with the money format, stored, and focus and
     * keyboard are dropped. Other editor actions return false so their default handling still
     * runs.
     */
    private boolean onEditorDone(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            selectedValueInput.removeTextChangedListener(valueTextWatcher);
            double bonusValue = getRoundedBonusValue();
            String nominalFormatPattern = PaymentManager.getInstance().getMoneyFormat();
            selectedValueInput.setText(String.format(nominalFormatPattern, bonusValue));
            setBonusCurrent(bonusValue);
            hideKeyboard(selectedValueInput);
            selectedValueInput.clearFocus();
            selectedValueInput.addTextChangedListener(valueTextWatcher);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turning the switch off clears the text, stores 0 and hides the controls. Turning it on
     * stores the maximum, refreshes value, visibility and hints, logs analytics and ends in
     * max-usage mode.
     */
    private void onBonusSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        PaymentManager.getInstance().getPaymentOptions().setUseBonus(isChecked);
        PaymentOptions pc = PaymentManager.getInstance().getPaymentOptions();
        if (!isChecked) {
            if (pc != null) {
                selectedValueInput.setText(null);
                setBonusCurrent(0);
                pc.setUseBonus(false);
            }
            hideBonusControls();
        } else {
            // For a new order the stored value ends as 0: this call and refreshBonusValue store
            // the maximum, but selectMaxUsage below then stores 0 with the max-usage flag set.
            setBonusCurrent(getComputedBonusMaxValue());
            if (isBonusEnabledForClient()) {
                refreshBonusValue();
                updateUsageVisibility();
                updateBonusHints();
            }
            notifyBonusChecked();

            // при включении бонуса устанавливать по умолчанию "Тратить бонусы максимально"
            selectMaxUsage();
        }
        // Enabling follows the switch only for clients allowed to use bonuses; otherwise the
        // controls keep their current enabled state.
        if (isBonusEnabledForClient()) {
            selectedValueInput.setEnabled(isChecked);
            maxUsageRadio.setEnabled(isChecked);
            customUsageRadio.setEnabled(isChecked);
        }
    }

    private void hideKeyboardForInput() {
        hideKeyboard(selectedValueInput);
    }

    /**
     * setChecked fires onBonusSwitchChanged when updateBonusView has attached that listener, so a
     * title tap behaves like a tap on the switch.
     */
    private void onBonusTitleClick(@SuppressWarnings("unused") View view) {
        if (bonusSwitch.getVisibility() == VISIBLE && bonusSwitch.isEnabled()) {
            bonusSwitch.setChecked(!bonusSwitch.isChecked());
        }
    }

    /**
     * Runs 300 ms after selectCustomUsage so the input is visible before it takes focus and the
     * keyboard opens.
     */
    private void focusBonusInput() {
        showKeyboard();

        selectedValueInput.requestFocus();
    }

    /**
     * The title is hidden when the view's context is a PaymentOptionsActivity and shown in any
     * other host.
     */
    private void updateTitle() {
        viewTitle.setText(R.string.select_payment_options_bonus);
        if (getContext() instanceof PaymentOptionsActivity) {
            viewTitle.setVisibility(GONE);
        } else {
            viewTitle.setVisibility(VISIBLE);
        }
    }

    /**
     * Restores the whole widget from client info and payment options. While the switch state and
     * input text are set, the switch listener and the watcher are detached so neither
     * onBonusSwitchChanged nor afterTextChanged runs; both are reattached before the mode-specific
     * radio selection.
     */
    private void updateBonusView() {
        Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.accent);
        bonusIcon.setImageDrawable(drawable);
        bonusTitle.setText(R.string.main_menu_bonus_title);
        bonusCount.setTextColor(ContextCompat.getColor(getContext(), R.color.vtm_info_text_color));
        if (isBonusAllowed()) {
            PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
            // The switch counts as on when use-bonus is set or a positive sum is already stored;
            // for example, use-bonus off with a sum of 150 still turns it on.
            boolean isChecked = options.isUseBonus() || options.getBonusSum() > 0;
            bonusSwitch.setVisibility(VISIBLE);
            bonusSwitch.setOnCheckedChangeListener(null);
            selectedValueInput.removeTextChangedListener(valueTextWatcher);
            bonusSwitch.setChecked(isChecked);
            bonusTitle.setVisibility(VISIBLE);
            selectedValueInput.setEnabled(isChecked);
            maxUsageRadio.setEnabled(isChecked);
            customUsageRadio.setEnabled(isChecked);
            updateSelectedBonusText();
            if(isChecked) {
                updateBonusHints();
            }
            bonusSwitch.setOnCheckedChangeListener(getOnCheckedChangeListener());
            selectedValueInput.addTextChangedListener(valueTextWatcher);
            // Runs after the watcher is reattached, so it only adjusts visibility and stores no
            // value itself.
            updateBonusInputState();
            //скрываем поле
            hideMinLimitViews();
            //Если это заказ который был создан ранее
            if(displayMode == DisplayMode.CREATED_ORDER) {
                //Если в качестве опции  включен "Тратить бонусы максимально", очищаем и скрываем их
                if(PaymentManager.getInstance().isOrderBonusUsed()&&(PaymentManager.getInstance().isMaxBonusSelected() ||
                                                                        options.getMaxBonusSum() == options.getBonusSum() || options.getMaxBonusSum() == getBonusMaxValue() || options.getBonusSum() == getBonusMaxValue())) {
                    // selectMaxUsage, for an existing order, stores the computed maximum as the
                    // order bonus and sets the max-for-order flags.
                    maxUsageRadio.setChecked(true);
                    selectMaxUsage();
                }else{ //в ином случае выбираем кастомные бонусы и отображаем актуальное значение бонусов
                    customUsageRadio.setChecked(true);
                    // For an existing order, selectCustomUsage fills the input with the stored
                    // order bonus, or with the computed maximum when that bonus is -1 or lower.
                    selectCustomUsage();
                }
            }else{
                // This branch only runs when OrderManager reports the order as deleted, which
                // getPreCost also requires before it returns a preliminary cost.
                if (OrderManager.getInstance().isOrderDeleted() && isBonusAllowed()) {
                    //если бонусы включены и введено 0 бонусов
                    if (isChecked && options.getBonusSum() == 0) {
                        //переключаем и прячем поле для ввода бонусов
                        maxUsageRadio.setChecked(true);
                        customUsageRadio.setChecked(false);
                        selectedValueInput.setVisibility(View.GONE);
                    }
                    //если бонусы включены и введено не 0 бонусов
                    else if (isChecked && options.getBonusSum() != 0) {
                        //переключаем и показываем поле для ввода бонусов
                        customUsageRadio.setChecked(true);
                        maxUsageRadio.setChecked(false);
                        selectedValueInput.setVisibility(View.VISIBLE);
                    }
                }
            }
            if(isChecked) {
                // refresh makes both radio items redraw their new checked state.
                maxUsageRadio.refresh();
                customUsageRadio.refresh();
            }
        } else {
            // Without bonus permission every usage control is hidden, and the minimum-limit
            // message explains why no bonus can be spent.
            bonusTitle.setVisibility(GONE);
            bonusSwitch.setVisibility(GONE);
            customUsageRadio.setVisibility(GONE);
            maxUsageRadio.setVisibility(GONE);
            selectedValueInput.setVisibility(GONE);
            maxHint.setVisibility(GONE);
            stepHint.setVisibility(GONE);
            updateMinLimitHints();
        }

        // The balance row follows client permission on its own, independent of the switch state.
        if(isBonusEnabledForClient()) {
            updateBonusCountText();
            bonusCount.setVisibility(VISIBLE);
        } else {
            bonusCount.setText(null);
            bonusCount.setVisibility(GONE);
        }
    }

    /**
     * Shows the mode's current bonus rounded to 2 places and formatted with the money format, or
     * clears the input when use-bonus is off. It does nothing when not authorized.
     */
    private void updateSelectedBonusText() {
        if (AuthManager.getInstance().isAuthorized()) {
            PaymentOptions pc = PaymentManager.getInstance().getPaymentOptions();
            if (pc.isUseBonus()) {
                if (PaymentManager.getInstance().getPaymentOptions() != null) {
                    double bonusValue = NumberUtils.round(getCurrentBonusValue(), 2);
                    String bonusFormatted = formatBonus(bonusValue);
                    selectedValueInput.setText(bonusFormatted);
                }
            } else {
                selectedValueInput.setText(null);
            }
        }
    }

    /**
     * Builds the step and maximum hints from client info. Each highlight span starts at the first
     * occurrence of the formatted number in the finished hint text and covers its length.
     */
    private void updateBonusHints() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        PaymentManager pm = PaymentManager.getInstance();

        if (clientInfo != null && isBonusEnabledForClient()) {
            double roundValue = clientInfo.getBonusRoundStep();
            String roundValueString = String.format(pm.getMoneyFormat(), roundValue);
            String hintWithRound = String.format(getResources().getString(R.string.bonus_slider_step_hint), roundValueString);

            //Если шаг бонуса указан, показываем его
            if (roundValue > 0 && clientInfo.isBonusStepShown()) {
                int fromIdx = hintWithRound.indexOf(roundValueString);
                int toIdx = fromIdx + roundValueString.length();
                int emphasisColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                stepHint.setText(SpannableUtils.highlight(hintWithRound, fromIdx, toIdx, emphasisColor));
                stepHint.setVisibility(VISIBLE);
            } else {
                stepHint.setText(null);
                stepHint.setVisibility(GONE);
            }
            // Если максимальное значение указано, то показывает его
            double maximumValue = clientInfo.getBonusMax();
            if (maximumValue > 0 &&
                    clientInfo.isBonusMaxShown()) {
                String maxValueString = String.format(pm.getMoneyFormat(), maximumValue);
                String maxValueHint = String.format(getResources().getString(R.string.activity_balance_bonus_max), maxValueString);
                int fromIdx = maxValueHint.indexOf(maxValueString);
                int toIdx = fromIdx + maxValueString.length();
                int emphasisColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);
                maxHint.setText(SpannableUtils.highlight(maxValueHint, fromIdx, toIdx, emphasisColor));
                maxHint.setVisibility(VISIBLE);
                // The maximum hint is placed under the input here. updateMinLimitHints places the
                // same view under the min-limit value instead, so whichever method ran last
                // decides its position.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);
                constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_selected_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                constraintSet.applyTo(rootLayout);
            } else {
                maxHint.setText(null);
                maxHint.setVisibility(GONE);
            }
        } else {
            stepHint.setText(null);
            stepHint.setVisibility(GONE);
            maxHint.setText(null);
            maxHint.setVisibility(GONE);
        }
    }

    /**
     * For a new order the max-usage flag is set and the new-order bonus is set to 0 rather than to
     * an amount. For an existing order the computed maximum is stored as the order bonus and the
     * for-order flags are raised.
     */
    private void selectMaxUsage() {
        maxUsageRadio.setChecked(true);
        customUsageRadio.setChecked(false);
        customUsageRadio.refresh();
        maxUsageRadio.refresh();
        selectedValueInput.setVisibility(GONE);
        selectedValueInput.setEnabled(false);
        hideKeyboard(selectedValueInput);
        if(displayMode == DisplayMode.UNCREATED_ORDER) {
            PaymentManager.getInstance().setMaxBonusUsage(true);
            PaymentManager.getInstance().setNewOrderBonus(0);
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            PaymentManager.getInstance().setMaxBonusUsage(true);
            PaymentManager.getInstance().setOrderBonus(getComputedBonusMaxValue());
            PaymentManager.getInstance().setUseMaxBonusForOrder(true);
            PaymentManager.getInstance().setMaxBonusForOrderChanged(true);
        }
    }

    /**
     * Shows the input only for clients allowed to use bonuses and prefills it. A stored order
     * bonus of -1 or lower counts as none, so the computed maximum is used. The prefill reaches
     * the watcher when it is attached, and that stores the value.
     */
    private void selectCustomUsage() {
        customUsageRadio.setChecked(true);
        maxUsageRadio.setChecked(false);
        maxUsageRadio.refresh();
        customUsageRadio.refresh();
        selectedValueInput.setVisibility(isBonusEnabledForClient() ? VISIBLE : GONE);
        selectedValueInput.setEnabled(true);
        if(displayMode == DisplayMode.UNCREATED_ORDER) {
            selectedValueInput.setText(formatBonus(getComputedBonusMaxValue()));
            if (listener != null) {
                listener.onBonusChanged();
            }
        } else {
            double corrBonuses = PaymentManager.getInstance().getOrderBonus();
            if(corrBonuses > -1) {
                selectedValueInput.setText(formatBonus(corrBonuses));
            } else {
                selectedValueInput.setText(formatBonus(getComputedBonusMaxValue()));
            }
        }
        // A no-argument Handler posts to the looper of the calling thread; the delay lets the
        // visibility change take effect before focus is requested.
        new Handler().postDelayed(this::focusBonusInput, 300);
        if(displayMode == DisplayMode.CREATED_ORDER) {
            PaymentManager.getInstance().setUseMaxBonusForOrder(false);
            PaymentManager.getInstance().setMaxBonusForOrderChanged(false);
        }
    }

    /**
     * Shown when bonuses are not allowed. A zero limit or an empty balance shows the no-bonus
     * text; otherwise the distance between balance and limit is shown. For example, limit 500 and
     * balance 320 show 180 plus a hint naming 500, while balance 700 shows 200 and no hint.
     */
    private void updateMinLimitHints() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        PaymentManager pm = PaymentManager.getInstance();

        if (clientInfo != null) {
            double minLimit = clientInfo.getBonusMinLimit();
            double currentBonuses = clientInfo.getBonusBalance();

            if (minLimit == 0 || currentBonuses <= 0) {
                minLimitValue.setText(R.string.no_bonus_str);
                minLimitValue.setVisibility(VISIBLE);
                minLimitValue.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_header_text_color));

                minLimitMessage.setVisibility(INVISIBLE);
                minLimitMessage.setVisibility(INVISIBLE);
                maxHint.setVisibility(GONE);
            } else {
                minLimitMessage.setText(R.string.bonus_min_limit_msg);
                minLimitValue.setTextColor(ContextCompat.getColor(getContext(), R.color.toolbar_title_text_color));

                if (currentBonuses > minLimit) {
                    String left = String.format(pm.getMoneyFormat(), currentBonuses - minLimit);
                    String minLimitReach = String.format(getResources().getString(R.string.bonus_min_limit_value), left);

                    minLimitValue.setText(minLimitReach);
                } else {
                    String left = String.format(pm.getMoneyFormat(), minLimit - currentBonuses);
                    String minLimitReach = String.format(getResources().getString(R.string.bonus_min_limit_value), left);

                    minLimitValue.setText(minLimitReach);

                    String leftHint = String.format(pm.getMoneyFormat(), minLimit);
                    String hintWithRound = String.format(getResources().getString(R.string.bonus_left_msg), leftHint);

                    int fromIdx = hintWithRound.indexOf(leftHint);
                    int toIdx = fromIdx + leftHint.length();
                    int emphasisColor = ContextCompat.getColor(getContext(), R.color.settings_text_color);

                    maxHint.setText(SpannableUtils.highlight(hintWithRound, fromIdx, toIdx, emphasisColor));
                    maxHint.setVisibility(VISIBLE);

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(rootLayout);
                    constraintSet.connect(R.id.bonus_max_hint, ConstraintSet.TOP, R.id.bonus_min_limit_value, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.bonus_hint_margin));
                    constraintSet.applyTo(rootLayout);
                }

                minLimitMessage.setVisibility(VISIBLE);
                minLimitValue.setVisibility(VISIBLE);

                // In the limit state the icon and balance are tinted with the order-history text
                // color instead of the accent used in updateBonusView.
                Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.ic_bonus, R.color.order_history_text_color);
                bonusIcon.setImageDrawable(drawable);
                bonusCount.setTextColor(ContextCompat.getColor(getContext(), R.color.order_history_text_color));
            }
        }
    }

    /**
     * The balance is rounded to 2 places before the money format is applied.
     */
    private void updateBonusCountText() {
        double countTotal = NumberUtils.round(getBonusTotalCount(), 2);
        String bonusCountStr = String.format(PaymentManager.getInstance().getMoneyFormat(), countTotal);
        bonusCount.setText(bonusCountStr);
    }

    /**
     * For an allowed client whose order is not reported deleted (an existing order), it returns
     * early and leaves visibility as it is. Otherwise it shows the input for custom mode and sets
     * the radios and step hint from client permission.
     */
    private void updateUsageVisibility() {
        if(isBonusEnabledForClient()) {
            if(!OrderManager.getInstance().isOrderDeleted())
                return;
            if(customUsageRadio.isChecked())
                selectedValueInput.setVisibility(VISIBLE);
        } else {
            selectedValueInput.setVisibility(GONE);
        }
        maxUsageRadio.setVisibility(isBonusEnabledForClient() ? VISIBLE : GONE);
        customUsageRadio.setVisibility(isBonusEnabledForClient() ? VISIBLE : GONE);
        stepHint.setVisibility(isBonusEnabledForClient() ? VISIBLE : GONE);
    }

    /**
     * Hides all usage controls when hasBonusAvailable is false; otherwise lets
     * updateUsageVisibility decide.
     */
    private void updateBonusInputState() {
        if (!hasBonusAvailable()) {
            hideBonusControls();
        } else {
            updateUsageVisibility();
        }
    }

    /**
     * A new order needs use-bonus set. An existing order also counts as having a bonus when a
     * positive sum is stored, even with use-bonus off.
     */
    private boolean hasBonusAvailable() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();

        if (options == null)
            return false;

        if (displayMode == DisplayMode.UNCREATED_ORDER)
            return options.isUseBonus();
        else
            return options.isUseBonus() || options.getBonusSum() > 0;
    }

    /**
     * The smaller of balance and payment limit: balance 800 and limit 500 give 500. It returns 0
     * without client info.
     */
    private double getBonusMaxValue() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return Math.min(clientInfo.getBonusBalance(), clientInfo.getBonusPaymentLimit());
        }
        return 0;
    }

    /**
     * Without client info the step defaults to 1, not 0, so getComputedBonusMaxValue still floors
     * to whole units.
     */
    private double getBonusSumRounding() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getBonusRoundStep();
        }
        return 1;
    }

    private double getBonusTotalCount() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.getBonusBalance();
        }
        return 0;
    }

    /**
     * For a new order: min(pre-cost, min(balance, limit)), floored to a step multiple by
     * subtracting the remainder. Pre-cost 437, balance 800, limit 500 and step 10 give 437,
     * remainder 7, result 430. A pre-cost of 0 gives 0. For an existing order: min(options max
     * sum, balance/limit cap), with no step rounding.
     */
    private double getComputedBonusMaxValue() {
        double result;
        if(displayMode == DisplayMode.UNCREATED_ORDER) {
            BigDecimal preCost = BigDecimal.valueOf(getPreCost());
            BigDecimal maxBonusValue = BigDecimal.valueOf(getBonusMaxValue());
            // BigDecimal.valueOf(double) uses the double's decimal string form, so a remainder
            // such as 437.5 modulo 10 gives exactly 7.5.
            BigDecimal valueComputed = BigDecimal.valueOf(Math.min(preCost.doubleValue(), maxBonusValue.doubleValue()));
            BigDecimal bonusRounding = BigDecimal.valueOf(getBonusSumRounding());

            if (bonusRounding.doubleValue() > 0) {
                BigDecimal remainder = valueComputed.remainder(bonusRounding);
                result = valueComputed.subtract(remainder).doubleValue();
            } else {
                result = valueComputed.doubleValue();
            }
        } else {
            PaymentOptions preCost = PaymentManager.getInstance().getPaymentOptions();
            if(preCost != null) {
                BigDecimal maxBonusValue = BigDecimal.valueOf(preCost.getMaxBonusSum());
                BigDecimal computedMax = BigDecimal.valueOf(getBonusMaxValue());
                result = BigDecimal.valueOf(Math.min(maxBonusValue.doubleValue(), computedMax.doubleValue())).doubleValue();
            } else
                result = 0;
        }
        return result;
    }

    /**
     * The watcher does the live checks while typing; step rounding is left to onEditorDone,
     * applyBonusSelection and onDetachedFromWindow.
     */
    private TextWatcher getCurrentValueTextWatcher() {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String sourceValue = s.toString();

                // The watcher is detached around the rewrite so "0" does not re-enter
                // onTextChanged.
                if (leadingZerosPattern.matcher(sourceValue).matches()) {
                    selectedValueInput.removeTextChangedListener(valueTextWatcher);
                    selectedValueInput.setText("0");
                    selectedValueInput.addTextChangedListener(valueTextWatcher);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turns the locale separator into ".", repairs the text, parses it, clamps it to
                // [0, computed maximum], stores it and writes the text back. The watcher stays
                // detached until after the try block, so none of these rewrites re-enter it.
                String value = s.toString();
                if (!value.isEmpty()) {
                    double maxCost = getComputedBonusMaxValue();
                    int bonusDecimals = PaymentManager.getInstance().getMoneyDecimals();
                    selectedValueInput.removeTextChangedListener(valueTextWatcher);
                    if (!decimalSeparator.equals(".")) {
                        value = value.replaceAll(decimalSeparator, ".");
                    }
                    boolean decimalValue = value.contains(".");

                    try {
                        if (decimalValue) {
                            // A doubled separator is collapsed: "12..5" becomes "12.5".
                            if (value.contains("..")) {
                                value = value.replace("..", ".");
                            }
                            // With zero money decimals a trailing separator is dropped: "12."
                            // becomes "12".
                            if (bonusDecimals == 0 && value.endsWith(".")) {
                                value = value.substring(0, value.length() - 1);
                            }
                            // One surplus fraction digit is dropped: with 2 decimals "12.345"
                            // becomes "12.34". Only the last character is removed on each pass.
                            if (bonusDecimals > 0 && value.substring(value.indexOf(".") + 1).length() >= bonusDecimals + 1) {
                                value = value.substring(0, value.length() - 1);
                            }

                            Matcher m = truncatedDecimalPattern.matcher(value);
                            if (m.matches() && m.groupCount() == 1) {
                                value = m.group(1);
                            }
                            // The value is rounded to 2 places before clamping. With a maximum of
                            // 430, typing 450.5 replaces the text with the formatted 430 and
                            // stores 430.
                            double dVal = NumberUtils.round(Double.parseDouble(value), 2);
                            if (dVal > maxCost) {
                                selectedValueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), maxCost));
                                setBonusCurrent(maxCost);
                            } else if (dVal < 0) {
                                selectedValueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), 0d));
                                setBonusCurrent(0);
                            } else {
                                // The parsed value is stored, but the typed text is kept and
                                // written back with the locale separator restored.
                                setBonusCurrent(dVal);
                                if (!decimalSeparator.equals(".")) {
                                    value = value.replaceAll("\\.", decimalSeparator);
                                    selectedValueInput.setText(value);
                                } else {
                                    selectedValueInput.setText(value);
                                }
                            }
                        } else {
                            // Values beyond int range make parseInt throw and fall into the catch
                            // below, which clears the field.
                            int iVal = Integer.parseInt(value);
                            if (iVal > maxCost) {
                                selectedValueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), maxCost));
                                setBonusCurrent(maxCost);
                            } else if (iVal < 0) {
                                selectedValueInput.setText(String.format(PaymentManager.getInstance().getMoneyFormat(), 0d));
                                setBonusCurrent(0);
                            } else {
                                setBonusCurrent(iVal);
                            }
                            // Each rewrite puts the caret at the end of the text.
                            selectedValueInput.setSelection(selectedValueInput.getText().length());
                        }
                    } catch (NumberFormatException e) {
                        // Text that cannot be parsed, such as a lone separator, clears the field;
                        // the stored bonus keeps its previous value.
                        selectedValueInput.setText("");
                    }
                    selectedValueInput.addTextChangedListener(valueTextWatcher);
                    // Focus separates typing from programmatic setText, so only edits made by the
                    // user are logged.
                    if (selectedValueInput.hasFocus()) {
                        notifyBonusChangedByInput();
                    }
                }
                // This also runs for empty text, in which case it does nothing.
                if (selectedValueInput.getText() != null && selectedValueInput.getText().length() > 0) {
                    selectedValueInput.setSelection(selectedValueInput.getText().length());
                }
            }
        };
    }

    /**
     * Gives the same result as isBonusAllowed: false without client info, otherwise the client's
     * bonus permission.
     */
    private boolean isBonusEnabledForClient() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            return clientInfo.isBonusAllowed();
        }

        return false;
    }

    private String formatBonus(double value) {
        return String.format(PaymentManager.getInstance().getMoneyFormat(), value);
    }

    private TextView.OnEditorActionListener getKeActionListener() {
        return this::onEditorDone;
    }

    private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return this::onBonusSwitchChanged;
    }

    /**
     * Returns a cost only when the order is reported deleted and both preliminary info and a
     * selected crew type exist. Otherwise it returns 0, which makes the new-order maximum 0.
     */
    private double getPreCost() {
        if(OrderManager.getInstance().isOrderDeleted()) {
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
            if (preliminaryInfo != null && selectedCrewType != null) {
                return preliminaryInfo.getCostFor(selectedCrewType).getCost();
            }
        }
        return 0;
    }

    /**
     * Reads the value that setBonusCurrent wrote for the current mode.
     */
    public double getCurrentBonusValue() {
        if(displayMode == DisplayMode.UNCREATED_ORDER)
            return PaymentManager.getInstance().getNewOrderBonus();
        else
            return PaymentManager.getInstance().getOrderBonus();
    }

    /**
     * Snaps the current bonus to a step multiple, half up, without going above the computed
     * maximum; a multiple of 0 is raised to one step. When nothing fits in custom mode, use-bonus
     * is switched off in the payment options as a side effect and 0 is returned.
     */
    private double getRoundedBonusValue() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        PaymentOptions pc = PaymentManager.getInstance().getPaymentOptions();
        if (clientInfo != null && pc != null) {
            if (!pc.isUseBonus() && pc.getBonusSum() <= 0)
                return 0;
            BigDecimal value = BigDecimal.valueOf(getCurrentBonusValue());
            BigDecimal bonusRoundMin = BigDecimal.valueOf(clientInfo.getBonusRoundStep());

            if (bonusRoundMin.doubleValue() > 0) {
                BigDecimal maxValue = BigDecimal.valueOf(getComputedBonusMaxValue());
                // The quotient keeps the dividend's scale, so intValue drops the fraction: 437
                // divided by step 10 gives 43.7, and 43.
                int multiplicity = value.divide(bonusRoundMin, RoundingMode.HALF_UP).intValue();
                BigDecimal remainder = value.remainder(bonusRoundMin);
                if (remainder.doubleValue() != 0) {
                    // Half a step (5 for step 10) decides the direction: 437 gives 440 when the
                    // maximum allows it, while 433 gives 430.
                    BigDecimal minMultiplicity = bonusRoundMin.divide(BigDecimal.valueOf(2), RoundingMode.HALF_UP);
                    if (remainder.doubleValue() >= minMultiplicity.doubleValue()) {
                        BigDecimal roundedRight = bonusRoundMin.multiply(BigDecimal.valueOf(multiplicity + 1));
                        if(roundedRight.doubleValue() <= maxValue.doubleValue())
                            return roundedRight.doubleValue();
                        else {
                            // When rounding up exceeds the maximum, the lower multiple is tried, at
                            // least 1 step: value 497, step 10 and maximum 495 give 490.
                            BigDecimal roundedLeft = bonusRoundMin.multiply(BigDecimal.valueOf(Math.max(value.divide(bonusRoundMin, 0, RoundingMode.FLOOR).intValue(), 1)));
                            if(roundedLeft.doubleValue() <= maxValue.doubleValue())
                                return roundedLeft.doubleValue();
                            else if(!maxUsageRadio.isChecked())
                                pc.setUseBonus(false);
                        }
                    } else {
                        // A value below one step is raised to one step: value 3 with step 10 gives
                        // 10, provided 10 does not exceed the maximum.
                        BigDecimal roundedLeft = bonusRoundMin.multiply(BigDecimal.valueOf(Math.max(multiplicity, 1)));
                        if(roundedLeft.doubleValue() <= maxValue.doubleValue())
                            return roundedLeft.doubleValue();
                        else if(!maxUsageRadio.isChecked())
                            pc.setUseBonus(false);
                    }
                } else if (multiplicity == 0) {
                    // A zero remainder with zero multiplicity means the value is 0.
                    if(!maxUsageRadio.isChecked())
                        pc.setUseBonus(false);
                } else if (multiplicity > 0 && remainder.doubleValue() == 0) {
                    return value.doubleValue();
                }
            } else {
                // Without a positive step the value is only clamped to the computed maximum; a
                // value of 0 in custom mode switches use-bonus off.
                if (value.doubleValue() != 0) {
                    return Math.min(value.doubleValue(), getComputedBonusMaxValue());
                } else if (!maxUsageRadio.isChecked())
                    pc.setUseBonus(false);
            }
            return 0;
        }
        return 0;
    }

    /**
     * Hides the input, both radio items and both hints without changing any stored bonus.
     */
    private void hideBonusControls() {
        selectedValueInput.setVisibility(GONE);
        maxUsageRadio.setVisibility(GONE);
        customUsageRadio.setVisibility(GONE);
        stepHint.setVisibility(GONE);
        maxHint.setVisibility(GONE);
        stepHint.setVisibility(GONE);
    }

    /**
     * Only the two min-limit views are hidden; maxHint, which they share with the maximum hint,
     * stays as it is.
     */
    private void hideMinLimitViews() {
        minLimitMessage.setVisibility(GONE);
        minLimitValue.setVisibility(GONE);
    }

    @Keep
    public enum DisplayMode {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * Returns true and notifies the listener only when a listener is set and the input is focused
     * and shown.
     */
    public boolean confirmBonus() {
        if (listener != null) {
            if (isKeyboardShown()) {
                listener.onBonusConfirmed();
                return true;
            }
        }
        return false;
    }

    /**
     * Max mode stores the computed maximum, and custom mode stores the step-rounded value. Nothing
     * is written when use-bonus is off, and the rounding may itself switch use-bonus off.
     */
    public void applyBonusSelection() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isUseBonus()) {
            double resultValue = maxUsageRadio.isChecked() ? getComputedBonusMaxValue() : getRoundedBonusValue();
            setBonusCurrent(resultValue);
        }
    }

    /**
     * A view that is not VISIBLE is not rebuilt, so its widgets keep their previous state.
     */
    @Override
    public void refresh() {
        if (getVisibility() == VISIBLE) {
            updateBonusView();
            updateTitle();
        }
    }

    /**
     * The rounded value is stored on detach. For a new order in max mode the current bonus is 0
     * and rounds to 0, so it stays 0.
     */
    @Override
    protected void onDetachedFromWindow() {
        hideKeyboard(selectedValueInput);
        setBonusCurrent(getRoundedBonusValue());

        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Only records the mode; call refresh afterwards so the widgets reflect it.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public void setListener(BonusListener listener) {
        this.listener = listener;
    }

    /**
     * Posted on the input's own queue, so the hide runs 500 ms later on the UI thread.
     */
    public void scheduleKeyboardHide() {
        selectedValueInput.postDelayed(this::hideKeyboardForInput, 500);
    }

    /**
     * onBonusChanged comes from setBonusCurrent for new orders and from both mode selections;
     * onBonusConfirmed comes from confirmBonus.
     */
    public interface BonusListener {
        void onBonusConfirmed();
        void onBonusChanged();
    }

    /**
     * A tap outside ends the amount's typing and keeps the amount.
     */
    public void onOutsideClick() {
        hideKeyboard(selectedValueInput);
        selectedValueInput.clearFocus();
        // Stores the final amount, so a typed value is snapped to the step as it is on Done.
        applyBonusSelection();
    }

    /**
     * Back while the amount is typed ends the typing; true when it did.
     */
    public boolean handleBackPress() {
        if (!isKeyboardShown()) {
            return false;
        }
        onOutsideClick();
        return true;
    }

    /**
     * The keyboard is inferred from focus and visibility of the input, not from the input method's
     * actual state.
     */
    private boolean isKeyboardShown() {
        return selectedValueInput.hasFocus() && selectedValueInput.isShown();
    }
}

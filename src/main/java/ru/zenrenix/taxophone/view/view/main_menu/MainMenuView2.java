/*
 * Drives the order screen's bottom panel: a payment tab, a requirements tab, a comment field, an
 * add-tech button and a footer button whose label and tap action follow the order state. The
 * constructor inflates the layout, wires the views and subscribes to five reactive streams from
 * singleton managers. Each stream handler redraws through refreshMenu, which recomputes appMode
 * first and then redraws tabs, icons, comment, footer handler and tab colors. The pair (appMode,
 * displayingType) picks nearly every branch, and the nested FooterButtonTexts builds price and
 * address titles. Actions go to a host-supplied MainMenuListener, and clearSubscriptions stops the
 * streams.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import address.AddressInfo;

import analytics.Analytics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import auth.AuthManager;

import clients.ClientManager;

import config.AppConfig;

import crewresults.CrewTypesResult;

import crewtypes.CrewTypeManager;

import formatting.DateFormatter;

import java.util.Date;
import java.util.List;

import errors.ErrorHandlers;

import menu.AppMode;
import menu.DisplayingType;

import orders.OrderManager;

import payment.PaymentManager;

import radius.RadiusChecker;

import lf.CrewRepository;

import responses.ResponseChecker;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransport;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

import settings.AppSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * isMenuActive() and hideKeyboard(...) are not defined here and come from BaseMenuView.
 * refreshMenu overrides the base method, so the base class or the host can also trigger a full
 * redraw through it.
 */
public class MainMenuView2 extends BaseMenuView {

    /**
     * The view fields below are assigned once in initViews from the inflated layout and are never
     * replaced afterwards.
     */
    private View paymentOptionsTab;
    private TextView paymentSubtitleText;
    private View requirementsTab;
    private TextView preOrderTimeText;
    private TextView requirementsCountText;
    private TextView requirementsLabel;
    private TextView flightNumberText;
    private TextView paymentTypeText;
    private EditText commentEdit;
    private ImageView paymentIcon;
    private ImageView paymentIconBackground;

    private ImageView requirementsIcon;
    private ImageView requirementsIconBackground;

    /**
     * Groups toggle several layout children at once. Most modes set them INVISIBLE so the tab row
     * keeps its size, and only some special-transport panels use GONE.
     */
    private Group paymentOptionsGroup;
    private Group requirementsGroup;

    private View tabsSeparator;
    private View footerSeparator;
    /**
     * Container of the two tabs. updateConstraints moves its guideline, and tab logic,
     * setCompactMode and hideAllTabs toggle its visibility. Its height also feeds buttonsHeight.
     */
    private ConstraintLayout additionalButtons;

    /**
     * Footer button whose label comes from updateFooterButtonText and whose listener comes from
     * updateFooterClickListener. A null listener leaves it tappable but without effect.
     */
    private FooterButtonView footerButton;
    private Button addTechButton;
    /**
     * Holds every subscription made in subscribeToUpdates so that clearSubscriptions can end them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Starts unspecified and changes only through setCurrentAppMode, which
     * updateSpecialTransportMode and updateAppMode call during refreshMenu. Tabs, comment, footer
     * and guideline all branch on it.
     */
    private AppMode appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
    /**
     * The panel that is open. It is set through setDisplayingType by click handlers and from
     * outside. Several switches read its ordinal, so the enum's declaration order is part of this
     * class's behavior.
     */
    private DisplayingType displayingType = DisplayingType.NOTHING_SELECTED;

    /**
     * Null until setListener is called. Most calls to it are guarded, so before that point taps
     * and refreshes skip the host's work.
     */
    private MainMenuListener listener;
    /**
     * One-shot request set by setUseAnimation. updateTabsVisibility clears it when it shows the
     * fast-mode or full-mode panel, so each request shows at most one panel.
     */
    private boolean useAnimation;
    /**
     * Heights cached by measureButtonsHeight and reported by the two getters outside special
     * transport. Zero means the value has not been measured yet.
     */
    private int withoutButtonsHeight;
    private int buttonsHeight;

    /**
     * Callbacks the host implements. Only canOpenSpecialTransport returns a value, and that value
     * gates onAvailableTransportClick. Most calls are guarded by a null check, and several
     * handlers also skip their analytics or local state change when no host is set.
     */
    public interface MainMenuListener {

        void showFullModePanel();

        void showPreOrderDialog();

        void openCommentEditor();

        void showPreviousPage();

        void onBonusConfirmed();

        void setCrewTypesEnabled(boolean enabled);

        void openPreOrderTime();

        void openEditAddress();

        void setDisplayedType(DisplayingType newType);

        void onInitialized();

        void clearSpecialTransport();

        void openPhoneInput();

        boolean canOpenSpecialTransport();

        void clearPreOrderTime();

        void showFastModePanel();

        void setPagerState(boolean state);

        void openCrewTypes();

        void openEntrancePage();

        void openCodeInput();

        void resetSpecialTransport();

        void showMenu();

    }

    /**
     * Runs all view setup at once. No listener exists yet, so the
     * setCrewTypesSelectionEnabled(false) inside initViews reaches nobody, and the host learns of
     * crew selection state only after setListener and a later refresh.
     */
    public MainMenuView2(Context context) {
        super(context);
        initViews();
    }

    /**
     * Order matters here. The layout is inflated into this view before any findViewById, the tab
     * views are found before setupTabClickListeners attaches to them, and commentEdit is found
     * before setupCommentField. The three disabling calls set gray tints and remove the tab
     * listeners until a refresh reports loaded data.
     */
    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_tabs_and_button_view, this, true);

        additionalButtons = (ConstraintLayout) findViewById(R.id.additional_buttons);

        findPaymentViews();

        findRequirementsViews();

        findGroupsAndInputs();

        initTechButton();

        setupTabClickListeners();

        setupCommentField();

        setCrewTypesSelectionEnabled(false);

        setPaymentOptionsTabEnabled(false);

        setRequirementsTabEnabled(false);

        // The stream handlers call refreshMenu, or refreshUi and refreshMenu on some paths.
        // Results arrive through observeOn on the main thread. The separators are found after this
        // step.
        subscribeToUpdates();

        findSeparators();
    }

    /**
     * Only stores the value. Nothing is redrawn until refreshMenu runs, and updateAppMode reads
     * this field, so the order of setting it and refreshing decides which mode is computed.
     */
    public void setDisplayingType(DisplayingType type) {
        this.displayingType = type;
    }

    /**
     * Special transport mode needs both the enabled flag and the available flag. The combined
     * result is written back through setSpecialTransportFlag before the mode is chosen. Example:
     * enabled true and available false writes false and falls through to updateAppMode.
     */
    private void updateSpecialTransportState() {
        AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.isSpecialTransportEnabled()
                && appConfig.isSpecialTransportAvailable()) {
            appConfig.setSpecialTransportFlag(true);
            updateSpecialTransportMode();
        } else {
            appConfig.setSpecialTransportFlag(false);
            updateAppMode();
        }
    }

    /**
     * Delegates to FooterButtonTexts.setDiscountFooter, which returns at once unless
     * displayingType is BONUS_SELECT or CODE_INPUT. For any other panel this call changes nothing.
     */
    public void refreshFooterState() {
        FooterButtonTexts.setDiscountFooter(footerButton, displayingType);
    }

    /**
     * Full redraw entry point used by the stream handlers and most click handlers. It does nothing
     * while isMenuActive() is false. Mode selection runs first because refreshUi,
     * updateCommentVisibility and both footer steps branch on the appMode it sets. Tab colors are
     * animated last, from the final displayingType.
     */
    @Override
    public void refreshMenu() {
        if (!isMenuActive()) {
            return;
        }

        if (listener != null) {
            // Called on every refresh before the mode is recomputed, not only once.
            listener.onInitialized();
        }

        updateSpecialTransportState();
        refreshUi();
        updateCommentVisibility();
        updateFooterClickListener();
        updateTabAnimations();
    }

    /**
     * Redraws tab content without touching the footer. Visibility runs first, then the payment and
     * requirements tabs are enabled from fresh manager state, and the guideline is applied last so
     * it follows the visibility just set. This method does not check isMenuActive, so
     * onOrderInfoUpdated can run it while the menu is inactive.
     */
    private void refreshUi() {
        updateTabsVisibility();
        updatePaymentIcons();
        updateRequirementsCount();
        updateEstimatedTime();
        updateOrderComment();

        // A null or failed result is handled inside updateCrewTypesEnabled, which then disables
        // crew type selection.
        CrewTypesResult crewTypesResult = CrewTypeManager.getInstance().getCrewTypesResult();
        updateCrewTypesEnabled(crewTypesResult);

        List<Requirement> requirementsInfo = CrewRepository.getInstance().getRequirements(CrewTypeManager.getInstance().getSelectedType());
        OrderPreliminaryInfo tariffInfo = OrderManager.getInstance().getPreliminaryInfo();

        // The payment tab is enabled only when the preliminary info is a successful response and
        // both cash and cards are allowed. Example: cash allowed but cards not gives false, which
        // grays the icon and removes the tab's click listener.
        boolean isPaymentEnabled = isPaymentEnabled(
                tariffInfo,
                PaymentManager.getInstance().getPaymentOptions().isCashAllowed(),
                PaymentManager.getInstance().getPaymentOptions().isCardAllowed()
        );
        setPaymentOptionsTabEnabled(isPaymentEnabled);

        boolean isRequirementsEnabled = isRequirementsEnabled(
                requirementsInfo,
                crewTypesResult,
                tariffInfo
        );
        setRequirementsTabEnabled(isRequirementsEnabled);

        if (listener != null) {
            // The pager is unlocked only when both tabs are enabled. If either tab is disabled,
            // the host receives false.
            listener.setPagerState(isPaymentEnabled && isRequirementsEnabled);
        }

        updateConstraints();
    }

    /**
     * Picks the footer button click handler for the current mode and displayed panel.
     */
    private void updateFooterClickListener() {
        // The managers are captured and passed into the lambdas, but the handlers call their
        // methods only when tapped, so each tap reads the state at tap time, not the state when
        // this listener was built.
        OrderManager orderManager = OrderManager.getInstance();
        CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();
        AppConfig appConfig = AppConfig.getInstance();
        // Logs the pairing that selects the handler, in the form "APP_IN_FAST_MODE ->
        // NOTHING_SELECTED".
        String message = appMode.name() + " -> " + displayingType.name();
        ErrorHandlers.getInstance().logDebug(MainMenuView2.class, message);
        // The label is refreshed first, so the text and the handler chosen below always come from
        // the same appMode and displayingType.
        updateFooterButtonText();

        switch (appMode) {
            // In the middle screen most panels move the flow forward instead of creating an order.
            // The default branch covers NOTHING_SELECTED and every panel not listed, and it goes
            // to onCreateOrderClick.
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                        footerButton.setClickListener(
                                v -> onCrewSelectionButtonClick(orderManager, crewTypeManager, v)
                        );
                        break;
                    // The three option panels share one handler, which closes the panel through
                    // the host after the login, radius and route checks.
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case SELECTING_PRE_ORDER_TIME:
                        footerButton.setClickListener(v -> onNextButtonClick(orderManager, v));
                        break;
                    case ADDING_COMMENT:
                        footerButton.setClickListener(this::onAddCommentClick);
                        break;
                    case ADDING_PHONE:
                        footerButton.setClickListener(this::onAddPhoneClick);
                        break;
                    case EDITING_ALL_ADDRESS:
                        footerButton.setClickListener(this::onAddressTabClick);
                        break;
                    case PARTNER:
                        footerButton.setClickListener(this::onFooterRecalcClick);
                        break;
                    case CODE_INPUT:
                        footerButton.setClickListener(this::onCodeClick);
                        break;
                    case BONUS_SELECT:
                        footerButton.setClickListener(this::onBonusSelectClick);
                        break;
                    case ADDING_ENTRANCE:
                        footerButton.setClickListener(this::onEntranceFooterClick);
                        break;
                    default:
                        footerButton.setClickListener(
                                v -> onCreateOrderClick(orderManager, crewTypeManager, v)
                        );
                        break;
                }
                break;
            // Final screen and fast mode share one decision. The create-order family of handlers
            // applies only while another order node can still be added.
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE:
                // Room for another order means the node count is below the maximum and either
                // multiple orders are allowed or the count is not exactly 1. Example: maximum 3,
                // multiple orders off, count 1 gives false, so the footer gets onCommentClick;
                // count 0 gives true. updateFooterButtonText tests the exact negation to show the
                // my-orders label, so label and action stay paired.
                if (orderManager.getOrderNodeCount() < orderManager.getMaxOrderCount()
                        && (orderManager.isMultipleOrdersAllowed()
                        || orderManager.getOrderNodeCount() != 1)
                ) {
                    DisplayingType type = displayingType;
                    if (type == DisplayingType.SELECTING_CREW_TYPE) {
                        footerButton.setClickListener(this::onCrewTypeClick);
                    } else if (type == DisplayingType.SELECTING_PAYMENT_OPTIONS
                            || type == DisplayingType.SELECTING_REQUIREMENTS
                    ) {
                        // Outside the service radius the footer keeps no listener, so taps do
                        // nothing. updateFooterButtonText shows the not-in-radius message in the
                        // same case.
                        if (!RadiusChecker.getInstance().isInRadius(false)) {
                            footerButton.setClickListener(null);
                        } else {
                            footerButton.setClickListener(getCreateOrderClickListener());
                        }
                    } else if (type == DisplayingType.ADDING_COMMENT) {
                        footerButton.setClickListener(this::onAdditionalCommentClick);
                    } else if (type == DisplayingType.ADDING_PHONE) {
                        footerButton.setClickListener(this::onPhoneTabClick);
                    } else if (type == DisplayingType.EDITING_ALL_ADDRESS) {
                        footerButton.setClickListener(this::onEditAddressClick);
                    } else if (type == DisplayingType.NOTHING_SELECTED) {
                        footerButton.setClickListener(getCreateOrderClickListener());
                    } else if (type == DisplayingType.CODE_INPUT) {
                        footerButton.setClickListener(this::onCodeInputClick);
                    } else if (type == DisplayingType.BONUS_SELECT) {
                        footerButton.setClickListener(this::onBonusClick);
                    } else if (type == DisplayingType.ADDING_ENTRANCE) {
                        footerButton.setClickListener(this::onEntranceTabClick);
                    } else if (!RadiusChecker.getInstance().isInRadius(false)) {
                        footerButton.setClickListener(null);
                    } else {
                        footerButton.setClickListener(getCreateOrderClickListener());
                    }
                } else {
                    footerButton.setClickListener(this::onCommentClick);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                // This switch uses the numeric ordinal of DisplayingType, so its branches depend
                // on the enum's declaration order. Reordering or inserting constants moves panels
                // between handlers. It handles the ordinals that updateSpecialTransportMode keeps,
                // plus 0. For any other value the previous click listener stays attached.
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setClickListener(this::onSpecialTransportClick);
                        break;
                    case 21:
                        footerButton.setClickListener(this::onTransportCancelClick);
                        break;
                    case 0:
                    case 9:
                    case 10:
                        footerButton.setClickListener(v -> onSpecialRequestClick(appConfig, v));
                        break;
                    case 11:
                        footerButton.setClickListener(this::onSpecialCrewClick);
                        break;
                    case 6:
                        footerButton.setClickListener(
                                v -> onAvailableTransportClick(appConfig, orderManager, v)
                        );
                        break;
                    case 7:
                        footerButton.setClickListener(
                                v -> onSpecialTransportResetClick(appConfig, orderManager, v)
                        );
                        break;
                    case 8:
                        footerButton.setClickListener(v -> onSpecialTransportRecalcClick(appConfig, v));
                        break;
                    case 12:
                        footerButton.setClickListener(v -> onSpecialTransportSelectClick(appConfig, v));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Animates the tab colors for the open panel. The selected tab's background goes from the
     * transparent layer to the literal color value and its label toward the accent color, while
     * the other tab's colors move the opposite way. Each tab stacks a foreground and a background
     * icon, and their alpha values swap so one of the pair shows. With no tab panel open, both
     * tabs get the same background animation and both foreground icons show.
     */
    private void updateTabAnimations() {
        int transparentColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);
        switch (displayingType) {
            case SELECTING_PAYMENT_OPTIONS:
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, transparentColor, 0xFFFFFF);
                AnimationUtils.animateBackgroundColor(requirementsTab, 0xFFFFFF, transparentColor);
                AnimationUtils.animateTextColor(paymentTypeText, secondaryColor, accentColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, accentColor, secondaryColor);
                AnimationUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                AnimationUtils.animateBackgroundColor(requirementsCountText, accentColor, secondaryColor);
                AnimationUtils.animateAlpha(paymentIcon, 1.0f);
                AnimationUtils.animateAlpha(paymentIconBackground, 0.0f);
                AnimationUtils.animateAlpha(requirementsIcon, 0.0f);
                AnimationUtils.animateAlpha(requirementsIconBackground, 1.0f);
                break;
            case SELECTING_REQUIREMENTS:
                AnimationUtils.animateBackgroundColor(requirementsTab, transparentColor, 0xFFFFFF);
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, 0xFFFFFF, transparentColor);
                AnimationUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, accentColor, secondaryColor);
                AnimationUtils.animateTextColor(requirementsLabel, secondaryColor, accentColor);
                AnimationUtils.animateBackgroundColor(requirementsCountText, secondaryColor, accentColor);
                AnimationUtils.animateAlpha(requirementsIcon, 1.0f);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0.0f);
                AnimationUtils.animateAlpha(paymentIcon, 0.0f);
                AnimationUtils.animateAlpha(paymentIconBackground, 1.0f);
                break;
            default:
                AnimationUtils.animateBackgroundColor(requirementsTab, transparentColor, 0xFFFFFF);
                AnimationUtils.animateBackgroundColor(paymentOptionsTab, transparentColor, 0xFFFFFF);
                AnimationUtils.animateTextColor(paymentTypeText, accentColor, secondaryColor);
                AnimationUtils.animateTextColor(paymentSubtitleText, accentColor, secondaryColor);
                AnimationUtils.animateTextColor(requirementsLabel, accentColor, secondaryColor);
                AnimationUtils.animateBackgroundColor(requirementsCountText, secondaryColor, accentColor);
                AnimationUtils.animateAlpha(paymentIcon, 1.0f);
                AnimationUtils.animateAlpha(paymentIconBackground, 0.0f);
                AnimationUtils.animateAlpha(requirementsIcon, 1.0f);
                AnimationUtils.animateAlpha(requirementsIconBackground, 0.0f);
                break;
        }
    }

    /**
     * The casts assume these layout ids refer to these view types. A mismatch fails with
     * ClassCastException during construction.
     */
    private void findGroupsAndInputs() {
        paymentOptionsGroup = (Group) findViewById(R.id.payment_options_view_group);
        requirementsGroup = (Group) findViewById(R.id.requirements_view_group);
        commentEdit = (EditText) findViewById(R.id.menu_comment);
        footerButton = (FooterButtonView) findViewById(R.id.footer_button);
    }

    /**
     * The add-tech button starts GONE and is shown only through setTechButtonVisible.
     * updateTabsVisibility and hideAllTabs hide it again in most modes, so a later refresh can
     * undo that call. A tap goes to onAddTechClick, which ignores it while special transport is
     * disabled.
     */
    private void initTechButton() {
        addTechButton = (Button) findViewById(R.id.add_tech);
        addTechButton.setText(R.string.special_transport_create_order_add_tech);
        addTechButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0);
        addTechButton.setOnClickListener(this::onAddTechClick);
        addTechButton.setVisibility(View.GONE);
    }

    /**
     * Found last in initViews, so these two stay null until construction finishes. The separator
     * getters and setters below depend on them.
     */
    private void findSeparators() {
        tabsSeparator = findViewById(R.id.tabs_large_separator);
        footerSeparator = findViewById(R.id.footer_button_separator);
    }

    /**
     * Needs three successful responses (crew types, requirements for the selected type,
     * preliminary info) and at least one reason to open the tab. Example: all responses
     * successful, no requirements, not prepaid, but isNotWaiting true gives true. With every
     * reason false the tab is grayed and loses its listener, even with good data.
     */
    private boolean isRequirementsEnabled(
            List<Requirement> requirementsInfo,
            CrewTypesResult crewTypesResult,
            OrderPreliminaryInfo tariffInfo
    ) {
        boolean hasAllResponses = ResponseChecker.isSuccessful(crewTypesResult)
                && ResponseChecker.isSuccessful(requirementsInfo)
                && ResponseChecker.isSuccessful(tariffInfo);
        boolean hasRequirements = CrewRepository.getInstance().hasRequirements();
        boolean isPrepaid = OrderManager.getInstance().isOrderPrepaid();
        boolean isFullMode = OrderManager.getInstance().isNotWaiting();
        boolean isOrderFrom = OrderManager.getInstance().isOrderWithComment();
        return hasAllResponses && (hasRequirements || isPrepaid || isFullMode || isOrderFrom);
    }

    /**
     * Requires a successful preliminary response and both payment kinds allowed at once. Either
     * flag false disables the tab.
     */
    private boolean isPaymentEnabled(
            OrderPreliminaryInfo tariffInfo,
            boolean allowCash,
            boolean allowCards
    ) {
        return ResponseChecker.isSuccessful(tariffInfo)
                && allowCash
                && allowCards;
    }

    /**
     * These error helpers only forward the error to the shared handler. In RxJava an onError ends
     * its subscription, so after a failure that stream no longer redraws this view.
     */
    private static void logCrewTypeError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Each load callback ignores its payload and redraws from the managers' current state. This
     * one runs for the crew types stream.
     */
    private void onCrewTypesLoaded(CrewTypesResult crewTypesResult) {
        refreshMenu();
    }

    private static void logRequirementsError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    private void onRequirementsLoaded(CrewType crewType) {
        refreshMenu();
    }

    private static void logPreOrderError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Receives the preliminary-info stream. The payload is not read.
     */
    private void onPaymentLoaded(OrderPreliminaryInfo tariffInfo) {
        refreshMenu();
    }

    private static void logOrderError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    private static void logAddressError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
    }

    /**
     * Receives the payment options stream. The payload is not read.
     */
    private void onPreOrderLoaded(PaymentOptions options) {
        refreshMenu();
    }

    /**
     * Redraws on any value. The flag is not read.
     */
    private void onHeightChanged(Boolean isDefaultHeight) {
        refreshMenu();
    }

    /**
     * Five subscriptions, all collected in disposables. The first four observe on the main thread
     * and redraw through refreshMenu. The client-info stream subscribes on the io scheduler. It
     * locks crew selection in doOnNext before onOrderInfoUpdated runs, and on error it unlocks
     * selection through handleOrderError.
     */
    private void subscribeToUpdates() {
        Disposable crewTypesDisposable = CrewTypeManager.getInstance().getCrewTypesObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCrewTypesLoaded, MainMenuView2::logCrewTypeError);
        disposables.add(crewTypesDisposable);

        Disposable requirementsDisposable = CrewRepository.getInstance().getCrewTypeChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequirementsLoaded, MainMenuView2::logRequirementsError);
        disposables.add(requirementsDisposable);

        Disposable paymentDisposable = OrderManager.getInstance().getPreliminaryInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentLoaded, MainMenuView2::logPreOrderError);
        disposables.add(paymentDisposable);

        Disposable orderDisposable = PaymentManager.getInstance()
                .getPaymentOptionsUpdates()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPreOrderLoaded, MainMenuView2::logOrderError);
        disposables.add(orderDisposable);

        // Both observeOn calls target the main thread, so for each emission doOnNext and then the
        // subscriber run there in that order.
        Disposable orderDisposable2 = ClientManager.getInstance().getClientInfoObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::onClientInfoUpdated)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onOrderInfoUpdated, this::handleOrderError);
        disposables.add(orderDisposable2);
    }

    /**
     * Locks crew type selection while a client update is processed. refreshUi unlocks it again
     * through updateCrewTypesEnabled, but only on the path of onOrderInfoUpdated that reaches
     * refreshUi.
     */
    private void onClientInfoUpdated(ClientInfo clientInfo) {
        setCrewTypesSelectionEnabled(false);
    }

    /**
     * Re-resolves the selected crew type after a client change. The repository is told only when
     * one non-null type was replaced by a different non-null type. The method stops without
     * redrawing when there was no previous type, when that type is inactive, or when an active
     * crew selection exists. Otherwise refreshUi and then refreshMenu run, so the UI is computed
     * twice, the first time even when the menu is inactive.
     */
    private void onOrderInfoUpdated(ClientInfo clientInfo) {
        CrewType previousCrewType = CrewTypeManager.getInstance().getSelectedType();

        CrewTypeManager.getInstance().refreshSelectedType();

        CrewType newCrewType = CrewTypeManager.getInstance().getSelectedType();
        if (previousCrewType != null
                && newCrewType != null
                && !previousCrewType.equals(newCrewType)
        ) {
            CrewRepository.getInstance().onCrewTypeChanged(previousCrewType, newCrewType);
        }

        if (previousCrewType == null || previousCrewType.isInactive()) {
            return;
        }

        if (CrewTypeManager.getInstance().hasActiveCrewSelection()) {
            return;
        }

        refreshUi();
        refreshMenu();
    }

    /**
     * Reports the error and unlocks the crew type selection that onClientInfoUpdated locked. The
     * client-info subscription ends after this call.
     */
    private void handleOrderError(Throwable throwable) {
        ErrorHandlers.getInstance().handle(throwable);
        setCrewTypesSelectionEnabled(true);
    }

    /**
     * These listeners capture the displayingType current at construction.
     * setPaymentOptionsTabEnabled and setRequirementsTabEnabled rebuild them on every refreshUi,
     * so the toggle target follows the open panel.
     */
    private void setupTabClickListeners() {
        paymentOptionsTab.setOnClickListener(createPaymentTabListener());
        requirementsTab.setOnClickListener(createRequirementsTabListener());
    }

    /**
     * The next type is fixed when the listener is built, not when it is tapped. Example: built
     * while SELECTING_PAYMENT_OPTIONS is open, a tap sends NOTHING_SELECTED and closes the panel.
     * Built in any other state, a tap opens payment options.
     */
    private View.OnClickListener createPaymentTabListener() {
        DisplayingType nextType = displayingType.equals(DisplayingType.SELECTING_PAYMENT_OPTIONS)
                ? DisplayingType.NOTHING_SELECTED
                : DisplayingType.SELECTING_PAYMENT_OPTIONS;
        return createDisplayingClickListener(nextType);
    }

    private View.OnClickListener createRequirementsTabListener() {
        DisplayingType nextType = displayingType.equals(DisplayingType.SELECTING_REQUIREMENTS)
                ? DisplayingType.NOTHING_SELECTED
                : DisplayingType.SELECTING_REQUIREMENTS;
        return createDisplayingClickListener(nextType);
    }

    /**
     * Wraps a fixed target type in a click listener. The clicked view is passed on but not used.
     */
    private View.OnClickListener createDisplayingClickListener(DisplayingType type) {
        return v -> {
            onDisplayingTypeClick(type, v);
        };
    }

    /**
     * Without a host the tap is dropped entirely, including the local state change. Otherwise the
     * local type is set before the host is told, and refreshMenu then redraws, which also rebuilds
     * both tab listeners for the new state.
     */
    private void onDisplayingTypeClick(DisplayingType type, View v) {
        if (listener == null) {
            return;
        }

        setDisplayingType(type);
        listener.setDisplayedType(type);
        refreshMenu();
    }

    private void onCrewTypeClick(View v) {
        if (listener != null) {
            listener.openCrewTypes();
        }
    }

    /**
     * The address-edit analytics event is logged only when a host exists to open the editor.
     * onEditAddressClick does the same in fast mode.
     */
    private void onAddressTabClick(View v) {
        if (listener != null) {
            listener.openEditAddress();
            Analytics.getInstance().logOpenAddressEdit();
        }
    }

    private void onEntranceTabClick(View view) {
        if (listener != null) {
            listener.openEntrancePage();
        }
    }

    private void onAddPhoneClick(View v) {
        if (listener != null) {
            listener.openPhoneInput();
        }
    }

    private void onPhoneTabClick(View v) {
        if (listener != null) {
            listener.openPhoneInput();
        }
    }

    private void onAddCommentClick(View v) {
        if (listener != null) {
            listener.openCommentEditor();
        }
    }

    /**
     * Create-order path for fast mode and the final screen. An unauthorized user goes to login
     * through startForOrder and nothing else happens. Submitting the comment is posted to
     * commentEdit's queue, so it runs after this handler returns. The pre-order time is cleared
     * only when prepayment is disabled or unsupported, and showMenu then hands control to the
     * host.
     */
    private void onCreateOrderTapped(View v) {
        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.startForOrder(getContext(), true);
            return;
        }

        commentEdit.post(this::submitCommentInput);
        if (listener != null) {
            if (isOrderPaymentRestricted()) {
                OrderManager.getInstance().clearPreOrderTime();
            }
            listener.showMenu();
        }
    }

    /**
     * Guards run in a fixed order: login, then radius, then the taken-by-driver case. Failing the
     * radius check removes the footer listener, so later taps do nothing until
     * updateFooterClickListener runs again. An order taken by a driver with no destination and no
     * selected crew goes back a page. A selected partner or frame-partner type opens its own panel
     * and logs the choice, and every other case continues in getFullModeClickHandler.
     */
    private void onCreateOrderClick(
            OrderManager orderManager,
            CrewTypeManager crewTypeManager,
            View view
    ) {
        if (!AuthManager.getInstance().isAuthorized()) {
            // Progress is shown on the footer before login starts. updateFooterButtonText clears
            // it again on its next run for an authorized user in a listed mode.
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!RadiusChecker.getInstance().isInRadius(false)) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isTakenByDriver()
                && orderManager.isDestinationEmpty()
                && !CrewTypeManager.getInstance().isCrewSelected()
        ) {
            listener.showPreviousPage();
            return;
        }

        if (listener != null) {
            CrewType crewType = crewTypeManager.getSelectedType();
            if (crewType != null) {
                CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();
                if (groupProperties == CrewType.CrewGroupProperties.PARTNER) {
                    listener.setDisplayedType(DisplayingType.PARTNER);
                    Analytics.getInstance().logPartnerSelected();
                    return;
                } else if (groupProperties == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                    listener.setDisplayedType(DisplayingType.FRAME_PARTNER);
                    Analytics.getInstance().logFramePartnerSelected();
                    return;
                }
            }

            getFullModeClickHandler();
        }
    }

    private View.OnClickListener getCreateOrderClickListener() {
        return this::onCreateOrderTapped;
    }

    /**
     * Picks the next full-mode panel. A selected partner group type goes to PARTNER or
     * FRAME_PARTNER, and it returns early if the type has no group properties. While the crew type
     * panel shows a non-group type, the crew list is reopened instead.
     */
    private void getFullModeClickHandler() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        if (crewType != null && crewType.isGroup() && crewType.isPartnerType()) {
            CrewType.CrewGroupProperties groupProperties = crewType.getGroupProperties();
            if (groupProperties == null) {
                return;
            }
            listener.setDisplayedType(groupProperties == CrewType.CrewGroupProperties.PARTNER
                    ? DisplayingType.PARTNER
                    : DisplayingType.FRAME_PARTNER);
        } else {
            if (displayingType == DisplayingType.SELECTING_CREW_TYPE
                    && crewType != null
                    && !crewType.isGroup()
            ) {
                if (listener != null) {
                    listener.openCrewTypes();
                }
                return;
            }

            // The remaining cases take the first panel that applies: requirements if the
            // repository has any, then payment options if payment is enabled, then pre-order time
            // for prepaid orders. A non-prepaid order with none of these calls showMenu and
            // returns without the analytics event. Example: no requirements and payment enabled
            // opens payment options, then logs the event.
            if (CrewRepository.getInstance().hasRequirements()) {
                if (listener != null) {
                    listener.setDisplayedType(DisplayingType.SELECTING_REQUIREMENTS);
                }
            } else if (PaymentManager.getInstance().isPaymentEnabled()) {
                listener.setDisplayedType(DisplayingType.SELECTING_PAYMENT_OPTIONS);
            } else {
                if (!OrderManager.getInstance().isOrderPrepaid()) {
                    listener.showMenu();
                    return;
                }
                listener.setDisplayedType(DisplayingType.SELECTING_PRE_ORDER_TIME);
            }
        }
        sendNextButtonEvent();
    }

    /**
     * Sets both the local panel and the host's panel to ADDING_SPECIAL_TRANSPORT, then redraws.
     * Nothing happens when special transport is disabled or no host is set.
     */
    private void onAddTechClick(View v) {
        if (!AppConfig.getInstance().isSpecialTransportEnabled()) {
            return;
        }

        if (listener != null) {
            setDisplayingType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
            listener.setDisplayedType(DisplayingType.ADDING_SPECIAL_TRANSPORT);
            refreshMenu();
        }
    }

    /**
     * Used as the middle-screen PARTNER footer handler. It opens pre-order time and records the
     * code-closed analytics event, both only when a host exists.
     */
    private void onFooterRecalcClick(View view) {
        if (listener != null) {
            listener.openPreOrderTime();
            Analytics.getInstance().logCodeClosed();
        }
    }

    /**
     * The code and bonus handlers come in pairs, one for the middle screen and one for fast mode,
     * with identical bodies. Their analytics event is sent even when no host is set.
     */
    private void onCodeInputClick(View view) {
        if (listener != null) {
            listener.openCodeInput();
        }

        sendCodeDoneEvent();
    }

    private void onCodeClick(View view) {
        if (listener != null) {
            listener.openCodeInput();
        }

        sendCodeDoneEvent();
    }

    private void onBonusSelectClick(View view) {
        if (listener != null) {
            listener.onBonusConfirmed();
        }

        sendBonusDoneEvent();
    }

    private void onBonusClick(View view) {
        if (listener != null) {
            listener.onBonusConfirmed();
        }

        sendBonusDoneEvent();
    }

    /**
     * Attached when no further order can be added, where the footer shows the my-orders label.
     * After the login check it posts the comment submit and asks the host to clear the pre-order
     * time.
     */
    private void onCommentClick(View v) {
        if (!AuthManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        commentEdit.post(this::submitCommentInput);
        if (listener != null) {
            listener.clearPreOrderTime();
        }
    }

    private void onEntranceFooterClick(View view) {
        if (listener != null) {
            listener.openEntrancePage();
        }
    }

    private void onAdditionalCommentClick(View view) {
        if (listener != null) {
            listener.openCommentEditor();
        }
    }

    private void onEditAddressClick(View view) {
        if (listener != null) {
            listener.openEditAddress();
            Analytics.getInstance().logOpenAddressEdit();
        }
    }

    private void onSpecialTransportClick(View view) {
        if (listener != null) {
            listener.openCrewTypes();
        }
    }

    /**
     * Special-transport request step. After the login and feature checks it logs the next-button
     * event and sets the request panel locally before telling the host, so the local type changes
     * even without a host.
     */
    private void onSpecialRequestClick(AppConfig appConfig, View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!appConfig.isSpecialTransportEnabled()) {
            return;
        }

        sendNextButtonEvent();
        setDisplayingType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        if (listener != null) {
            listener.setDisplayedType(DisplayingType.SELECTING_SPECIAL_TRANSPORT_REQUEST);
        }
    }

    private void onSpecialCrewClick(View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener != null) {
            listener.openCommentEditor();
        }
    }

    /**
     * Three checks stop the tap silently: no host, the host refusing through
     * canOpenSpecialTransport, or the feature disabled. With no special-transport data, or with
     * data that is allowed or lists vehicles, the flow advances to the available-transport panel.
     * Data that is neither allowed nor lists any vehicle instead shows progress, clears the
     * pre-order time and opens the pre-order dialog. In that same case the footer label is the
     * special-transport create-order text.
     */
    private void onAvailableTransportClick(
            AppConfig appConfig,
            OrderManager orderManager,
            View view
    ) {
        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (listener == null) {
            return;
        }

        if (!listener.canOpenSpecialTransport()) {
            return;
        }

        if (!appConfig.isSpecialTransportEnabled()) {
            return;
        }

        SpecialTransport specialTransport = AppConfig.getInstance().getSpecialTransport();
        if (specialTransport != null) {
            if (specialTransport.isAllowed()
                    || !specialTransport.getTransportList().isEmpty()
            ) {
                sendNextButtonEvent();
                setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                if (listener == null) {
                    return;
                }

                listener.setDisplayedType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
                return;
            }
            footerButton.setInProgress(true);
            orderManager.clearPreOrderTime();
            listener.showPreOrderDialog();
            return;
        }

        sendNextButtonEvent();
        setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        if (listener == null) {
            return;
        }

        listener.setDisplayedType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
    }

    /**
     * After the login and feature checks, it clears the pre-order time and opens the pre-order
     * dialog. Progress is shown before the host check, so with no host the footer stays in
     * progress.
     */
    private void onSpecialTransportResetClick(
            AppConfig appConfig,
            OrderManager orderManager,
            View view
    ) {
        if (!AuthManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!appConfig.isSpecialTransportEnabled()) {
            return;
        }

        footerButton.setInProgress(true);

        if (listener == null) {
            return;
        }

        orderManager.clearPreOrderTime();
        listener.showPreOrderDialog();
    }

    /**
     * Sets the special-transport flag to true before the host resets the selection, then shows the
     * available-transport panel. The local type is set even without a host.
     */
    private void onSpecialTransportRecalcClick(AppConfig appConfig, View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!appConfig.isSpecialTransportEnabled()) {
            return;
        }

        setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        if (listener != null) {
            appConfig.setSpecialTransportFlag(true);
            listener.resetSpecialTransport();
            listener.setDisplayedType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        }
    }

    /**
     * The host clears the chosen special transport, and the flow returns to the
     * available-transport panel.
     */
    private void onSpecialTransportSelectClick(AppConfig appConfig, View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            footerButton.setInProgress(true);
            AuthActivity.start(getContext());
            return;
        }

        if (!appConfig.isSpecialTransportEnabled()) {
            return;
        }

        setDisplayingType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        if (listener != null) {
            listener.clearSpecialTransport();
            listener.setDisplayedType(DisplayingType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
        }
    }

    /**
     * Resets the local panel to NOTHING_SELECTED and opens the entrance page. The host's
     * setDisplayedType is not called here.
     */
    private void onTransportCancelClick(View view) {
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        if (listener != null) {
            listener.openEntrancePage();
        }
    }

    /**
     * Closes an option panel in the middle screen. It repeats the login and radius guards of
     * onCreateOrderClick, but here an order taken by a driver with no destination always goes back
     * a page, whatever the crew selection. Otherwise the pre-order time is cleared when prepayment
     * is off or unsupported, and the host shows the menu.
     */
    private void onNextButtonClick(OrderManager orderManager, View view) {
        if (!AuthManager.getInstance().isAuthorized()) {
            AuthActivity.start(getContext());
            footerButton.setInProgress(true);
            return;
        }

        if (!RadiusChecker.getInstance().isInRadius(false)) {
            footerButton.setClickListener(null);
            return;
        }

        if (orderManager.isTakenByDriver()
                && orderManager.isDestinationEmpty()
        ) {
            listener.showPreviousPage();
            return;
        }

        if (listener != null) {
            if (isOrderPaymentRestricted()) {
                orderManager.clearPreOrderTime();
            }
            listener.showMenu();
        }
    }

    /**
     * Advances from the crew type panel only when the order requires payment and there is group
     * mode, a special crew or a selected crew. Otherwise it reopens the crew list.
     */
    private void onCrewSelectionButtonClick(
            OrderManager orderManager,
            CrewTypeManager crewTypeManager,
            View view
    ) {
        if (orderManager.isPaymentRequired()
                && (
                crewTypeManager.isGroupMode()
                        || crewTypeManager.isSpecialCrew()
                        || crewTypeManager.isCrewSelected()
        )
        ) {
            getFullModeClickHandler();
        } else if (listener != null) {
            listener.openCrewTypes();
        }
    }

    /**
     * Full-mode tabs need payment enabled and special transport disabled. This result gates the
     * payment group's visibility and the fast-mode guideline.
     */
    private boolean isFullModeAvailable() {
        return PaymentManager.getInstance().isPaymentEnabled()
                && !AppConfig.getInstance().isSpecialTransportEnabled();
    }

    private void setCrewTypesSelectionEnabled(boolean enabled) {
        if (listener != null) {
            listener.setCrewTypesEnabled(enabled);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden views' space in the layout.
     */
    private void updatePaymentGroupVisibility() {
        int visibility;
        if (!isFullModeAvailable()) {
            visibility = View.INVISIBLE;
        } else {
            visibility = View.VISIBLE;
        }

        paymentOptionsGroup.setVisibility(visibility);
        paymentSubtitleText.setVisibility(visibility);
    }

    /**
     * Moves the guideline inside additionalButtons. The current constraints are cloned first, so
     * only the guideline changes. In fast mode the position is 0.5 when both full mode and pending
     * actions apply, 1 with full mode only, and 0 with pending actions only; with neither, the
     * cloned value is kept. The final screen uses -1, and special transport sets -1 only on the
     * request panel.
     */
    private void updateConstraints() {
        ConstraintSet set = new ConstraintSet();
        set.clone(additionalButtons);
        // The value comes from PaymentManager.isPaymentEnabled. In the middle screen and
        // unspecified mode, payment disabled puts the guideline at 0 and payment enabled at 0.5.
        boolean isCrewTypeNotSelected = !PaymentManager.getInstance().isPaymentEnabled();

        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                set.setGuidelinePercent(R.id.guideline, -1.0f);
                break;
            case APP_IN_FAST_MODE:
                if (isFullModeAvailable()
                        && hasPendingOrderActions()
                ) {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                } else if (isFullModeAvailable()) {
                    set.setGuidelinePercent(R.id.guideline, 1f);
                } else if (hasPendingOrderActions()) {
                    set.setGuidelinePercent(R.id.guideline, 0f);
                }
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                        set.setGuidelinePercent(R.id.guideline, -1.0f);
                        break;
                    default:
                        break;
                }
                break;
            default:
                if (isCrewTypeNotSelected) {
                    set.setGuidelinePercent(R.id.guideline, 0.0f);
                } else {
                    set.setGuidelinePercent(R.id.guideline, 0.5f);
                }
                break;
        }

        set.applyTo(additionalButtons);
        additionalButtons.requestLayout();
    }

    /**
     * True when the repository has requirements or the order is prepaid, and special transport is
     * off. It shows the requirements group in fast mode and feeds the guideline decision.
     */
    private boolean hasPendingOrderActions() {
        boolean hasRequirements = CrewRepository.getInstance().hasRequirements();
        boolean isPrepaid = OrderManager.getInstance().isOrderPrepaid();
        return (hasRequirements || isPrepaid) && !AppConfig.getInstance().isSpecialTransportEnabled();
    }

    /**
     * Clears and hides the content of both tabs and the tab separator. The tab row is made visible
     * only when showBottomButtons is true and is never hidden here. The footer separator and the
     * comment field are left as they are.
     */
    private void hideAllTabs(boolean showBottomButtons) {
        if (showBottomButtons) {
            additionalButtons.setVisibility(View.VISIBLE);
        }
        addTechButton.setVisibility(View.GONE);

        requirementsCountText.setVisibility(View.INVISIBLE);

        preOrderTimeText.setText(null);
        preOrderTimeText.setVisibility(View.INVISIBLE);

        requirementsIcon.setVisibility(View.INVISIBLE);
        requirementsIconBackground.setVisibility(View.INVISIBLE);

        requirementsLabel.setText(null);
        requirementsLabel.setVisibility(View.INVISIBLE);

        flightNumberText.setText(null);
        flightNumberText.setVisibility(View.INVISIBLE);

        requirementsGroup.setVisibility(View.INVISIBLE);

        paymentIcon.setVisibility(View.INVISIBLE);
        paymentIconBackground.setVisibility(View.INVISIBLE);
        paymentTypeText.setText(null);
        paymentTypeText.setVisibility(View.INVISIBLE);

        paymentSubtitleText.setText(null);
        paymentSubtitleText.setVisibility(View.INVISIBLE);

        paymentOptionsGroup.setVisibility(View.INVISIBLE);
        tabsSeparator.setVisibility(View.INVISIBLE);
    }

    /**
     * The foreground payment icon starts as the cash drawable tinted accent. updatePaymentIcons
     * replaces it for the selected payment type on each refresh.
     */
    private void findPaymentViews() {
        paymentOptionsTab = findViewById(R.id.select_payment_options_tab_view);
        paymentIcon = (ImageView) findViewById(R.id.select_payment_options_icon);
        paymentIconBackground = (ImageView) findViewById(R.id.select_payment_options_icon_background);
        paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.accent));

        paymentTypeText = (TextView) findViewById(R.id.payment_type);
        paymentSubtitleText = (TextView) findViewById(R.id.payment_type_subtitle);
    }

    /**
     * The requirements icon pair uses one drawable in two tints: accent for the foreground, and
     * the secondary color for the background layer that shows while the payment panel is open.
     */
    private void findRequirementsViews() {
        requirementsTab = findViewById(R.id.select_requirements_tab_view);
        requirementsIcon = (ImageView) findViewById(R.id.select_requirements_icon);
        requirementsIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_requirements_pre_order, R.color.accent)
        );
        requirementsIconBackground = (ImageView) findViewById(R.id.select_requirements_icon_background);
        requirementsIconBackground.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_requirements_pre_order, R.color.secondary_accent_color)
        );

        requirementsCountText = (TextView) findViewById(R.id.select_requirements_count_text_view);
        requirementsLabel = (TextView) findViewById(R.id.requirements_label);

        preOrderTimeText = (TextView) findViewById(R.id.pre_order_time);
        flightNumberText = (TextView) findViewById(R.id.flight_number_msg);
    }

    /**
     * Only fast mode shows a count. With a selected type and a non-empty list, the count text is
     * the list size, so 3 requirements show "3", hidden while address editing. An empty or null
     * list hides and clears it. Without a selected type the count keeps its previous text and
     * visibility. Any other mode hides both the group and the count.
     */
    private void updateRequirementsCount() {
        if (appMode == AppMode.APP_IN_FAST_MODE) {
            CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
            if (crewType != null) {
                List<Requirement> requirements = CrewRepository.getInstance().getRequirements(crewType);

                if (requirements != null && !requirements.isEmpty()) {
                    requirementsCountText.setText(String.valueOf(requirements.size()));

                    if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                        requirementsCountText.setVisibility(View.VISIBLE);
                    } else {
                        requirementsCountText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    requirementsCountText.setText(null);
                }
            }

            requirementsLabel.setText(R.string.requirements_views_list_title);
        } else {
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to special transport mode and keeps only the panels this mode handles, again by
     * numeric ordinal of DisplayingType. Any other open panel is reset locally to
     * NOTHING_SELECTED, and the host is not told.
     */
    private void updateSpecialTransportMode() {
        setCurrentAppMode(AppMode.APP_IN_SPECIAL_TRANSPORT_MODE);

        if (displayingType == null) {
            return;
        }

        switch (displayingType.ordinal()) {
            case 1:
            case 21:
            case 9:
            case 10:
            case 11:
            case 6:
            case 7:
            case 8:
            case 12:
                break;
            default:
                setDisplayingType(DisplayingType.NOTHING_SELECTED);
                break;
        }
    }

    /**
     * Chooses the regular mode. No preliminary info means unspecified mode. An order that requires
     * payment goes to the final screen when dispatch is disabled. With dispatch enabled the open
     * panel decides: SELECTING_PRE_ORDER_TIME gives the final screen, NOTHING_SELECTED the middle
     * screen. A fast order gets fast mode. Any other case, including an unlisted panel, returns
     * without changing appMode, so the previous mode stays, even special transport.
     */
    private void updateAppMode() {
        AppMode appMode;
        OrderPreliminaryInfo tariffInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (tariffInfo == null) {
            appMode = AppMode.APP_IN_UNSPECIFIED_MODE;
        } else if (OrderManager.getInstance().isPaymentRequired()) {
            if (OrderManager.getInstance().isDispatchEnabled()) {
                switch (displayingType) {
                    case SELECTING_CREW_TYPE:
                    case SELECTING_PAYMENT_OPTIONS:
                    case SELECTING_REQUIREMENTS:
                    case NOTHING_SELECTED:
                    case EDITING_ALL_ADDRESS:
                        appMode = AppMode.APP_IN_FULL_MODE_MIDDLE_SCREEN;
                        break;
                    case SELECTING_PRE_ORDER_TIME:
                    case SELECTING_CREW:
                        appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
                        break;
                    default:
                        return;
                }
            } else {
                appMode = AppMode.APP_IN_FULL_MODE_FINAL_SCREEN;
            }
        } else if (OrderManager.getInstance().isFastOrder()) {
            appMode = AppMode.APP_IN_FAST_MODE;
        } else {
            return;
        }

        setCurrentAppMode(appMode);
    }

    /**
     * Sets visibility per mode. Heights are measured before any visibility change below, while
     * additionalButtons still has its current size. The middle screen and fast mode show a compact
     * tab set unless address editing is open (or, in fast mode, crew type selection). In that case
     * the switch breaks and hideAllTabs(false) clears the tabs without showing the row.
     */
    private void updateTabsVisibility() {
        measureButtonsHeight();

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    updatePaymentGroupVisibility();
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_UNSPECIFIED_MODE:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    additionalButtons.setVisibility(View.GONE);
                    paymentOptionsGroup.setVisibility(View.INVISIBLE);
                    paymentSubtitleText.setVisibility(View.INVISIBLE);
                    requirementsGroup.setVisibility(View.INVISIBLE);
                    requirementsCountText.setVisibility(View.INVISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                    footerSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                // Address editing on the final screen or in unspecified mode clears the tabs and
                // makes the row visible.
                hideAllTabs(true);
                return;
            case APP_IN_FAST_MODE:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS
                        && displayingType != DisplayingType.SELECTING_CREW_TYPE
                ) {
                    updatePaymentGroupVisibility();

                    // With dispatch enabled, the full-mode panel is shown once when useAnimation
                    // is set and the crew panel is not open, and additionalButtons keeps its
                    // visibility. Without dispatch, the flag shows the fast-mode panel once, and
                    // otherwise the row collapses.
                    if (OrderManager.getInstance().isDispatchEnabled()) {
                        if (useAnimation
                                && displayingType != DisplayingType.SELECTING_CREW
                        ) {
                            useAnimation = false;
                            showAnimatedPanel();
                        }
                    } else if (useAnimation) {
                        useAnimation = false;
                        showDefaultPage();
                    } else {
                        additionalButtons.setVisibility(View.GONE);
                    }

                    if (hasPendingOrderActions()) {
                        requirementsGroup.setVisibility(View.VISIBLE);
                    } else {
                        requirementsGroup.setVisibility(View.INVISIBLE);
                    }

                    // Made visible unconditionally here. updateRequirementsCount runs after this
                    // in refreshUi and may hide it again.
                    requirementsCountText.setVisibility(View.VISIBLE);
                    addTechButton.setVisibility(View.GONE);
                    preOrderTimeText.setVisibility(View.VISIBLE);
                    tabsSeparator.setVisibility(View.VISIBLE);
                    return;
                }
                break;
            // Special transport hides the pre-order time label in every panel. Like the other
            // ordinal switches, it depends on the enum's declaration order.
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                preOrderTimeText.setVisibility(View.GONE);
                switch (displayingType.ordinal()) {
                    case 0:
                    case 1:
                        if (useAnimation) {
                            useAnimation = false;
                            showDefaultPage();
                        } else {
                            additionalButtons.setVisibility(View.GONE);
                        }

                        // These two ordinals hide the tab content with GONE rather than INVISIBLE
                        // and may consume the one-shot animation request.
                        paymentOptionsGroup.setVisibility(View.GONE);
                        paymentSubtitleText.setVisibility(View.GONE);
                        requirementsGroup.setVisibility(View.GONE);
                        addTechButton.setVisibility(View.GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        footerSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        footerSeparator.setVisibility(View.VISIBLE);
                        break;
                    case 7:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                        paymentOptionsGroup.setVisibility(View.INVISIBLE);
                        paymentSubtitleText.setVisibility(View.INVISIBLE);
                        requirementsGroup.setVisibility(View.INVISIBLE);
                        requirementsCountText.setVisibility(View.INVISIBLE);
                        addTechButton.setVisibility(View.GONE);
                        tabsSeparator.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }

                // For every other ordinal, a pending animation request still shows the fast-mode
                // panel. Ordinals 0 and 1 have already cleared the flag above.
                if (useAnimation) {
                    useAnimation = false;
                    showDefaultPage();
                }
                return;
            default:
                return;
        }

        hideAllTabs(false);
    }

    /**
     * True when prepayment is disabled or unsupported. The create-order and next handlers then
     * clear the pre-order time before the host shows the menu.
     */
    private boolean isOrderPaymentRestricted() {
        return !AppSettings.getInstance().isPrepaymentEnabled()
                || !AppSettings.getInstance().isPrepaymentSupported();
    }

    /**
     * Selection is enabled only for a successful result with at least one crew type. A successful
     * result with an empty list, or a null result, disables it.
     */
    private void updateCrewTypesEnabled(CrewTypesResult crewTypesResult) {
        boolean hasAllDataLoaded = ResponseChecker.isSuccessful(crewTypesResult);
        boolean hasCrewTypes = crewTypesResult != null
                && crewTypesResult.getCrewTypes() != null
                && crewTypesResult.getCrewTypes().size() > 0;
        setCrewTypesSelectionEnabled(hasAllDataLoaded && hasCrewTypes);
    }

    private void setCurrentAppMode(AppMode appMode) {
        this.appMode = appMode;
    }

    private void onCommentTouch(View v, MotionEvent event) {
        adjustSoftInputMode();
    }

    /**
     * The touch listener returns false, so the EditText still handles the touch for focus and
     * cursor placement after the window switches to pan mode. Every text change is written
     * straight to OrderManager, including the setText in updateCommentField, which writes the
     * stored comment back unchanged.
     */
    private void setupCommentField() {
        commentEdit.setOnTouchListener((v, event) -> {
            onCommentTouch(v, event);
            return false;
        });
        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                OrderManager.getInstance().setComment(text);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
    }

    /**
     * Performs the IME done action on the field, as if the keyboard's done key were pressed.
     * Callers post this call so it runs after their own click handling.
     */
    private void submitCommentInput() {
        commentEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * true ends progress and rebuilds the footer listener; false starts progress and leaves the
     * listener alone. For a deferred order the progress indicator is never touched here.
     */
    public void setProgressState(boolean enabled) {
        if (!OrderManager.getInstance().isDeferred()) {
            footerButton.setInProgress(!enabled);
        }

        if (enabled) {
            updateFooterClickListener();
        }
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /**
     * Shows the fast-mode panel only for fast orders with a host. Otherwise the cleared
     * useAnimation request has no visible effect.
     */
    private void showDefaultPage() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null
                && orderManager.isFastOrder()
        ) {
            listener.showFastModePanel();
        }
    }

    /**
     * Shows the full-mode panel when dispatch is enabled or an order is being edited.
     */
    private void showAnimatedPanel() {
        OrderManager orderManager = OrderManager.getInstance();
        if (listener != null
                && (
                orderManager.isDispatchEnabled()
                        || orderManager.isEditingOrder()
        )
        ) {
            listener.showFullModePanel();
        }
    }

    /**
     * Pan mode shifts the window instead of resizing it, so the focused comment field stays on
     * screen. The mode is set only when the view's context is an AppCompatActivity. A wrapped
     * context leaves the soft input mode unchanged.
     */
    private void adjustSoftInputMode() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            AppCompatActivity target = (AppCompatActivity) context;
            target.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            );
        }
    }

    /**
     * The comment field shows only on the final screen outside address editing. Fast, unspecified
     * and middle modes hide it. In special transport the listed panels hide it, and any other
     * panel leaves its visibility as it was.
     */
    private void updateCommentVisibility() {
        switch (appMode) {
            case APP_IN_FULL_MODE_FINAL_SCREEN:
                if (displayingType != DisplayingType.EDITING_ALL_ADDRESS) {
                    updateCommentField();
                } else {
                    commentEdit.setVisibility(View.GONE);
                }

                break;
            case APP_IN_FAST_MODE:
            case APP_IN_UNSPECIFIED_MODE:
            case APP_IN_FULL_MODE_MIDDLE_SCREEN:
                commentEdit.setVisibility(View.GONE);
                break;
            case APP_IN_SPECIAL_TRANSPORT_MODE:
                switch (displayingType) {
                    case NOTHING_SELECTED:
                    case SELECTING_WORK_TYPE:
                    case SELECTING_WORK_ATTRS:
                    case SELECTING_SPECIAL_TRANSPORT_REQUEST:
                    case SELECTING_AVAILABLE_SPECIAL_TRANSPORT:
                    case ADDING_SPECIAL_TRANSPORT:
                        commentEdit.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Visible only for orders marked as carrying a comment; otherwise INVISIBLE, so it keeps its
     * space. The stored comment is put back with the cursor at its end. getOrderComment must not
     * return null here, since its length is read.
     */
    private void updateCommentField() {
        int visibility = OrderManager.getInstance().isOrderWithComment() ? View.VISIBLE : View.INVISIBLE;
        commentEdit.setVisibility(visibility);
        commentEdit.setHint(R.string.finish_order_comment_hint);
        commentEdit.setText(OrderManager.getInstance().getOrderComment());
        commentEdit.setSelection(OrderManager.getInstance().getOrderComment().length());
    }

    public View getAdditionalGroup() {
        return additionalButtons;
    }

    public View getBottomSeparator() {
        return footerSeparator;
    }

    /**
     * Footer label by priority: login needed first, then outside the radius, then the mode. The
     * per-mode switches use numeric ordinals of DisplayingType, so their cases depend on enum
     * order. In the middle-screen and final/fast blocks, branches ending in break clear the
     * without-discount price, and those ending in return leave it as it was.
     */
    void updateFooterButtonText() {
        boolean isAuthorized = AuthManager.getInstance().isAuthorized();
        if (!isAuthorized) {
            footerButton.setErrorState(true);
            footerButton.setTitleRes(
                    null,
                    R.string.fragment_menu_select_addresses_estimating_cost_auth_needed,
                    FooterButtonView.TitleMode.DOUBLE_LINE
            );
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        if (!RadiusChecker.getInstance().isInRadius(false)) {
            footerButton.setErrorState(true);
            // Outside the radius the button stays enabled only on the bonus and code panels, so
            // those two remain tappable.
            footerButton.setEnabled(
                    displayingType == DisplayingType.BONUS_SELECT
                            || displayingType == DisplayingType.CODE_INPUT
            );
            footerButton.setTitleRes(
                    null,
                    R.string.not_in_radius_of_taxi,
                    FooterButtonView.TitleMode.DOUBLE_LINE
            );
            footerButton.setWithoutDiscountPrice(null);
            return;
        }

        switch (appMode) {
            case APP_IN_FULL_MODE_MIDDLE_SCREEN: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                // Ordinals 2 to 4 first check that some payment is possible for the current
                // client. If none is, the footer shows the no-payments error and stops.
                switch (displayingType.ordinal()) {
                    case 1:
                        if (OrderManager.getInstance().isPaymentRequired()
                                && (
                                !CrewTypeManager.getInstance().isGroupMode()
                                        || CrewTypeManager.getInstance().isGroupConfirmed()
                        )
                        ) {
                            footerButton.setText(R.string.button_next);
                        } else {
                            footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4: {
                        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                        if (!PaymentManager.getInstance().isPaymentAvailable(clientInfo)
                                && !PaymentManager.getInstance()
                                .getPaymentOptions()
                                .hasPaymentMethods()
                        ) {
                            footerButton.setErrorState(true);
                            footerButton.setTitleRes(
                                    null,
                                    R.string.no_payments_available,
                                    FooterButtonView.TitleMode.DOUBLE_LINE
                            );
                            footerButton.setWithoutDiscountPrice(null);
                            return;
                        }
                        FooterButtonTexts.setNextButtonFooter(
                                footerButton,
                                displayingType,
                                getContext()
                        );
                        return;
                    }
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 17:
                        footerButton.setText(R.string.btm_to_site_txt);
                        break;
                    case 19:
                    case 20:
                        FooterButtonTexts.setDiscountFooter(footerButton, displayingType);
                        return;
                    case 0:
                        FooterButtonTexts.setNextButtonFooter(
                                footerButton,
                                displayingType,
                                getContext()
                        );
                        break;
                    default:
                        return;
                }
                footerButton.setWithoutDiscountPrice(null);
                return;
            }
            case APP_IN_FULL_MODE_FINAL_SCREEN:
            case APP_IN_FAST_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);

                ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
                if (!PaymentManager.getInstance().isPaymentAvailable(clientInfo)
                        && !PaymentManager.getInstance().getPaymentOptions().hasPaymentMethods()
                ) {
                    footerButton.setErrorState(true);
                    footerButton.setTitleRes(
                            null,
                            R.string.no_payments_available,
                            FooterButtonView.TitleMode.DOUBLE_LINE
                    );
                    footerButton.setWithoutDiscountPrice(null);
                    return;
                }

                OrderManager targetOrder = OrderManager.getInstance();
                // The negation of the limit test in updateFooterClickListener. At or above the
                // maximum, or at exactly one node with multiple orders off, the label points to
                // the user's orders. Example: maximum 2 and count 2 gives the my-orders label.
                if (targetOrder.getOrderNodeCount()
                        >= targetOrder.getMaxOrderCount()
                        || (!targetOrder.isMultipleOrdersAllowed()
                                && targetOrder.getOrderNodeCount()
                                == 1
                        )
                ) {
                    footerButton.setText(R.string.main_activity_to_my_orders_btn);
                    return;
                }

                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        FooterButtonTexts.setCreateOrderFooter(
                                footerButton,
                                displayingType,
                                getContext()
                        );
                        return;
                    case 13:
                    case 14:
                    case 15:
                    case 21:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 16:
                        footerButton.setText(R.string.create_order_btn_text);
                        break;
                    case 19:
                    case 20:
                        FooterButtonTexts.setDiscountFooter(footerButton, displayingType);
                        return;
                    default:
                        return;
                }
                footerButton.setWithoutDiscountPrice(null);
                return;
            }
            case APP_IN_SPECIAL_TRANSPORT_MODE: {
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setWithoutDiscountPrice(null);
                switch (displayingType.ordinal()) {
                    case 1:
                        footerButton.setText(R.string.crew_group_list_select_group_button_msg);
                        break;
                    case 21:
                    case 9:
                    case 10:
                    case 11:
                        footerButton.setText(R.string.fragment_referral_code_checked_button);
                        break;
                    case 0:
                    case 6: {
                        // Special-transport data that exists but is neither allowed nor lists any
                        // vehicle labels the button as creating the order. This matches
                        // onAvailableTransportClick, which opens the pre-order dialog in that
                        // case. No data, or usable data, shows the next label.
                        SpecialTransport specialTransport
                                = AppConfig.getInstance().getSpecialTransport();
                        if (specialTransport != null
                                && !specialTransport.isAllowed()
                                && specialTransport.getTransportList().isEmpty()
                        ) {
                            footerButton.setText(R.string.special_transport_create_order);
                        } else {
                            footerButton.setText(R.string.button_next);
                        }
                        break;
                    }
                    case 7:
                        footerButton.setText(R.string.special_transport_create_order);
                        break;
                    case 8:
                        footerButton.setText(R.string.special_transport_create_order_add_tech);
                        break;
                    case 12:
                        footerButton.setText(R.string.special_transport_set_new_time_btn);
                        break;
                    default:
                        break;
                }
                return;
            }
            // Before the mode is known, the footer offers the crew search text and leaves the
            // without-discount price unchanged.
            case APP_IN_UNSPECIFIED_MODE:
                footerButton.setEnabled(true);
                footerButton.setInProgress(false);
                footerButton.setErrorState(false);
                footerButton.setText(R.string.activity_main_find_crew);
                break;
            default:
                break;
        }
    }

    /**
     * An enabled tab tints its icon accent and gets a fresh toggle listener. A disabled tab turns
     * darker gray and loses its listener, so taps do nothing.
     */
    private void setRequirementsTabEnabled(boolean isRequirementsEnabled) {
        int greyColor = getTabColor(isRequirementsEnabled);
        BitmapUtils.setImageTint(requirementsIcon, greyColor);

        View.OnClickListener requirementsClick = isRequirementsEnabled
                ? createRequirementsTabListener()
                : null;
        requirementsTab.setOnClickListener(requirementsClick);
    }

    /**
     * The icon tint applies only to the cash and cashless types; card, qr and other types keep the
     * drawable's own colors. Switching on a String throws NullPointerException for null, so
     * getSelectedPaymentType must return a value.
     */
    private void setPaymentOptionsTabEnabled(boolean isPaymentEnabled) {
        int tabColor = getTabColor(isPaymentEnabled);

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        String paymentType = paymentOptions.getSelectedPaymentType();
        switch (paymentType) {
            case "cash":
            case "cashless":
            case "cashless_n_cash":
                BitmapUtils.setImageTint(paymentIcon, tabColor);
                break;
            default:
                break;
        }

        View.OnClickListener paymentClick = isPaymentEnabled
                ? createPaymentTabListener()
                : null;
        paymentOptionsTab.setOnClickListener(paymentClick);
    }

    /**
     * Enabled returns the accent color and disabled the platform's darker gray, whatever the local
     * variable names say.
     */
    private int getTabColor(boolean isPaymentEnabled) {
        int greyColor = ContextCompat.getColor(getContext(), R.color.accent);
        int activeGrey = ContextCompat.getColor(getContext(), android.R.color.darker_gray);
        return isPaymentEnabled ? greyColor : activeGrey;
    }

    /**
     * The pre-order time shows only for prepaid orders outside special transport. An immediate
     * order hides it and clears the text only for airport orders. A scheduled order formats its
     * time as two-digit day and month, then 24-hour hours and minutes. getOrderForm must be
     * non-null on this path.
     */
    private void updateEstimatedTime() {
        OrderManager orderManager = OrderManager.getInstance();
        AppConfig appConfig = AppConfig.getInstance();
        if (!orderManager.isOrderPrepaid() || appConfig.isSpecialTransportEnabled()) {
            preOrderTimeText.setText(null);
            preOrderTimeText.setVisibility(View.INVISIBLE);
            return;
        }

        OrderForm order = orderManager.getOrderForm();
        if (order.isImmediate()) {
            if (orderManager.isAirportOrder()) {
                preOrderTimeText.setText(null);
            }
            preOrderTimeText.setVisibility(View.INVISIBLE);
        } else {
            Date date = order.getOrderTime();
            String time = DateFormatter.getInstance().format(date, "dd.MM HH:mm");
            preOrderTimeText.setText(time);
            preOrderTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the subtitle for the selected type and client kind, clearing it first so every early
     * return leaves it empty. Cards show the title of the card found. Cashless types are skipped
     * on the final screen and in special transport. Otherwise they show a client-kind label
     * through setCacheLessPaymentOptionSubtitle, which writes paymentTypeText rather than the
     * subtitle. updatePaymentIcons calls this first, so the text it sets afterwards wins.
     */
    private void updatePaymentSubtitle(String paymentType, ClientInfo clientInfo) {
        paymentSubtitleText.setText(null);
        if (clientInfo == null) {
            paymentSubtitleText.setVisibility(View.INVISIBLE);
            return;
        }

        PaymentCard currentCard = getUsedBankCard();
        switch (clientInfo.getClientType()) {
            case INDIVIDUAL:
                switch (paymentType) {
                    case "card":
                        if (currentCard == null) {
                            return;
                        }
                        paymentSubtitleText.setText(currentCard.getTitle());
                        return;
                    case "cashless":
                    case "cashless_n_cash":
                        if (appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                                || AppConfig.getInstance().isSpecialTransportEnabled()
                        ) {
                            return;
                        }
                        if (!PaymentManager.getInstance().isPaymentEnabled()) {
                            return;
                        }
                        paymentSubtitleText.setVisibility(View.VISIBLE);
                        int entityString;
                        // Family clients and clients allowed card payment get the family label.
                        // Other individuals get the individual label.
                        if (clientInfo.isFamily()
                                || clientInfo.isCardPaymentAllowed()
                        ) {
                            entityString = R.string.nav_item_favorites_family_msg;
                        } else {
                            entityString = R.string.activity_balance_item_client_type_individual;
                        }
                        setCacheLessPaymentOptionSubtitle(getContext().getString(entityString));
                        return;
                    default:
                        return;
                }
            case ENTITY:
                if (appMode.equals(AppMode.APP_IN_FULL_MODE_FINAL_SCREEN)
                        || AppConfig.getInstance().isSpecialTransportEnabled()
                ) {
                    return;
                }

                switch (paymentType) {
                    case "card":
                        if (currentCard == null) {
                            return;
                        }
                        paymentSubtitleText.setText(currentCard.getTitle());
                        return;
                    case "cashless":
                    case "cashless_n_cash":
                        setCacheLessPaymentOptionSubtitle(
                                getContext().getString(
                                        R.string.activity_balance_item_client_type_entity
                                )
                        );
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Does nothing when payment is disabled, or while an address, comment, phone or
     * special-transport-adding panel is open. Otherwise it shows the label in paymentTypeText.
     */
    private void setCacheLessPaymentOptionSubtitle(String paymentOptionSubtitle) {
        if (!PaymentManager.getInstance().isPaymentEnabled()) {
            return;
        }

        boolean isDisplayingSubTitle = displayingType != DisplayingType.EDITING_ALL_ADDRESS
                && displayingType != DisplayingType.ADDING_COMMENT
                && displayingType != DisplayingType.ADDING_PHONE
                && displayingType != DisplayingType.ADDING_SPECIAL_TRANSPORT;
        if (isDisplayingSubTitle) {
            paymentTypeText.setVisibility(View.VISIBLE);
            paymentTypeText.setText(paymentOptionSubtitle);
        }
    }

    /**
     * Shows the order form's comment in flightNumberText, but only for prepaid airport orders
     * outside special transport. An empty or null comment hides it and clears the text.
     */
    private void updateOrderComment() {
        OrderManager orderManager = OrderManager.getInstance();
        AppConfig appConfig = AppConfig.getInstance();
        if (!orderManager.isAirportOrder()
                || !orderManager.isOrderPrepaid()
                || appConfig.isSpecialTransportEnabled()
        ) {
            flightNumberText.setText(null);
            flightNumberText.setVisibility(View.INVISIBLE);
            return;
        }

        OrderForm order2 = orderManager.getOrderForm();
        String comment = order2 != null
                ? order2.getComment()
                : null;

        if (TextUtils.isEmpty(comment)) {
            flightNumberText.setText(null);
            flightNumberText.setVisibility(View.INVISIBLE);
            return;
        }

        flightNumberText.setVisibility(View.VISIBLE);
        flightNumberText.setText(comment);
    }

    /**
     * Sets the icon pair, label and subtitle for the selected payment type when the client can pay
     * or any payment method exists; otherwise both icons show the no-payments drawable.
     * updatePaymentSubtitle runs first, so the branches below overwrite its text where they set
     * some. Each known type also sets scale types, the label's top margin and the icon size. An
     * unknown type keeps only what updatePaymentSubtitle set.
     */
    private void updatePaymentIcons() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (paymentManager.isPaymentAvailable(clientInfo)
                || paymentManager.getPaymentOptions().hasPaymentMethods()
        ) {
            String paymentType = PaymentManager.getInstance().getPaymentOptions()
                    .getSelectedPaymentType();

            updatePaymentSubtitle(paymentType, clientInfo);
            switch (paymentType) {
                // qr and cash follow the same pattern: both icons fitted, one drawable tinted
                // secondary for the background and accent for the foreground, the subtitle
                // cleared, and a micro top margin on the label.
                case "qr":
                    paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    Drawable qrBackground = BitmapUtils.getTintedDrawable(
                            R.drawable.ic_qr,
                            R.color.secondary_accent_color
                    );
                    paymentIconBackground.setImageDrawable(qrBackground);
                    paymentIcon.setImageDrawable(
                            BitmapUtils.getTintedDrawable(R.drawable.ic_qr, R.color.accent)
                    );
                    paymentTypeText.setText(R.string.select_payment_options_qr_title);
                    paymentSubtitleText.setText(null);
                    setViewTopMargin(
                            paymentTypeText,
                            (int) getResources().getDimension(R.dimen.micro_margin)
                    );
                    setImageLayout(false);
                    break;
                // A card type with no matching card changes only the foreground icon. A matching
                // card sets both icon layers and the label.
                case "card": {
                    paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    PaymentCard usedBankCard = getUsedBankCard();
                    int resId = R.drawable.ic_bank_card;
                    if (usedBankCard != null) {
                        // A recognised card brand gets its own untinted drawable. Any other card
                        // uses the generic card drawable tinted accent. resId then feeds the
                        // background, so both layers show the same shape.
                        if (usedBankCard.isVisa()) {
                            resId = R.drawable.ic_visa;
                            paymentIcon.setImageResource(resId);
                        } else if (usedBankCard.isMasterCard()) {
                            resId = R.drawable.ic_mastercard;
                            paymentIcon.setImageResource(resId);
                        } else {
                            paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.accent));
                        }
                        Drawable bankCardBackground = BitmapUtils.getTintedDrawable(
                                resId,
                                R.color.secondary_accent_color
                        );
                        paymentIconBackground.setImageDrawable(bankCardBackground);

                        // Business clients get the entity label. Family clients, or a selected
                        // crew with no active crew selection, get the family label. Everyone else
                        // gets the individual label.
                        if (clientInfo != null
                                && clientInfo.isBusiness()
                        ) {
                            paymentTypeText.setText(R.string.activity_balance_item_client_type_entity);
                        } else if (isTariffAvailableForCards()
                                || (
                                isCrewSelectionAvailable()
                                        && isCrewTypeDisabled()
                        )
                        ) {
                            paymentTypeText.setText(R.string.nav_item_favorites_family_msg);
                        } else {
                            paymentTypeText.setText(R.string.activity_balance_item_client_type_individual);
                        }
                    } else {
                        // Without a usable card, only the foreground changes, to the generic card
                        // drawable in the secondary color. The background and label keep their
                        // previous state.
                        paymentIcon.setImageDrawable(
                                BitmapUtils.getTintedDrawable(
                                        R.drawable.ic_bank_card,
                                        R.color.secondary_accent_color
                                )
                        );
                    }
                    setViewTopMargin(paymentTypeText, 0);
                    setImageLayout(false);
                    break;
                }
                case "cash":
                    paymentIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentIconBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    paymentIconBackground.setImageDrawable(
                            BitmapUtils.getTintedDrawable(
                                    R.drawable.ic_cash,
                                    R.color.secondary_accent_color
                            )
                    );
                    paymentIcon.setImageDrawable(
                            BitmapUtils.getTintedDrawable(R.drawable.ic_cash, R.color.accent)
                    );
                    paymentTypeText.setText(R.string.statistics_cash_text);
                    paymentSubtitleText.setText(null);
                    setViewTopMargin(
                            paymentTypeText,
                            (int) getResources().getDimension(R.dimen.micro_margin)
                    );
                    setImageLayout(false);
                    break;
                // The only type that uses CENTER_CROP and the enlarged icon layout. Its label is a
                // literal string rather than a resource, and its background drawable is built with
                // a separately parsed color.
                case "gpay": {
                    paymentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    paymentTypeText.setText("Google Pay");

                    int iconBg = R.drawable.ic_google_pay_mark_800_gray;
                    paymentIcon.setImageResource(iconBg);

                    int iconGoogle = Color.parseColor("#FFFFFF");
                    Drawable icon = BitmapUtils.getTintedDrawableWithBackground(
                            iconBg,
                            R.color.secondary_accent_color,
                            iconGoogle
                    );
                    paymentIconBackground.setImageDrawable(icon);
                    setViewTopMargin(paymentTypeText, 0);
                    setImageLayout(true);
                    break;
                }
                // Cashless types choose the business or individual drawable from the client flags
                // and leave the icons unchanged when neither flag is set. The subtitle becomes the
                // client's name, or the individual label when there is no client.
                case "cashless":
                case "cashless_n_cash": {
                    paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                    paymentIconBackground.setScaleType(ImageView.ScaleType.CENTER);
                    if (hasBusinessCard()) {
                        paymentIconBackground.setImageDrawable(
                                BitmapUtils.getTintedDrawable(
                                        R.drawable.ic_acc_business_large,
                                        R.color.secondary_accent_color
                                )
                        );
                        paymentIcon.setImageDrawable(
                                BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.accent)
                        );
                    } else if (hasIndividualCard()) {
                        paymentIconBackground.setImageDrawable(
                                BitmapUtils.getTintedDrawable(
                                        R.drawable.ic_individual,
                                        R.color.secondary_accent_color
                                )
                        );
                        paymentIcon.setImageDrawable(
                                BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.accent)
                        );
                    }

                    if (clientInfo != null) {
                        paymentSubtitleText.setText(clientInfo.getName());
                    } else {
                        paymentSubtitleText.setText(R.string.activity_balance_item_client_type_individual);
                    }
                    setViewTopMargin(paymentTypeText, 0);
                    setImageLayout(false);
                    break;
                }
                default:
                    break;
            }
        } else {
            paymentIconBackground.setImageDrawable(
                    BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments,
                            R.color.secondary_accent_color
                    )
            );
            paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.accent));
            paymentTypeText.setText(R.string.no_payments_available_msg);
            paymentSubtitleText.setText(null);
        }
    }

    /**
     * Null views and negative margins are ignored. The cast requires MarginLayoutParams and throws
     * ClassCastException otherwise.
     */
    private void setViewTopMargin(View view, int topMargin) {
        if (view == null
                || topMargin < 0
        ) {
            return;
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = topMargin;

        view.setLayoutParams(params);
        view.requestLayout();
    }

    /**
     * Only the foreground icon's params change. Height and width are scaled by 1.55 for gpay and
     * by 1 otherwise, and the top margin switches between two dimensions. Example: a 40 px height
     * becomes 62 px, and the int cast truncates, so 41 px gives 63. The background icon is only
     * asked to lay out again.
     */
    private void setImageLayout(boolean fromGooglePay) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) paymentIcon.getLayoutParams();
        float height = getResources().getDimension(R.dimen.payment_item_height_small);

        float extraHeightFloat = height * (fromGooglePay
                ? 1.55f
                : 1);
        params.height = (int) extraHeightFloat;

        height = getResources().getDimension(R.dimen.icon_size);
        extraHeightFloat = height * (!fromGooglePay ? 1 : 1.55f);
        params.width = (int) extraHeightFloat;

        Resources resources = getResources();
        float extraMargin = fromGooglePay
                ? resources.getDimension(R.dimen.payment_icon_top_margin)
                : resources.getDimension(R.dimen.medium_margin);
        params.topMargin = (int) extraMargin;

        paymentIcon.setLayoutParams(params);
        paymentIcon.requestLayout();
        paymentIconBackground.requestLayout();
    }

    /**
     * Returns null when there is no client info. A client allowed card payment gets the card
     * matching its stored card id and type; other clients get the options' default card. Callers
     * check the result for null.
     */
    private PaymentCard getUsedBankCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        PaymentOptions options = null;
        if (clientInfo != null) {
            options = PaymentManager.getInstance().getPaymentOptions();
        }

        if (options == null) {
            return null;
        }

        PaymentCard usedBankCard;
        if (clientInfo.isCardPaymentAllowed()) {
            String cardId = clientInfo.getCardId();
            String cardType = clientInfo.getCardType();
            usedBankCard = options.getCardByType(cardId, cardType);
        } else {
            usedBankCard = options.getDefaultCard();
        }

        return usedBankCard;
    }

    /**
     * Adds the default corner radius dimension to the cached height. In special transport both
     * height getters report 0.
     */
    public int getWithoutButtonsViewHeight() {
        if (!AppConfig.getInstance().isSpecialTransportEnabled()) {
            int additionalRadius = (int) getResources().getDimension(
                    R.dimen.screen_default_corner_radius
            );
            return withoutButtonsHeight + additionalRadius;
        } else {
            return 0;
        }
    }

    public int getButtonsViewHeight() {
        if (!AppConfig.getInstance().isSpecialTransportEnabled()) {
            return buttonsHeight;
        } else {
            return 0;
        }
    }

    public void setListener(MainMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Heights are cached once they are non-zero. Before the first layout both reads give 0, so the
     * next call tries again. withoutButtonsHeight is fixed on the first call where it is zero,
     * using whatever buttonsHeight holds at that moment.
     */
    private void measureButtonsHeight() {
        if (buttonsHeight == 0) {
            buttonsHeight = Math.max(
                    additionalButtons.getHeight(),
                    additionalButtons.getMeasuredHeight()
            );
        }

        if (withoutButtonsHeight == 0) {
            withoutButtonsHeight = AnimationUtils.getAvailableHeight(this) - buttonsHeight;
        }
    }

    /**
     * A disposed CompositeDisposable also disposes anything added to it later, so after this call
     * the view gets no further stream updates.
     */
    public void clearSubscriptions() {
        if (!disposables.isDisposed()) {
            disposables.dispose();
        }
    }

    /**
     * Refreshes only the footer label, not its listener. It runs only when special transport is
     * off, the order has a previous node or route addresses, and the menu is active.
     */
    public void refreshFooterIfNeeded() {
        if (AppConfig.getInstance().isSpecialTransportEnabled()) {
            return;
        }

        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.getPreviousOrderNode() == null
                && !orderManager.hasRouteAddresses()
        ) {
            return;
        }

        if (isMenuActive()) {
            updateFooterButtonText();
        }
    }

    /**
     * Logs an analytics event with an empty bundle. Both bonus handlers call it.
     */
    public void sendBonusDoneEvent() {
        Analytics.getInstance().logEvent("on_bonus_done", new Bundle());
    }

    public void setTechButtonVisible(boolean isTechButtonVisible) {
        addTechButton.setVisibility(isTechButtonVisible ? View.VISIBLE : View.GONE);
    }

    public void setFooterButtonState(boolean isFooterEnabled) {
        footerButton.setEnabled(isFooterEnabled);
    }

    private void sendNextButtonEvent() {
        Analytics.getInstance().logEvent("on_next_btn_click", new Bundle());
    }

    public void sendCodeDoneEvent() {
        Analytics.getInstance().logEvent("on_code_done", new Bundle());
    }

    /**
     * The separator is set fully transparent before the animation starts, and it is made visible
     * afterwards.
     */
    void showSeparatorAnimated() {
        footerSeparator.setAlpha(0.0f);
        AnimationUtils.animateView(footerSeparator);
        footerSeparator.setVisibility(View.VISIBLE);
    }

    void setSeparatorVisible(boolean isSeparatorVisible) {
        footerSeparator.setVisibility(isSeparatorVisible ? View.VISIBLE : View.GONE);
    }

    public void setFooterLoading(boolean isLoading) {
        if (footerButton != null) {
            footerButton.setInProgress(isLoading);
        }
    }

    /**
     * Static helpers with no state of their own. Each reads OrderManager, CrewTypeManager and
     * PaymentManager at call time and writes only to the footer button passed in.
     */
    private static class FooterButtonTexts {

        /**
         * Label for fast mode and the final screen. For the three option panels and
         * NOTHING_SELECTED it walks three tiers: exactly one loaded non-group crew type, paid crew
         * mode, and everything else. Within a tier, valid endpoints with a confirmed tariff show
         * the full price, a non-empty departure leads through the loaded, stops, searching and
         * editing checks, and otherwise an address-required title appears. A break falls to the
         * create-order text, and a bare return keeps the previous text.
         */
        private static void setCreateOrderFooter(
                FooterButtonView footerButton,
                DisplayingType displayingType,
                Context context
        ) {
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            // Every flag is read once up front, so the branches below see one snapshot.
            // isCostAvailable holds isOrderDeleted() and gates all price logic.
            boolean isCostAvailable = orderManager.isOrderDeleted();
            boolean isPaymentLoaded = orderManager.isPaymentLoaded();
            boolean hasActiveCrewTypes = crewTypeManager.isPaidCrewMode(false);
            boolean isSingleCrew = isSingleCrewTypeSelected();
            boolean isNotConfirmedTariff = orderManager.isNotConfirmedTariff();
            boolean hasStops = orderManager.hasStops();
            boolean hasComment = OrderManager.getInstance().hasComment();
            boolean isSearching = orderManager.isSearching();
            boolean isEditingOrder = orderManager.isEditingOrder();
            CrewType selectedType = crewTypeManager.getSelectedType();

            AddressInfo departureNode = orderManager.getPreviousOrderNode();
            AddressInfo arrivalNode = orderManager.getArrivalNode();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    // Example: single crew, both nodes valid and tariff confirmed gives
                    // setPriceFooter. The same with an invalid departure after payment has loaded
                    // gives the cost-based price through setPriceFooterFromCost.
                    if (isCostAvailable) {
                        if (isSingleCrew) {
                            if (departureNode != null
                                    && departureNode.isValid()
                                    && arrivalNode != null
                                    && arrivalNode.isValid()
                                    && !isNotConfirmedTariff
                            ) {
                                setPriceFooter(footerButton, context);
                                return;
                            }
                            if (departureNode != null && !departureNode.isEmpty()) {
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    setPriceFooterFromCost(footerButton, context, hasComment);
                                    return;
                                }
                                if (!hasStops) {
                                    // Java binds && tighter than ||, so this reads
                                    // (isPaymentLoaded && isNotConfirmedTariff) || (!isSearching
                                    // && arrival missing).
                                    if (isPaymentLoaded && isNotConfirmedTariff
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    // A missing arrival while not searching has already returned
                                    // above, so this branch runs when an arrival is present. It
                                    // sets the cost price only for a loaded payment with an
                                    // invalid arrival, or for an order not being edited, and
                                    // returns either way. A search with no arrival skips it and
                                    // gets the address-required title.
                                    if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                        if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                                || !isEditingOrder
                                        ) {
                                            setPriceFooterFromCost(footerButton, context, hasComment);
                                        }
                                        return;
                                    }
                                }
                            }
                            setAddressRequiredFooter(footerButton, context);
                            return;
                        }
                        if (hasActiveCrewTypes) {
                            if (departureNode != null
                                    && departureNode.isValid()
                                    && arrivalNode != null
                                    && arrivalNode.isValid()
                                    && !isNotConfirmedTariff
                            ) {
                                setPriceFooter(footerButton, context);
                                return;
                            }
                            if (departureNode != null && !departureNode.isEmpty()) {
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    setPriceFooterFromCost(footerButton, context, hasComment);
                                    return;
                                }
                                if (!hasStops) {
                                    if (isPaymentLoaded && isNotConfirmedTariff
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                        if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                                || !isEditingOrder
                                        ) {
                                            setPriceFooterFromCost(footerButton, context, hasComment);
                                        }
                                        return;
                                    }
                                }
                            }
                            setAddressRequiredFooter(footerButton, context);
                            return;
                        }
                        // The third tier mirrors the first, but wherever the others set a cost
                        // price it breaks to the plain create-order text.
                        if (departureNode != null
                                && departureNode.isValid()
                                && arrivalNode != null
                                && arrivalNode.isValid()
                                && !isNotConfirmedTariff
                        ) {
                            setPriceFooter(footerButton, context);
                            return;
                        }
                        if (departureNode != null && !departureNode.isEmpty()) {
                            if (isPaymentLoaded && !departureNode.isValid()) {
                                break;
                            }
                            if (!hasStops) {
                                if (isPaymentLoaded && isNotConfirmedTariff
                                        || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                ) {
                                    break;
                                }
                                if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                    if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                            || !isEditingOrder
                                    ) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        setAddressRequiredFooter(footerButton, context);
                        return;
                    }
                    // Without cost availability only a single crew type gets the full price.
                    // Anything else gets the create-order text.
                    if (isSingleCrew) {
                        setPriceFooter(footerButton, context);
                        return;
                    }
                    break;
                // NOTHING_SELECTED clears any without-discount price first. A fixed-rate selected
                // type always gets the plain create-order text.
                case NOTHING_SELECTED:
                    footerButton.setWithoutDiscountPrice(null);
                    if (isCostAvailable) {
                        if (selectedType != null && selectedType.isFixedRate()) {
                            break;
                        }
                        if (isSingleCrew) {
                            if (departureNode != null
                                    && departureNode.isValid()
                                    && arrivalNode != null
                                    && arrivalNode.isValid()
                                    && !isNotConfirmedTariff
                            ) {
                                setPriceFooter(footerButton, context);
                                return;
                            }
                            if (departureNode != null && !departureNode.isEmpty()) {
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    setPriceFooterFromCost(footerButton, context, hasComment);
                                    return;
                                }
                                if (!hasStops) {
                                    if (isPaymentLoaded && isNotConfirmedTariff
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                        if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                                || !isEditingOrder
                                        ) {
                                            setPriceFooterFromCost(footerButton, context, hasComment);
                                        }
                                        return;
                                    }
                                }
                            }
                            setAddressRequiredFooter(footerButton, context);
                            return;
                        }
                        // In paid crew mode, valid endpoints break to the create-order text
                        // instead of showing a price, and each cost-price case of the other tiers
                        // also breaks. A departure with stops skips straight to the
                        // address-required title.
                        if (hasActiveCrewTypes) {
                            if (departureNode != null
                                    && departureNode.isValid()
                                    && arrivalNode != null
                                    && arrivalNode.isValid()
                                    && !isNotConfirmedTariff
                            ) {
                                break;
                            }
                            if (departureNode != null && !departureNode.isEmpty() && !hasStops) {
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    break;
                                }
                                if (!hasStops) {
                                    if (isPaymentLoaded && isNotConfirmedTariff
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        break;
                                    }
                                    if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                        if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                                || !isEditingOrder
                                        ) {
                                            break;
                                        }
                                        return;
                                    }
                                }
                            }
                            setAddressRequiredFooter(footerButton, context);
                            return;
                        }
                        if (departureNode != null
                                && departureNode.isValid()
                                && arrivalNode != null
                                && arrivalNode.isValid()
                                && !isNotConfirmedTariff
                        ) {
                            setPriceFooter(footerButton, context);
                            return;
                        }
                        if (departureNode != null && !departureNode.isEmpty()) {
                            if (isPaymentLoaded && !departureNode.isValid()) {
                                break;
                            }
                            if (!hasStops) {
                                if (isPaymentLoaded && isNotConfirmedTariff
                                        || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                ) {
                                    break;
                                }
                                if (!isSearching || arrivalNode != null && !arrivalNode.isEmpty()) {
                                    if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                            || !isEditingOrder
                                    ) {
                                        break;
                                    }
                                    return;
                                }
                            }
                        }
                        setAddressRequiredFooter(footerButton, context);
                        return;
                    }
                    // Without cost availability, a single crew type here shows the cost-based
                    // price, while the option panels above show the full price.
                    if (isSingleCrew) {
                        setPriceFooterFromCost(footerButton, context, hasComment);
                        return;
                    }
                    break;
                default:
                    return;
            }
            footerButton.setText(R.string.create_order_btn_text);
        }


        /**
         * Label for the middle screen, using the same three tiers as setCreateOrderFooter. Here
         * stops, or a search with no arrival, lead to the address-required title. Valid endpoints
         * with a confirmed tariff fall through to the full price. In the third tier the cost-price
         * cases show the plain create-order text instead. A bare return keeps the previous text.
         */
        private static void setNextButtonFooter(
                FooterButtonView footerButton,
                DisplayingType displayingType,
                Context context
        ) {
            OrderManager orderManager = OrderManager.getInstance();
            CrewTypeManager crewTypeManager = CrewTypeManager.getInstance();

            boolean isCostAvailable = orderManager.isOrderDeleted();
            boolean isPaymentLoaded = orderManager.isPaymentLoaded();
            // Unlike setCreateOrderFooter, paid crew mode is evaluated with isPaymentRequired()
            // instead of false.
            boolean hasActiveCrewTypes = crewTypeManager.isPaidCrewMode(
                    OrderManager.getInstance().isPaymentRequired()
            );
            boolean isSingleCrew = isSingleCrewTypeSelected();
            boolean isNotConfirmedTariff = orderManager.isNotConfirmedTariff();
            boolean hasStops = orderManager.hasStops();
            boolean hasPayments = orderManager.hasPayments();
            boolean hasComment = OrderManager.getInstance().hasComment();
            boolean isSearching = orderManager.isSearching();
            boolean isEditingOrder = orderManager.isEditingOrder();
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();

            AddressInfo departureNode = orderManager.getPreviousOrderNode();
            AddressInfo arrivalNode = orderManager.getArrivalNode();

            switch (displayingType) {
                case SELECTING_PAYMENT_OPTIONS:
                case SELECTING_REQUIREMENTS:
                case SELECTING_PRE_ORDER_TIME:
                    if (isCostAvailable) {
                        if (isSingleCrew) {
                            // When this condition is false, control leaves the if/else chain and
                            // reaches setPriceFooter below. So in every tier, valid endpoints with
                            // a confirmed tariff show the full price.
                            if (departureNode == null
                                    || !departureNode.isValid()
                                    || arrivalNode == null
                                    || !arrivalNode.isValid()
                                    || orderManager.isNotConfirmedTariff()
                            ) {
                                if (departureNode != null && !departureNode.isEmpty()) {
                                    if (isPaymentLoaded && !departureNode.isValid()) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (orderManager.hasStops()) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if (isPaymentLoaded && orderManager.isNotConfirmedTariff()
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                            || !isEditingOrder
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    return;
                                }
                                setAddressRequiredFooter(footerButton, context);
                                return;
                            }
                        } else if (hasActiveCrewTypes) {
                            // A fixed-rate type skips all price logic and shows the plain
                            // create-order text.
                            if (selectedType != null && selectedType.isFixedRate()) {
                                footerButton.setText(R.string.create_order_btn_text);
                                return;
                            }
                            if (departureNode == null
                                    || !departureNode.isValid()
                                    || arrivalNode == null
                                    || !arrivalNode.isValid()
                                    || isNotConfirmedTariff
                            ) {
                                if (departureNode != null && !departureNode.isEmpty()) {
                                    if (isPaymentLoaded && !departureNode.isValid()) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (hasStops) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if (isPaymentLoaded && isNotConfirmedTariff
                                            || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                            || !isEditingOrder
                                    ) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    return;
                                }
                                setAddressRequiredFooter(footerButton, context);
                                return;
                            }
                        } else if (departureNode == null
                                || !departureNode.isValid()
                                || arrivalNode == null
                                || !arrivalNode.isValid()
                                || isNotConfirmedTariff
                        ) {
                            if (departureNode != null && !departureNode.isEmpty()) {
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (hasStops) {
                                    setAddressRequiredFooter(footerButton, context);
                                    return;
                                }
                                if (isPaymentLoaded && isNotConfirmedTariff
                                        || !isSearching && (arrivalNode == null || arrivalNode.isEmpty())
                                ) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                    setAddressRequiredFooter(footerButton, context);
                                    return;
                                }
                                if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()
                                        || !isEditingOrder
                                ) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                                return;
                            }
                            setAddressRequiredFooter(footerButton, context);
                            return;
                        }
                        // Reached from every tier when both endpoints are valid and the tariff is
                        // confirmed.
                        setPriceFooter(footerButton, context);
                        return;
                    }
                    // Without cost availability, a single crew type shows the cost-based price and
                    // anything else the create-order text.
                    if (isSingleCrew) {
                        setPriceFooterFromCost(footerButton, context, hasComment);
                        return;
                    }
                    footerButton.setText(R.string.create_order_btn_text);
                    return;
                // NOTHING_SELECTED ends on the next label unless a branch returns first. Example:
                // single crew, valid endpoints, confirmed tariff and existing payments fall
                // through to the next label; with no payments, the create-order text shows
                // instead.
                case NOTHING_SELECTED:
                    footerButton.setWithoutDiscountPrice(null);
                    if (isCostAvailable) {
                        if (isSingleCrew) {
                            if (departureNode != null
                                    && departureNode.isValid()
                                    && arrivalNode != null
                                    && arrivalNode.isValid()
                                    && !orderManager.isNotConfirmedTariff()
                            ) {
                                if (!hasPayments) {
                                    footerButton.setText(R.string.create_order_btn_text);
                                    return;
                                }
                            } else {
                                if (departureNode == null || departureNode.isEmpty()) {
                                    setAddressRequiredFooter(footerButton, context);
                                    return;
                                }
                                if (isPaymentLoaded && !departureNode.isValid()) {
                                    if (!hasPayments) {
                                        footerButton.setText(R.string.create_order_btn_text);
                                        return;
                                    }
                                } else {
                                    if (orderManager.hasStops()) {
                                        setPriceFooterFromCost(footerButton, context, hasComment);
                                        return;
                                    }
                                    if (isPaymentLoaded && orderManager.isNotConfirmedTariff()) {
                                        if (!hasPayments) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else if (!isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                        if (!hasPayments) {
                                            footerButton.setText(R.string.create_order_btn_text);
                                            return;
                                        }
                                    } else {
                                        if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                            setAddressRequiredFooter(footerButton, context);
                                            return;
                                        }
                                        if (isPaymentLoaded && arrivalNode != null && !arrivalNode.isValid()) {
                                            if (!hasPayments) {
                                                footerButton.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        } else {
                                            // An order being edited returns here and keeps the
                                            // current label.
                                            if (isEditingOrder) {
                                                return;
                                            }
                                            if (!hasPayments) {
                                                footerButton.setText(R.string.create_order_btn_text);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (hasActiveCrewTypes) {
                            // Fixed-rate and partner types skip the address checks and fall
                            // through to the next label.
                            if ((selectedType == null || !selectedType.isFixedRate())
                                    && (selectedType == null || !selectedType.isPartnerType())
                                    && (departureNode == null
                                    || !departureNode.isValid()
                                    || arrivalNode == null
                                    || !arrivalNode.isValid()
                                    || isNotConfirmedTariff)
                            ) {
                                if (departureNode == null || departureNode.isEmpty()) {
                                    setAddressRequiredFooter(footerButton, context);
                                    return;
                                }
                                if (!isPaymentLoaded || departureNode.isValid()) {
                                    if (hasStops) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if ((!isPaymentLoaded || !isNotConfirmedTariff)
                                            && (isSearching || arrivalNode != null && !arrivalNode.isEmpty())
                                    ) {
                                        if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                            setAddressRequiredFooter(footerButton, context);
                                            return;
                                        }
                                        if ((!isPaymentLoaded || arrivalNode == null || arrivalNode.isValid())
                                                && isEditingOrder
                                        ) {
                                            return;
                                        }
                                    }
                                }
                            }
                        } else if (departureNode == null
                                || !departureNode.isValid()
                                || arrivalNode == null
                                || !arrivalNode.isValid()
                                || isNotConfirmedTariff
                        ) {
                            if (departureNode == null || departureNode.isEmpty()) {
                                setAddressRequiredFooter(footerButton, context);
                                return;
                            }
                            if (!isPaymentLoaded || departureNode.isValid()) {
                                if (hasStops) {
                                    setAddressRequiredFooter(footerButton, context);
                                    return;
                                }
                                if ((!isPaymentLoaded || !isNotConfirmedTariff)
                                        && (isSearching || arrivalNode != null && !arrivalNode.isEmpty())
                                ) {
                                    if (isSearching && (arrivalNode == null || arrivalNode.isEmpty())) {
                                        setAddressRequiredFooter(footerButton, context);
                                        return;
                                    }
                                    if ((!isPaymentLoaded || arrivalNode == null || arrivalNode.isValid())
                                            && isEditingOrder
                                    ) {
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    footerButton.setText(R.string.button_next);
                    return;
                default:
                    return;
            }
        }

        /**
         * True only when the loaded list holds exactly one non-null entry that is not a group. It
         * reads the list, not the current selection. A null result or null list gives false.
         */
        private static boolean isSingleCrewTypeSelected() {
            CrewTypesResult crewTypesResult
                    = CrewTypeManager.getInstance().getCrewTypesResult();
            if (crewTypesResult == null) {
                return false;
            } else {
                List<CrewType> crewTypes = crewTypesResult.getCrewTypes();
                return crewTypes != null
                        && crewTypes.size() == 1
                        && crewTypes.get(0) != null
                        && !crewTypes.get(0).isGroup();
            }
        }

        /**
         * Full price as the title, with the create-order text as the second word. No selected
         * type, no preliminary info, or the guard below each show a 0 minimum through
         * setPriceFooterWithDefault. The cost is clamped at zero and prefixed with "~" when the
         * price is not exact and is positive. getCostFor must return a cost object for the
         * selected type.
         */
        private static void setPriceFooter(FooterButtonView footerButton, Context context) {
            final CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType == null) {
                setPriceFooterWithDefault(footerButton, context, 0.0);
                return;
            }

            OrderPreliminaryInfo orderPreliminaryInfo
                    = OrderManager.getInstance().getPreliminaryInfo();
            if (orderPreliminaryInfo == null) {
                setPriceFooterWithDefault(footerButton, context, 0.0);
                return;
            }

            boolean hasPaidService = OrderManager.getInstance().isPaymentRequired();
            // A new order (not being edited) in paid crew mode with isOrderDeleted() true shows
            // the 0 minimum instead of a computed price.
            if (!OrderManager.getInstance().isEditingOrder()
                    && OrderManager.getInstance().isOrderDeleted()
                    && CrewTypeManager.getInstance().isPaidCrewMode(hasPaidService)
            ) {
                setPriceFooterWithDefault(footerButton, context, 0.0);
                return;
            }

            double totalCost = Math.max(orderPreliminaryInfo.getCostFor(selectedType).getCost(), 0.0);

            String complexTitle;
            String approximate = "";
            if (!selectedType.isExactPrice() && totalCost > 0.0) {
                approximate = "~";
            }

            // The currency-format path shows no discount. Otherwise, when the converted cost
            // differs from the original and discounts are enabled, the converted price is the
            // title and the original becomes the without-discount price. Example: cost 500 and
            // converted 450 give a title with 450 and 500 as the without-discount price. The
            // non-discount paths here do not clear that price.
            if (OrderManager.getInstance().usesCurrencyFormat()) {
                complexTitle = String.format(
                        "%1$s%2$s",
                        approximate,
                        PaymentManager.getInstance().formatPriceCurrency(totalCost)
                );
            } else {
                double totalDiscountedCost = PaymentManager.getInstance().convertCost(totalCost);
                if (totalDiscountedCost != totalCost
                        && PaymentManager.getInstance().isDiscountEnabled()
                ) {
                    footerButton.setTitleRes(
                            String.format(
                                    "%1$s%2$s",
                                    approximate,
                                    PaymentManager.getInstance().formatPrice(totalDiscountedCost)
                            ),
                            R.string.create_order_btn_text,
                            FooterButtonView.TitleMode.DOUBLE_WORD
                    );
                    footerButton.setWithoutDiscountPrice(
                            String.format(
                                    "%1$s%2$s",
                                    approximate,
                                    PaymentManager.getInstance().formatPrice(totalCost)
                            )
                    );
                    return;
                }

                complexTitle = String.format(
                        "%1$s%2$s",
                        approximate,
                        PaymentManager.getInstance().formatPrice(totalCost)
                );
            }
            footerButton.setTitleRes(
                    complexTitle,
                    R.string.create_order_btn_text,
                    FooterButtonView.TitleMode.DOUBLE_WORD
            );
        }

        /**
         * Uses the preliminary cost when hasComment is true and the selected type's minimal cost
         * otherwise, clamped at zero. Example: hasComment false and minimal cost 300 give the
         * from-style title with 300. A zero result, or a missing type or preliminary info, falls
         * back to the create-order text. A null button or context returns with no change.
         */
        private static void setPriceFooterFromCost(
                FooterButtonView footerButton,
                Context context,
                boolean hasComment
        ) {
            if (footerButton == null
                    || context == null
            ) {
                return;
            }

            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedType != null) {
                OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (preliminaryInfo != null) {
                    OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(selectedType);
                    double basePrice = Math.max(
                            hasComment ? cost.getCost() : selectedType.getMinimalCost(),
                            0.0
                    );
                    if (basePrice > 0.0) {
                        setPriceFooterWithDefault(footerButton, context, basePrice);
                        return;
                    }
                }
            }

            footerButton.setText(R.string.create_order_btn_text);
        }

        /**
         * With the currency format the price is shown bare through formatPriceCurrency. Otherwise
         * it is inserted into the from-cost string resource. Negative values are clamped to 0.
         */
        private static void setPriceFooterWithDefault(
                FooterButtonView footerButton,
                Context context,
                double defaultValue
        ) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            OrderManager orderManager = OrderManager.getInstance();
            String textFormat = context.getString(R.string.available_crew_minimal_cost_format_from);

            String complexTitle;
            if (orderManager.usesCurrencyFormat()) {
                complexTitle = PaymentManager.getInstance().formatPriceCurrency(
                        Math.max(defaultValue, 0.0)
                );
            } else {
                complexTitle = String.format(
                        textFormat,
                        paymentManager.formatPrice(
                                Math.max(defaultValue, 0.0)
                        )
                );
            }

            footerButton.setTitleRes(
                    complexTitle,
                    R.string.create_order_btn_text,
                    FooterButtonView.TitleMode.DOUBLE_WORD
            );
        }

        /**
         * With isCostAvailable false, every clause is false before the node is read, and a null
         * node is caught by the first clause. So the later clauses only dereference a non-null
         * node. An invalid departure counts only while payment has not loaded.
         */
        private static boolean needsDepartureAddress() {
            final OrderManager orderManager = OrderManager.getInstance();
            boolean isCostAvailable = orderManager.isOrderDeleted();
            boolean isPaymentLoaded = orderManager.isPaymentLoaded();
            AddressInfo departureNode = orderManager.getPreviousOrderNode();

            return (isCostAvailable && departureNode == null)
                    || (isCostAvailable && departureNode.isEmpty())
                    || (isCostAvailable && !departureNode.isValid() && !isPaymentLoaded);
        }

        /**
         * Arrival is read from the order form here, not from getArrivalNode as elsewhere, so
         * getOrderForm must be non-null. The result is true only for an order being edited and
         * searching, with a non-partner, non-fixed-rate type and a missing or invalid arrival.
         */
        private static boolean needsArrivalAddress() {
            final OrderManager orderManager = OrderManager.getInstance();
            OrderForm order2 = orderManager.getOrderForm();
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
            AddressInfo arrivalNode = order2.getArrival();
            boolean isSearching = orderManager.isSearching();

            return orderManager.isEditingOrder()
                    && isSearching
                    && selectedType != null
                    && !selectedType.isPartnerType()
                    && !selectedType.isFixedRate()
                    && (arrivalNode == null || !arrivalNode.isValid());
        }

        /**
         * True only when cost is available, the order is hidden and it has stops, all three read
         * from OrderManager.
         */
        private static boolean needsStopsAddress() {
            final OrderManager orderManager = OrderManager.getInstance();
            boolean isCostAvailable = orderManager.isOrderDeleted();
            boolean isHidden = orderManager.isOrderHidden();
            boolean hasStops = orderManager.hasStops();

            return isCostAvailable && isHidden && hasStops;
        }

        /**
         * Shows the need-address prefix followed by one specific part, chosen in this priority:
         * departure and arrival together, departure, arrival, then stops. Departure plus stops
         * reports departure only. When nothing is missing the full price is shown instead. The
         * error state is cleared before the title is set.
         */
        private static void setAddressRequiredFooter(FooterButtonView footerButton, Context context) {
            boolean requiresDeparture = needsDepartureAddress();
            boolean requiresArrival = needsArrivalAddress();
            boolean requiresStops = needsStopsAddress();
            String baseTitleFormat
                    = context.getString(R.string.fragment_menu_select_addresses_estimating_cost_need_address);

            if (!requiresDeparture && !requiresArrival && !requiresStops) {
                setPriceFooter(footerButton, context);
            } else {
                String suffix;
                if (requiresDeparture && requiresArrival) {
                    suffix = String.format(
                            "%1$s%2$s",
                            baseTitleFormat,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure_and_arrival)
                    );
                } else if (requiresDeparture) {
                    suffix = String.format(
                            "%1$s%2$s",
                            baseTitleFormat,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_departure)
                    );
                } else if (requiresArrival) {
                    suffix = String.format(
                            "%1$s%2$s",
                            baseTitleFormat,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_arrival)
                    );
                } else if (requiresStops) {
                    suffix = String.format(
                            "%1$s%2$s",
                            baseTitleFormat,
                            context.getString(R.string.fragment_menu_select_addresses_estimating_cost_stops)
                    );
                } else {
                    return;
                }

                footerButton.setErrorState(false);
                footerButton.setTitle(
                        null,
                        suffix,
                        FooterButtonView.TitleMode.DOUBLE_LINE
                );
            }
        }

        /**
         * Acts only on the bonus and code panels. Discounts must be enabled and the payment
         * manager must convert a positive preliminary cost to a different value. Then the
         * converted price shows over the confirm text and the base price becomes the
         * without-discount price. Every other case shows the plain confirm text and clears that
         * price.
         */
        private static void setDiscountFooter(
                FooterButtonView footerButton,
                DisplayingType displayingType
        ) {
            if (displayingType != DisplayingType.BONUS_SELECT
                    && displayingType != DisplayingType.CODE_INPUT
            ) {
                return;
            }

            if (OrderManager.getInstance().isOrderDeleted()) {
                CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
                if (selectedType != null) {
                    // getPreliminaryCost is not clamped, but the basePrice > 0.0 check below keeps
                    // zero and negative costs out of the discount title.
                    double basePrice = getPreliminaryCost();
                    double discountedPrice = PaymentManager.getInstance().convertCost(basePrice);

                    if (basePrice > 0.0
                            && basePrice != discountedPrice
                            && PaymentManager.getInstance().isDiscountEnabled()
                    ) {
                        String approximate = "";
                        if (!selectedType.isExactPrice() && basePrice > 0.0) {
                            approximate = "~";
                        }

                        footerButton.setTitleRes(
                                String.format(
                                        "%1$s%2$s",
                                        approximate,
                                        PaymentManager.getInstance().formatPrice(discountedPrice)
                                ),
                                R.string.fragment_referral_code_checked_button,
                                FooterButtonView.TitleMode.DOUBLE_WORD
                        );
                        footerButton.setWithoutDiscountPrice(
                                String.format(
                                        "%1$s%2$s",
                                        approximate,
                                        PaymentManager.getInstance().formatPrice(basePrice)
                                )
                        );
                        return;
                    }
                }
            }

            footerButton.setText(R.string.fragment_referral_code_checked_button);
            footerButton.setWithoutDiscountPrice(null);
        }

        /**
         * Zero unless isOrderDeleted() is true and both preliminary info and a selected type
         * exist.
         */
        private static double getPreliminaryCost() {
            if (OrderManager.getInstance().isOrderDeleted()) {
                OrderPreliminaryInfo orderPreliminaryInfo
                        = OrderManager.getInstance().getPreliminaryInfo();
                CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
                if (orderPreliminaryInfo != null && selectedType != null) {
                    return orderPreliminaryInfo.getCostFor(selectedType).getCost();
                }
            }
            return 0.0;
        }

    }

    /**
     * Back to no open panel, redrawn.
     */
    public void reset() {
        // The redraw goes through refreshMenu, so nothing changes on screen while the menu is
        // inactive. The host's setDisplayedType is not called.
        setDisplayingType(DisplayingType.NOTHING_SELECTED);
        refreshMenu();
    }

    /**
     * Closes the payment or requirements tab when one is open.
     */
    public void collapseOptions() {
        // Any other open panel, such as comment or address editing, stays open.
        if (displayingType == DisplayingType.SELECTING_PAYMENT_OPTIONS
                || displayingType == DisplayingType.SELECTING_REQUIREMENTS) {
            reset();
        }
    }

    /**
     * A tap outside ends the comment's typing.
     */
    public void onOutsideClick() {
        // hideKeyboard comes from BaseMenuView. Focus is cleared after the keyboard is hidden.
        hideKeyboard(commentEdit);
        commentEdit.clearFocus();
    }

    /**
     * false is ignored; only true triggers a redraw.
     */
    public void setNeedToRefresh(boolean needToRefresh) {
        if (needToRefresh) {
            refreshMenu();
        }
    }

    /**
     * The compact panel shows the footer alone, with no tabs.
     */
    public void setCompactMode(boolean compact) {
        // Changes only this row's visibility. The next refresh can set it again through
        // updateTabsVisibility or hideAllTabs.
        additionalButtons.setVisibility(compact ? View.GONE : View.VISIBLE);
    }

    /**
     * Reads only the client's business flag, and gives false when there is no client info.
     */
    private boolean hasBusinessCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isBusiness();
    }

    /**
     * Reads only the client's individual flag, and gives false when there is no client info.
     */
    private boolean hasIndividualCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isIndividual();
    }

    /**
     * Reads only the client's family flag. updatePaymentIcons uses it to choose the family label
     * for cards.
     */
    private boolean isTariffAvailableForCards() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamily();
    }

    private boolean isCrewSelectionAvailable() {
        return CrewTypeManager.getInstance().isCrewSelected();
    }

    /**
     * True when no active crew selection exists. Combined with isCrewSelectionAvailable, it gives
     * the family label for cards.
     */
    private boolean isCrewTypeDisabled() {
        return !CrewTypeManager.getInstance().hasActiveCrewSelection();
    }
}

/*
 * Gates order submission behind a fixed sequence of checks that read shared order, payment,
 * settings and radius singletons. Each run shows at most one dialog and reports through a
 * CheckResultCallback whether the flow may continue. checkAddressesBeforeOrder is a separate
 * pickup-address gate, while checkOrderPreconditions walks twelve checks in order and stops at the
 * first that fails. Dialog answer handlers set skip flags and rerun checkOrderPreconditions with
 * the stored callback, so each answered dialog moves the sequence past its step. Per-dialog shown
 * flags block duplicate dialogs and are cleared by a delayed Handler post after the dialog closes,
 * and resetAllDialogFlags clears every flag when a run passes or hits a hard stop.
 */
package ru.zenrenix.taxophone.view.activities.base;

import formatting.DateFormatter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.List;

import crew.Crew;

import orders.OrderManager;

import auth.AuthManager;

import address.AddressInfo;
import le.AddressEntry;

import rh.BonusHintDialog;
import rh.CashlessOfferDialog;
import rh.CrewsNotFoundDialog;
import rh.EmptyAddressesDialog;
import dialogs.EmptyEntranceErrorDialog;
import rh.NoPaymentsDialog;
import rh.NonStrictAddressesDialog;
import rh.NotInRadiusDialog;
import rh.PhoneToDialErrorDialog;
import rh.StrictAddressesDialog;
import rh.TimezoneWarningDialog;

import rh.BonusHintDialog.BonusHintDialogListener;
import rh.CashlessOfferDialog.CashlessOfferDialogListener;
import rh.CrewsNotFoundDialog.CrewsNotFoundDialogListener;
import dialogs.EmptyEntranceErrorDialog.EmptyEntranceDialogListener;
import rh.NoPaymentsDialog.NoPaymentsDialogListener;
import rh.NonStrictAddressesDialog.NonStrictAddressesDialogListener;
import rh.NotInRadiusDialog.NotInRadiusDialogListener;
import rh.PhoneToDialErrorDialog.PhoneToDialErrorDialogListener;
import rh.StrictAddressesDialog.StrictAddressesDialogListener;
import rh.TimezoneWarningDialog.TimezoneWarningDialogListener;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

import clients.ClientManager;

import sh.BaseDialogFragment;

import payment.PaymentManager;

import settings.AppSettings;

import radius.RadiusChecker;

/**
 * Base activity that runs the pre-order checks and shows a dialog for the first check that fails.
 */
public abstract class OrderCheckActivity extends BaseActivity implements
        NonStrictAddressesDialogListener,
        BonusHintDialogListener,
        CashlessOfferDialogListener,
        PhoneToDialErrorDialogListener,
        TimezoneWarningDialogListener,
        StrictAddressesDialogListener,
        CrewsNotFoundDialogListener,
        NotInRadiusDialogListener,
        EmptyEntranceDialogListener,
        NoPaymentsDialogListener {

    /**
     * Holds the callback of the most recent check call that got past its entry guard. Dialog
     * handlers rerun checkOrderPreconditions with it, so the same caller keeps receiving results
     * after each answered dialog. It stays null until the first such call.
     */
    private CheckResultCallback checkResultCallback;

    // State flags for the dialog flow
    private boolean nonStrictSkipped;
    /**
     * Skip flags mark a dialog the user has already answered in this round, which lets the rerun
     * pass that check. Only resetAllDialogFlags clears them, so they last until a run passes
     * fully, hits a hard stop, or checkAddressesBeforeOrder finds a pickup.
     */
    private boolean bonusHintSkipped;
    private boolean cashlessOfferSkipped;
    private boolean timezoneWarningSkipped;
    private boolean crewsCheckSkipped;

    // Dismissal flags — prevent repeated dialog showing
    private boolean strictAddressesDialogShown;
    /**
     * Each shown flag is set just before its dialog opens. It stays true until 750 ms after that
     * dialog is dismissed or cancelled, or 100 ms for the empty-addresses flag. While it is true,
     * the check still reports false but opens no second copy of the dialog.
     */
    private boolean nonStrictAddressesDialogShown;
    private boolean bonusHintDialogShown;
    private boolean emptyEntranceDialogShown;
    private boolean notInRadiusDialogShown;
    private boolean cashlessOfferDialogShown;
    private boolean crewsNotFoundDialogShown;
    private boolean phoneToDialErrorDialogShown;
    private boolean emptyAddressesDialogShown;
    private boolean timezoneWarningDialogShown;
    private boolean noPaymentsDialogShown;

    /**
     * Receives whether the order flow may proceed.
     */
    public interface CheckResultCallback {
        /**
         * Called once per run. It receives false when a check failed or a dialog was opened, and
         * true only when every check passed. A precondition run that stops because the activity is
         * inactive calls nothing.
         */
        void onResult(boolean canProceed);
    }

    /**
     * Check addresses before showing order details.
     * Calls callback with false if the empty addresses dialog was shown, true otherwise.
     */
    protected void checkAddressesBeforeOrder(final CheckResultCallback callback) {
        // Stored first so that later reruns started from dialog handlers reach this same callback.
        this.checkResultCallback = callback;
        
        // The pickup comes from the order manager's previous order node, and a null node is
        // treated the same as an empty one.
        AddressInfo fromAddress = OrderManager.getInstance().getPreviousOrderNode();
        boolean canProceed = true;
        // Passes only when the pickup address is present and not empty. While the empty-addresses
        // dialog is still flagged as shown, the call reports false without opening a second copy.
        if (fromAddress != null && !fromAddress.isEmpty()) {
            // A present pickup starts a fresh round. Every shown and skip flag is cleared, so the
            // next precondition run asks all skippable questions again.
            resetAllDialogFlags();
        } else if (emptyAddressesDialogShown) {
            canProceed = false;
        } else {
            // Show empty addresses dialog
            emptyAddressesDialogShown = true;
            final EmptyAddressesDialog dialog = new EmptyAddressesDialog();
            canProceed = false;
            // Shown as non-cancelable, so back press and outside touch do not close it. The close
            // listeners then dismiss the fragment and clear the shown flag 100 ms later.
            showDialogFragment(dialog, false, "EMPTY_ADDRESSES_DIALOG_TAG");
            // getDialog() is read only after showDialogFragment has run the pending transaction.
            // If it still returns null, no close listeners are bound and the shown flag stays set
            // until resetAllDialogFlags runs.
            attachDialogListeners(dialog.getDialog(), "EMPTY_ADDRESSES_DIALOG_TAG", new Runnable() {
                @Override public void run() {
                    dialog.dismiss();
                }
            });
        }
        // Reported synchronously on every path, including the duplicate case where no dialog
        // opens.
        callback.onResult(canProceed);
    }

    /**
     * Runs the order checks in turn; the first failing one shows its dialog and reports false,
     * otherwise reports true.
     */
    protected void checkOrderPreconditions(final CheckResultCallback callback) {
        // An inactive activity ends the run before the callback is stored or called, so the caller
        // gets no result at all.
        if (!isActivityActive()) {
            return;
        }
        this.checkResultCallback = callback;
        
        // Every check reads the live state of these singletons, so a rerun after a dialog sees
        // whatever that dialog changed.
        final OrderManager orderController = OrderManager.getInstance();
        final OrderForm orderForm = orderController.getOrderForm();

        // Orders limit check
        if (orderController.getOrderNodeCount() >= orderController.getMaxOrderCount()) {
            orderController.setDraftCommitted(false);
            Toast.makeText(this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            resetAllDialogFlags();
            callback.onResult(false);
            // Here the form listener is detached after the result is delivered, whereas the
            // past-time check below detaches it before calling the callback.
            clearOrderListener();
            return;
        }

        // Order in past check
        if (DateFormatter.getInstance().isOrderTimeInPast()) {
            orderController.setDraftCommitted(false);
            Toast.makeText(this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
            resetAllDialogFlags();
            clearOrderListener();
            callback.onResult(false);
            return;
        }

        // Strict addresses validation
        if (!orderController.validateAddresses()) {
            if (!strictAddressesDialogShown) {
                strictAddressesDialogShown = true;
                final StrictAddressesDialog strictDialog = new StrictAddressesDialog();
                strictDialog.setListener(this);
                showDialogFragment(strictDialog, false, "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
                attachDialogListeners(strictDialog.getDialog(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        strictDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Non-strict addresses validation
        if (!orderController.isValidAddressState() && !nonStrictSkipped) {
            if (!nonStrictAddressesDialogShown) {
                nonStrictAddressesDialogShown = true;
                final NonStrictAddressesDialog nonStrictDialog = new NonStrictAddressesDialog();
                nonStrictDialog.setListener(this);
                // This is the only check dialog made cancelable, so back press or an outside touch
                // closes it. Cancelling only schedules the shown-flag reset and does not set
                // nonStrictSkipped, so the next run shows it again.
                showDialogFragment(nonStrictDialog, true, "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
                attachDialogListeners(nonStrictDialog.getDialog(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        nonStrictDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Empty entrance check
        if (orderController.isEntranceRequired() && orderController.isEntranceEmpty()) {
            if (!emptyEntranceDialogShown) {
                emptyEntranceDialogShown = true;
                final EmptyEntranceErrorDialog emptyEntranceDialog = new EmptyEntranceErrorDialog();
                emptyEntranceDialog.setListener(this);
                showDialogFragment(emptyEntranceDialog, false, "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
                attachDialogListeners(emptyEntranceDialog.getDialog(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        emptyEntranceDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Zone check
        if (!RadiusChecker.getInstance().isInRadius(true)) {
            if (!notInRadiusDialogShown) {
                notInRadiusDialogShown = true;
                final NotInRadiusDialog notInRadiusDialog = new NotInRadiusDialog();
                notInRadiusDialog.setListener(this);
                showDialogFragment(notInRadiusDialog, false, "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
                attachDialogListeners(notInRadiusDialog.getDialog(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        notInRadiusDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Cashless offer check
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // Offered only while cash is selected and cashless payment is available. Both confirming
        // and declining set cashlessOfferSkipped, so the rerun passes this step.
        if (paymentManager.isCashlessOfferAvailable() && paymentManager.isCashSelected() && !cashlessOfferSkipped) {
            if (!cashlessOfferDialogShown) {
                cashlessOfferDialogShown = true;
                final CashlessOfferDialog cashlessOfferDialog = new CashlessOfferDialog();
                cashlessOfferDialog.setListener(this);
                showDialogFragment(cashlessOfferDialog, false, "CASHLESS_OFFER_DIALOG_TAG");
                attachDialogListeners(cashlessOfferDialog.getDialog(), "CASHLESS_OFFER_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        cashlessOfferDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Bonus check
        // Accepting or skipping the hint sets bonusHintSkipped, so the rerun passes this step.
        if (paymentManager.isBonusHintAvailable() && !bonusHintSkipped) {
            if (!bonusHintDialogShown) {
                bonusHintDialogShown = true;
                final BonusHintDialog bonusHintDialog = new BonusHintDialog();
                bonusHintDialog.setListener(this);
                showDialogFragment(bonusHintDialog, false, "BONUS_HINT_DIALOG_TAG");
                attachDialogListeners(bonusHintDialog.getDialog(), "BONUS_HINT_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        bonusHintDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Crews check
        final List<Crew> crews = AppSettings.getInstance().getCrews();
        // Applies only to immediate orders with the menu flag on. For example, a pre-order with
        // zero crews passes, while an immediate order with zero crews and the menu enabled shows
        // the dialog unless crewsCheckSkipped is set.
        if (orderForm != null && !orderForm.isPreOrder() && orderController.isMenuEnabled() && crews != null && crews.isEmpty() && !crewsCheckSkipped) {
            if (!crewsNotFoundDialogShown) {
                crewsNotFoundDialogShown = true;
                final CrewsNotFoundDialog crewsNotFoundDialog = new CrewsNotFoundDialog();
                crewsNotFoundDialog.setListener(this);
                showDialogFragment(crewsNotFoundDialog, false, "CREWS_NOT_FOUND_DIALOG_TAG");
                attachDialogListeners(crewsNotFoundDialog.getDialog(), "CREWS_NOT_FOUND_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        crewsNotFoundDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Phone to dial check
        final String phone = orderController.getOtherPhone();
        if (!TextUtils.isEmpty(phone) && !AuthManager.getInstance().isPhoneNumberValid(phone)) {
            if (!phoneToDialErrorDialogShown) {
                phoneToDialErrorDialogShown = true;
                // This is the only dialog step that also marks the draft uncommitted. It does so
                // only on the run that first shows the dialog, not on duplicate runs while the
                // shown flag is set.
                orderController.setDraftCommitted(false);
                final PhoneToDialErrorDialog phoneToDialErrorDialog = new PhoneToDialErrorDialog();
                phoneToDialErrorDialog.setListener(this);
                showDialogFragment(phoneToDialErrorDialog, false, "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                attachDialogListeners(phoneToDialErrorDialog.getDialog(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        phoneToDialErrorDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // TimeZone warning check
        if (orderForm != null && !timezoneWarningSkipped && 
            orderForm.isPreOrder() && !DateFormatter.getInstance().getTimeZone().equals(orderForm.getTimeZone())) {
            // Reached only for a pre-order whose form time zone differs from the formatter's
            // current zone, compared with equals on the formatter's value. Skipping sets
            // timezoneWarningSkipped, so the rerun goes on to the payments check.
            if (!timezoneWarningDialogShown) {
                timezoneWarningDialogShown = true;
                final TimezoneWarningDialog timezoneWarningDialog = new TimezoneWarningDialog();
                timezoneWarningDialog.setListener(this);
                showDialogFragment(timezoneWarningDialog, false, "TIMEZONE_WARNING_DIALOG_TAG");
                attachDialogListeners(timezoneWarningDialog.getDialog(), "TIMEZONE_WARNING_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        timezoneWarningDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // Payments check
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (!PaymentManager.getInstance().hasPaymentMethods(clientInfo) && 
            !PaymentManager.getInstance().getPaymentOptions().isPaymentSelected()) {
            // No method in this class sets a skip flag or reruns for this step. The step therefore
            // fails on every run until payment methods exist or a payment is selected.
            if (!noPaymentsDialogShown) {
                noPaymentsDialogShown = true;
                final NoPaymentsDialog noPaymentsDialog = new NoPaymentsDialog();
                noPaymentsDialog.setListener(this);
                showDialogFragment(noPaymentsDialog, false, "NO_PAYMENTS_DIALOG_TAG");
                attachDialogListeners(noPaymentsDialog.getDialog(), "NO_PAYMENTS_DIALOG_TAG", new Runnable() {
                    @Override public void run() {
                        noPaymentsDialog.dismiss();
                    }
                });
            }
            callback.onResult(false);
            return;
        }

        // All checks passed — reset flags
        resetAllDialogFlags();
        callback.onResult(true);
    }

    /**
     * Called from onChecksFinished(); override in subclass.
     */
    protected void onOrderChecksFinished() {
    }

    /**
     * Clears the listener of the current order form.
     */
    private void clearOrderListener() {
        // Reads the form afresh, and with no form there is nothing to detach.
        OrderForm form = OrderManager.getInstance().getOrderForm();
        if (form != null) {
            form.setListener(null);
        }
    }

    /**
     * Clears all five skip flags and all eleven shown flags. A delayed reset still pending from an
     * earlier close only sets its shown flag to false again when it fires, so it does no harm
     * after this.
     */
    private void resetAllDialogFlags() {
        nonStrictSkipped = false;
        bonusHintSkipped = false;
        cashlessOfferSkipped = false;
        timezoneWarningSkipped = false;
        crewsCheckSkipped = false;
        strictAddressesDialogShown = false;
        nonStrictAddressesDialogShown = false;
        bonusHintDialogShown = false;
        emptyEntranceDialogShown = false;
        notInRadiusDialogShown = false;
        cashlessOfferDialogShown = false;
        crewsNotFoundDialogShown = false;
        phoneToDialErrorDialogShown = false;
        emptyAddressesDialogShown = false;
        timezoneWarningDialogShown = false;
        noPaymentsDialogShown = false;
    }

    /**
     * A null fragment or an empty tag shows nothing. dismissOutside becomes the fragment's
     * cancelable flag, so false blocks cancelling by back press and outside touch.
     * executePendingTransactions commits the show at once so the caller can read getDialog() right
     * afterwards, and like every FragmentManager call it must run on the main thread.
     */
    private void showDialogFragment(final BaseDialogFragment dialogFragment, final boolean dismissOutside, final String tag) {
        if (dialogFragment != null && !TextUtils.isEmpty(tag)) {
            dialogFragment.setCancelable(dismissOutside);
            dialogFragment.showDialog(getSupportFragmentManager(), tag);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Binds both the dismiss and the cancel event of the Android Dialog to a per-tag handler pair,
     * and a tag not listed in the switch binds nothing. Each handler runs actionOnDialogClosed,
     * which dismisses the fragment, and schedules the delayed shown-flag reset.
     */
    private void attachDialogListeners(final Dialog dialog, final String dialogTag, final Runnable actionOnDialogClosed) {
        if (dialog == null || dialogTag == null || dialogTag.isEmpty()) {
            return;
        }

        // A String switch compares with equals, so these tags must match the literals used at the
        // call sites exactly.
        switch (dialogTag) {
            case "PHONE_TO_DIAL_ERROR_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onPhoneToDialDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onPhoneToDialCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "CASHLESS_OFFER_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onCashlessOfferDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onCashlessOfferCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "NO_PAYMENTS_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onNoPaymentsDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onNoPaymentsCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "EMPTY_ENTRANCE_ERROR_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onEmptyEntranceDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onEmptyEntranceCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onNotInRadiusDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onNotInRadiusCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "CREWS_NOT_FOUND_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onCrewsNotFoundDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onCrewsNotFoundCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onNonStrictAddressesDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onNonStrictAddressesCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "STRICT_ADDRESSES_CHECK_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onStrictAddressesDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onStrictAddressesCancelled(actionOnDialogClosed, dialogInterface));
                break;
            // The empty-addresses handlers use a 100 ms reset delay, while all the others use 750
            // ms.
            case "EMPTY_ADDRESSES_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onEmptyAddressesDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onEmptyAddressesCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "TIMEZONE_WARNING_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onTimezoneWarningDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onTimezoneWarningCancelled(actionOnDialogClosed, dialogInterface));
                break;
            case "BONUS_HINT_DIALOG_TAG":
                dialog.setOnDismissListener(dialogInterface -> onBonusHintDismissed(actionOnDialogClosed, dialogInterface));
                dialog.setOnCancelListener(dialogInterface -> onBonusHintCancelled(actionOnDialogClosed, dialogInterface));
                break;
        }
    }

    // --- Dialog event handlers ---

    @Override
    public void onEmptyAction() { }

    /**
     * The skip flag is set before the rerun, so the rerun passes the non-strict step. The shown
     * flag may still be true until its delayed reset, but that only affects whether the dialog is
     * shown.
     */
    @Override
    public void onNonStrictAddressesSkipped() {
        nonStrictSkipped = true;
        checkOrderPreconditions(checkResultCallback);
    }

    @Override
    public void onAddressEntryChanged(AddressEntry addressEntry) {
    }

    @Override
    public void onRequestEntranceInput() {
        // Delegates to the subclass hook, and no rerun starts here, so the subclass decides when
        // to check again.
        onEntranceInputRequested();
    }

    @Override
    public void onDialogDismissed() {
    }

    /**
     * The empty entrance dialog's "go on without" clears the pickup's entrance.
     */
    @Override
    public void resetEntrance() {
        // Passes null to setOrderStreet on the shared order manager. No flag changes and no rerun
        // starts from this choice.
        OrderManager.getInstance().setOrderStreet(null);
    }

    /**
     * The empty entrance dialog asks to enter the entrance; override in subclass.
     */
    protected void onEntranceInputRequested() {
    }

    /**
     * With no client info, nothing changes: no flag is set, the bonus option is untouched and no
     * rerun starts, so the callback gets no further result from this answer. Otherwise bonus use
     * is enabled, and the bonus sum is set to the full balance only when the client has bonuses.
     */
    @Override
    public void onBonusHintAccepted() {
        final ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        if (clientInfo != null) {
            bonusHintSkipped = true;
            PaymentManager.getInstance().getPaymentOptions().setUseBonus(true);
            if (clientInfo.hasBonuses()) {
                PaymentManager.getInstance().getPaymentOptions().setBonusSum(clientInfo.getBonusBalance());
            }
            checkOrderPreconditions(checkResultCallback);
        }
    }

    @Override
    public void onBonusHintSkipped() {
        // Declining turns bonus use off but still counts as answered, so the rerun goes on to the
        // crews check.
        bonusHintSkipped = true;
        PaymentManager.getInstance().getPaymentOptions().setUseBonus(false);
        checkOrderPreconditions(checkResultCallback);
    }

    @Override
    public void onDialogAction() {
    }

    @Override
    public void onCrewsCheckSkipped() {
        // Marks the empty-crews warning as answered for this round, so the rerun continues to the
        // phone check.
        crewsCheckSkipped = true;
        checkOrderPreconditions(checkResultCallback);
    }

    @Override
    public void onTimezoneWarningSkipped() {
        // Marks the time zone warning as answered, so the rerun continues to the payments check.
        timezoneWarningSkipped = true;
        checkOrderPreconditions(checkResultCallback);
    }

    @Override
    public void onCashlessOfferConfirmed() {
        // The offer is accepted, and the payment turned cashless, while cash is still selected.
        if (PaymentManager.getInstance().isCashSelected()) {
            cashlessOfferSkipped = true;
            // The flag is set before the rerun, so the rerun passes this step even if cash stays
            // selected.
            PaymentManager.getInstance().getPaymentOptions().acceptCashlessOffer();
            checkOrderPreconditions(checkResultCallback);
        } else {
            // With cash no longer selected, all flags are cleared and no rerun starts.
            resetAllDialogFlags();
        }
    }

    @Override
    public void onCashlessOfferDeclined() {
        // Declining also marks the offer as answered, so the rerun continues to the bonus step.
        cashlessOfferSkipped = true;
        PaymentManager.getInstance().getPaymentOptions().declineCashlessOffer();
        checkOrderPreconditions(checkResultCallback);
    }

    @Override
    public void onPaymentsDialogClosed() {
    }

    @Override
    public void onNoPaymentsAction() {
    }

    @Override
    public void onNoPaymentsRetry() {
    }

    @Override
    public void onOrderDialogClosed() {
    }

    @Override
    public void onChecksFinished() {
        // Forwarded to the subclass hook only. Neither the result callback nor any flag is touched
        // here.
        onOrderChecksFinished();
    }

    // --- Dialog dismissal handlers ---

    private void onStrictAddressesDismissed(final Runnable action, DialogInterface dialog) {
        // new Handler() binds to the looper of the thread that delivers the dialog event. After
        // 750 ms the flag clears and a later run can show this dialog again. For example, if the
        // dialog is dismissed at 0 ms, a rerun at 300 ms reports false without a dialog, and one
        // at 800 ms shows it again.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetStrictAddressesDialogFlag(); }
        }, 750);
        // Here the reset is scheduled before the action dismisses the fragment. The crews, phone,
        // empty-addresses, time zone and no-payments handlers run the action first, but the reset
        // is delayed in both orders.
        if (action != null) {
            action.run();
        }
    }

    private void resetStrictAddressesDialogFlag() {
        strictAddressesDialogShown = false;
    }

    /**
     * A cancel gets the same delayed reset as a dismiss and does not set any skip flag.
     */
    private void onStrictAddressesCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetStrictAddressesDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetStrictAddressesDialogFlagOnCancel() {
        strictAddressesDialogShown = false;
    }

    /**
     * Closing without choosing to skip leaves nonStrictSkipped unchanged, so once the flag clears
     * the next run shows this dialog again.
     */
    private void onNonStrictAddressesDismissed(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNonStrictAddressesDialogFlag(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetNonStrictAddressesDialogFlag() {
        nonStrictAddressesDialogShown = false;
    }

    private void onNonStrictAddressesCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNonStrictAddressesDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetNonStrictAddressesDialogFlagOnCancel() {
        nonStrictAddressesDialogShown = false;
    }

    /**
     * This handler never touches bonusHintSkipped. Closing the hint without answering it therefore
     * lets the next run show it again.
     */
    private void onBonusHintDismissed(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetBonusHintDialogFlag(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetBonusHintDialogFlag() {
        bonusHintDialogShown = false;
    }

    private void onBonusHintCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetBonusHintDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetBonusHintDialogFlagOnCancel() {
        bonusHintDialogShown = false;
    }

    /**
     * Both close paths only clear the shown flag later. The entrance is changed only through the
     * dialog's own resetEntrance and onRequestEntranceInput calls.
     */
    private void onEmptyEntranceDismissed(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetEmptyEntranceDialogFlag(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetEmptyEntranceDialogFlag() {
        emptyEntranceDialogShown = false;
    }

    private void onEmptyEntranceCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetEmptyEntranceDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetEmptyEntranceDialogFlagOnCancel() {
        emptyEntranceDialogShown = false;
    }

    /**
     * Closing changes nothing about the radius, so the next run fails this step again and reopens
     * the dialog once the flag has cleared.
     */
    private void onNotInRadiusDismissed(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNotInRadiusDialogFlag(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetNotInRadiusDialogFlag() {
        notInRadiusDialogShown = false;
    }

    private void onNotInRadiusCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNotInRadiusDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetNotInRadiusDialogFlagOnCancel() {
        notInRadiusDialogShown = false;
    }

    /**
     * Closing the offer without confirming or declining leaves cashlessOfferSkipped unchanged, so
     * the next run offers it again.
     */
    private void onCashlessOfferDismissed(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetCashlessOfferDialogFlag(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetCashlessOfferDialogFlag() {
        cashlessOfferDialogShown = false;
    }

    private void onCashlessOfferCancelled(final Runnable action, DialogInterface dialog) {
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetCashlessOfferDialogFlagOnCancel(); }
        }, 750);
        if (action != null) {
            action.run();
        }
    }

    private void resetCashlessOfferDialogFlagOnCancel() {
        cashlessOfferDialogShown = false;
    }

    /**
     * The action runs before the reset is scheduled, so the fragment is dismissed first and the
     * flag still clears 750 ms later.
     */
    private void onCrewsNotFoundDismissed(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetCrewsNotFoundDialogFlag(); }
        }, 750);
    }

    private void resetCrewsNotFoundDialogFlag() {
        crewsNotFoundDialogShown = false;
    }

    private void onCrewsNotFoundCancelled(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetCrewsNotFoundDialogFlagOnCancel(); }
        }, 750);
    }

    private void resetCrewsNotFoundDialogFlagOnCancel() {
        crewsNotFoundDialogShown = false;
    }

    /**
     * The draft was marked uncommitted when this dialog opened, and closing it does not change
     * that.
     */
    private void onPhoneToDialDismissed(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetPhoneToDialDialogFlag(); }
        }, 750);
    }

    private void resetPhoneToDialDialogFlag() {
        phoneToDialErrorDialogShown = false;
    }

    private void onPhoneToDialCancelled(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetPhoneToDialDialogFlagOnCancel(); }
        }, 750);
    }

    private void resetPhoneToDialDialogFlagOnCancel() {
        phoneToDialErrorDialogShown = false;
    }

    private void onEmptyAddressesDismissed(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        // This flag uses a shorter delay of 100 ms. During that window checkAddressesBeforeOrder
        // treats the empty-addresses dialog as already shown and reports false.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetEmptyAddressesDialogFlag(); }
        }, 100);
    }

    private void resetEmptyAddressesDialogFlag() {
        emptyAddressesDialogShown = false;
    }

    /**
     * A cancel uses the same 100 ms delay as a dismiss, even though this dialog is shown
     * non-cancelable.
     */
    private void onEmptyAddressesCancelled(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetEmptyAddressesDialogFlagOnCancel(); }
        }, 100);
    }

    private void resetEmptyAddressesDialogFlagOnCancel() {
        emptyAddressesDialogShown = false;
    }

    /**
     * Closing without skipping leaves timezoneWarningSkipped unchanged, so the warning returns on
     * the next run once the flag clears.
     */
    private void onTimezoneWarningDismissed(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetTimezoneWarningDialogFlag(); }
        }, 750);
    }

    private void resetTimezoneWarningDialogFlag() {
        timezoneWarningDialogShown = false;
    }

    private void onTimezoneWarningCancelled(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetTimezoneWarningDialogFlagOnCancel(); }
        }, 750);
    }

    private void resetTimezoneWarningDialogFlagOnCancel() {
        timezoneWarningDialogShown = false;
    }

    /**
     * Closing this dialog starts no rerun here. The step fails again until payment state changes.
     */
    private void onNoPaymentsDismissed(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNoPaymentsDialogFlag(); }
        }, 750);
    }

    private void resetNoPaymentsDialogFlag() {
        noPaymentsDialogShown = false;
    }

    private void onNoPaymentsCancelled(final Runnable action, DialogInterface dialog) {
        if (action != null) {
            action.run();
        }
        new Handler().postDelayed(new Runnable() {
            @Override public void run() { resetNoPaymentsDialogFlagOnCancel(); }
        }, 750);
    }

    private void resetNoPaymentsDialogFlagOnCancel() {
        noPaymentsDialogShown = false;
    }

    /**
     * Dismisses each check dialog by its tag, eleven calls in all. This method changes no flag
     * itself; any clearing comes from the close handlers bound to each dialog or from
     * resetAllDialogFlags.
     */
    protected void dismissAllCheckDialogs() {
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
        BaseDialogFragment.dismissByTag(getSupportFragmentManager(), "NO_PAYMENTS_DIALOG_TAG");
    }

}

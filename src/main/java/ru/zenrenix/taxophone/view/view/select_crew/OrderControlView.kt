/*
 * Shows the row of order action buttons (cancel, driver call, acceleration, chat, client coming)
 * under an order status line and passes taps to a Listener. Each public show…State method reads
 * the current order from the OrderManager singleton, along with the crew repository and settings,
 * and uses them to decide which buttons are VISIBLE. It then greys buttons out through
 * setButtonEnabled and re-centres the row through updateGuidelines. Taps are ignored while the
 * flap view is visible, and most taps also need the current order to be editable. The view itself
 * keeps only the listener, a once-per-reset confirm flag, a callback-request flag and a dialog
 * reference. setupViews runs from the constructor and binds every lateinit view, so it must come
 * before any state method.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import butterknife.BindView
import butterknife.ButterKnife
import orders.OrderManager
import crew.Crew
import lf.CrewRepository
import dialogs.DialogRef
import dialogs.WarningDialog
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils
import ru.zenrenix.taxophone.utils.animation_utils.ViewFadeAnimator
import ru.zenrenix.taxophone.view.activities.base.BaseActivity
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView
import analytics.Analytics
import settings.SettingsHolder
import crewtypes.CrewTypeManager
import xf.SettingsReader

class OrderControlView : BaseView {

    /**
     * Each button container holds children found by shared ids (order_button_image, button_text,
     * order_button_clickable_back). Click handlers are attached to those children, not to the
     * container itself.
     */
    @BindView(R.id.order_cancel_button)
    lateinit var cancelButton: ConstraintLayout
    @BindView(R.id.driver_call_button)
    lateinit var driverCallButton: ConstraintLayout
    @BindView(R.id.acceleration_button)
    lateinit var accelerationButton: ConstraintLayout
    @BindView(R.id.chat_button)
    lateinit var chatButton: ConstraintLayout
    @BindView(R.id.client_coming_button)
    lateinit var clientComingButton: ConstraintLayout
    /**
     * Every state method sets this GONE, and nothing in this class makes it visible again.
     */
    @BindView(R.id.placeholder)
    lateinit var placeholder: BottomsPlaceholderView
    @BindView(R.id.msg_count)
    lateinit var msgCount: TextView
    @BindView(R.id.top_divider)
    lateinit var topDivider: View
    @BindView(R.id.order_status)
    lateinit var statusView: TextView
    /**
     * Side guidelines whose percent updateGuidelines moves inward when exactly two buttons are
     * showing, so a pair of buttons is not stretched to the edges.
     */
    @BindView(R.id.guideline_0)
    lateinit var guidelineStart: Guideline
    @BindView(R.id.guideline_1)
    lateinit var guidelineEnd: Guideline
    @BindView(R.id.root)
    lateinit var root: ConstraintLayout
    /**
     * While this view is VISIBLE, every click handler returns without acting. showFlap and
     * hideFlap toggle it together with the top divider.
     */
    @BindView(R.id.flap)
    lateinit var flapView: View
    private var listener: OrderControlView.Listener? = null
    // The listener learns about the confirm state only once until the state is reset
    private var listenerNotified: Boolean = false
    /**
     * Set and read only through requestCallback, isCallbackRequested and clearCallbackRequest. No
     * state method consults it.
     */
    private var callbackRequested: Boolean = false
    /**
     * Read only by dismissDialog, which closes it when the dialog allows it and no tariff is
     * active.
     */
    private var dialog: DialogRef? = null

    constructor(context: Context) : super(context) {
        setupViews()
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Fills the cancel button's icon, label and tap target. Every button reuses the same child
     * ids, so each init method must look them up inside its own container rather than from the
     * root.
     */
    private fun initCancelButton() {
        val btnImage: ImageView? = cancelButton.findViewById(R.id.order_button_image)
        btnImage?.let {
            btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel))
            enlargePadding(btnImage)
        }
        val btnText: ConstrainedTextView? = cancelButton.findViewById(R.id.button_text)
        btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString()) }
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { v -> onCancelClick() }
    }

    /**
     * Multiplies each side's current padding by 1.25 and truncates. For example, 16px becomes 20
     * and 10px becomes 12, since 12.5 is cut to 12. Because it scales whatever padding is already
     * there, a second call would compound to about 1.56 times; initCancelButton calls it once
     * during setup.
     */
    private fun enlargePadding(btnImage: ImageView) {
        val oldPaddingLeft = btnImage.paddingLeft
        val oldPaddingTop = btnImage.paddingTop
        val oldPaddingRight = btnImage.paddingRight
        val oldPaddingBottom = btnImage.paddingBottom
        btnImage.setPadding(
            (oldPaddingLeft * 1.25).toInt(),
            (oldPaddingTop * 1.25).toInt(),
            (oldPaddingRight * 1.25).toInt(),
            (oldPaddingBottom * 1.25).toInt()
        )
        btnImage.requestLayout()
    }

    private fun initDriverCallButton() {
        val btnImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        btnImage?.let { btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_phone)) }
        val btnText: ConstrainedTextView? = driverCallButton.findViewById(R.id.button_text)
        btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.call_and_exit_dialog_call_btn).toString()) }
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { v -> onDriverCallClick() }
    }

    private fun initAccelerationButton() {
        val btnImage: ImageView? = accelerationButton.findViewById(R.id.order_button_image)
        btnImage?.let { btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_acceleration)) }
        val btnText: ConstrainedTextView? = accelerationButton.findViewById(R.id.button_text)
        btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.select_crew_status_view_client_acceleration).toString()) }
        accelerationButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { v -> onAccelerationClick() }
    }

    /**
     * Only the label is set here. The chat icon arrives later through setChatIcon, and the tap
     * target uses the chat-specific id chat_button_clickable.
     */
    private fun initChatButton() {
        val btnText: ConstrainedTextView? = chatButton.findViewById(R.id.button_text)
        btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.order_status_chat_button_message).toString()) }
        chatButton.findViewById<View>(R.id.chat_button_clickable)?.setOnClickListener { v -> onChatButtonClick() }
    }

    private fun initClientComingButton() {
        val btnImage: ImageView? = clientComingButton.findViewById(R.id.order_button_image)
        btnImage?.let { btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_client_is_coming)) }
        val btnText: ConstrainedTextView? = clientComingButton.findViewById(R.id.button_text)
        btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.select_crew_status_view_client_is_coming).toString()) }
        clientComingButton.findViewById<View>(R.id.order_button_clickable_back)?.setOnClickListener { v -> this.onClientComingClick() }
    }

    /**
     * Compares the raw status string of the current order. With no current order, the result is
     * false.
     */
    private fun isCrewAtPlace(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return false
        return order.getStatus() == "crew_at_place"
    }

    private fun isClientInside(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return false
        return order.getStatus() == "client_inside"
    }

    /**
     * Needs the flap hidden and canInteract true. The analytics event is logged even when no
     * listener is attached.
     */
    private fun onChatButtonClick() {
        if (flapView.getVisibility() != View.VISIBLE && canInteract()) {
            if (listener != null)
                listener!!.onChatClick()
            notifyChatOpened()
        }
    }

    private fun notifyChatOpened() {
        val params = Bundle()
        Analytics.getInstance().logEvent("on_chat_open", params)
    }

    /**
     * One button serves two statuses. At "crew_at_place" it reports onClientComing and logs two
     * analytics events; at "client_inside" it reports onClientInside only. Any other status,
     * including no current order, does nothing.
     */
    private fun onClientComingClick() {
        if (flapView.getVisibility() != View.VISIBLE && canInteract()) {
            if (isCrewAtPlace()) {
                if (listener != null)
                    listener!!.onClientComing()
                Analytics.getInstance().logCrewArrived()
                notifyClientComing()
            } else if (isClientInside()) {
                if (listener != null)
                    listener!!.onClientInside()
            }
        }
    }

    private fun notifyClientComing() {
        val params = Bundle()
        Analytics.getInstance().logEvent("on_client_coming", params)
    }

    /**
     * Unlike the chat handler, this requires a listener, so both analytics calls are skipped when
     * none is attached.
     */
    private fun onAccelerationClick() {

        if (listener != null && flapView.getVisibility() != View.VISIBLE && canInteract()) {
            listener!!.onAccelerate()
            Analytics.getInstance().logAccelerate()
            notifyAccelerateClick()
        }
    }

    /**
     * Only the flap is checked here, not canInteract, so the driver can be called even when the
     * order is not editable.
     */
    private fun onDriverCallClick() {

        if (flapView.getVisibility() != View.VISIBLE) {
            if (listener != null) {
                listener!!.onDriverCall()
            }
        }
    }

    /**
     * Does not cancel by itself: disableCancelButton greys the button and asks the listener.
     * enableCancelButton is the public way to restore the button afterwards.
     */
    private fun onCancelClick() {
        if (flapView.getVisibility() != View.VISIBLE) {
            disableCancelButton()
        }
    }


    /**
     * An absent order counts as interactive, so buttons stay enabled when OrderManager has no
     * current order.
     */
    private fun canInteract(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        return order == null || order.isEditable()
    }

    /**
     * Counts only VISIBLE buttons, so buttons hidden by hideAllButtons (INVISIBLE) or set GONE are
     * ignored. For example, cancel plus driver call gives exactly 2 and returns true, while those
     * two plus chat gives 3 and returns false.
     */
    private fun isTwoButtonsVisible(): Boolean {
        var buttonsCount = 0
        if (cancelButton.getVisibility() == View.VISIBLE)
            buttonsCount++
        if (driverCallButton.getVisibility() == View.VISIBLE)
            buttonsCount++
        if (accelerationButton.getVisibility() == View.VISIBLE)
            buttonsCount++
        if (chatButton.getVisibility() == View.VISIBLE)
            buttonsCount++
        if (clientComingButton.getVisibility() == View.VISIBLE)
            buttonsCount++

        return buttonsCount == 2
    }

    /**
     * Looks up the cache by the id's decimal text, so id 42 checks "42". Ids of 0 or below always
     * read as not sent.
     */
    private fun isClientComingSent(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return false
        val orderId = order.getId()
        return orderId > 0 && OrderManager.getInstance().isOrderInCache("" + orderId)
    }

    /**
     * Acceleration is offered only for paid orders that have matching crews. isFree comes from the
     * current order's bonus payment, or from the order form when no order exists.
     */
    private fun canAccelerate(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        val orderForm = OrderManager.getInstance().orderForm
        val isFree = order?.getBonusPayment() ?: orderForm.isFree

        // A crew type id of 0 or below means none was chosen, so the default crew type is used
        // instead.
        val type: CrewType? =
            if (order != null && order.getCrewTypeId() > 0)
                CrewTypeManager.getInstance().getCrewType(order.getCrewTypeId())
            else
                CrewTypeManager.getInstance().getDefaultCrewType()

        val accepted =
            CrewRepository.getInstance().getCrewsByType(type);

        // A null or empty crew list, or a free order, rules acceleration out.
        return (accepted != null && !accepted.isEmpty() && !isFree)
    }

    /**
     * Because && binds tighter than ||, this reads as (orderSaved && source present) || driver
     * phone || dispatcher phone. For example, an unsaved order with no source still returns true
     * when a dispatcher phone is configured.
     */
    private fun canCallDriver(): Boolean {
        val currentSource: Crew? = OrderManager.getInstance().getCurrentSource()
        val orderSaved: Boolean = OrderManager.getInstance().isDetailsFlagSet()
        val hasDriverPhone: Boolean = hasDriverPhone()
        val hasDispatcherPhone: Boolean = hasDispatchNumber()
        return orderSaved && currentSource != null || hasDriverPhone || hasDispatcherPhone
    }

    /**
     * Chat depends on the order status being in Order.getChatStatuses(). With no current order,
     * chat is unavailable.
     */
    private fun isChatAvailable(): Boolean {
        val order = OrderManager.getInstance().getCurrentOrder()
        if (order != null) {
            return Order.getChatStatuses().contains(order.getStatus())
        }

        return false
    }

    /**
     * Requires both the manager-level chat permission and a chat-capable order status.
     */
    private fun canShowChat(): Boolean {
        return OrderManager.getInstance().canUseChat() && isChatAvailable()
    }

    private fun notifyAccelerateClick() {
        val params = Bundle()
        Analytics.getInstance().logEvent("on_accelerate_click", params)
    }

    /**
     * Both guards must pass. Without a listener, or with a non-editable order, the button stays
     * fully tappable and nothing is reported. Otherwise the button is dimmed to 0.4, its tap
     * target is disabled, and only then is onCancel sent.
     */
    private fun disableCancelButton() {
        if (listener != null && canInteract()) {
            cancelButton.setAlpha(0.4f)

            val btnImage: View? = cancelButton.findViewById(R.id.order_button_clickable_back)
            btnImage?.let {
                btnImage.isEnabled = false
                btnImage.isClickable = false
            }

            listener!!.onCancel()
        }
    }

    /**
     * Uses the current order's comment as the message, or falls back to the stock text when the
     * comment is null or empty. The view's context must be a BaseActivity, or the cast throws
     * ClassCastException. Pressing OK reports onCancelConfirmed.
     */
    private fun showCancelWarning() {
        val warning = WarningDialog()
        warning.setTitle(context.getString(R.string.finish_order_cancelled_warning_title))

        var msg = OrderManager.getInstance().getCurrentOrder()?.getComment()
        if (TextUtils.isEmpty(msg))
            msg = context.getString(R.string.finish_order_cancelled_warning_msg)

        warning.setMessage(msg)
        warning.setButtonText(context.getString(R.string.app_ok))
        warning.setOnButtonClickListener { onCancelWarningOk() }
        val activity = context as BaseActivity
        val fragmentManager = activity.supportFragmentManager
        warning.showSafely(fragmentManager, null, activity)
    }

    private fun onCancelWarningOk() {
        listener?.onCancelConfirmed()
    }

    interface SimpleCallback {
        fun onCompleted()
    }

    interface ErrorCallback {
        fun onError(throwable: Throwable)
    }

    /**
     * Shared transition helper applied to this whole view, separate from the delayed transitions
     * begun on root.
     */
    private fun animateTransition() {
        AnimationUtils.transition(this)
    }


    private fun shakeView() {
        AnimationUtils.shake(this, -10)
    }

    //region helpers
    private fun getDriverPhone(): String? {
        val crew = getAssignedCrew()
        return crew?.getDriverPhone()
    }

    /**
     * Returns null while the order status is null, "new" or "driver_refused". For any other status
     * it returns the order's crew, which may itself be null.
     */
    private fun getAssignedCrew(): Crew? {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return null

        val status = OrderManager.getInstance().getCurrentOrder()?.getStatus()
        return if (status == null || status == "new" || status == "driver_refused") {
            null
        } else order.getCrew()

    }

    fun hasDriverPhone(): Boolean {
        return !TextUtils.isEmpty(getDriverPhone())
    }

    //=====actions
    fun showCrewAssignedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        val orderManager = OrderManager.getInstance()

        placeholder.setVisibility(View.GONE)
        cancelButton.setVisibility(View.VISIBLE)

        if (canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }

        if (orderManager.canUseChat() && isChatAvailable()) {
            chatButton.setVisibility(View.VISIBLE)
        } else {
            chatButton.setVisibility(View.GONE)
        }

        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)

        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(chatButton, canInteract())

        animateTransition()
        updateGuidelines()
    }

    /**
     * Does nothing without a draft order. Two checks must both pass: canAccelerate, which uses the
     * current order's crew type, and a non-empty crew list for the draft order's crew type.
     */
    fun updateAccelerationVisibility() {
        val draftOrder = OrderManager.getInstance().getDraftOrder() ?: return
        val available = CrewRepository.getInstance().getCrewsByType(draftOrder.getCrewType())

        val canAccelerate = canAccelerate()

        if (canAccelerate) {
            accelerationButton.setVisibility(if (available.isNotEmpty()) View.VISIBLE else View.GONE)
        } else {
            accelerationButton.setVisibility(View.GONE)
        }

        updateGuidelines()
    }

    /**
     * The icon is dropped if chat is unavailable when this is called, so a chat button shown later
     * keeps whatever image it had.
     */
    fun setChatIcon(icon: Drawable?) {
        if (OrderManager.getInstance().canUseChat() && isChatAvailable()) {
            if (chatButton != null) {

                val btnImage: ImageView? = chatButton.findViewById(R.id.chat_button_image)
                btnImage?.let { btnImage.setImageDrawable(icon) }

            }
        }
    }

    /**
     * Runs the same steps as clearOrderState. clearOrderButtons only repeats hideAllButtons, so
     * all buttons end up INVISIBLE.
     */
    fun resetOrderState() {
        clearOrderCache()
        hideAllButtons()
        clearOrderButtons()
    }

    fun clearOrderState() {
        clearOrderCache()
        hideAllButtons()
        clearOrderButtons()
    }

    /**
     * Clearing listenerNotified re-arms onConfirmShown, so the next showConfirmState notifies the
     * listener again.
     */
    fun resetAndShowState(animate: Boolean) {
        listenerNotified = false
        placeholder.setVisibility(View.GONE)

        showAwaitingState(animate)
    }

    /**
     * The text is cleared at once. Once the fade-out ends, clearStatusView sets the view GONE.
     */
    fun clearStatus() {

        statusView.setText(null)
        ViewFadeAnimator.fade(statusView, false) { clearStatusView() }
    }

    /**
     * The tap handler from initClientComingButton sits on the child tap target, not on this
     * container, and setting the container's listener to null does not remove it.
     */
    fun clearClientComing() {
        TransitionManager.beginDelayedTransition(root)
        clientComingButton.setOnClickListener(null)
        clientComingButton.setVisibility(View.GONE)
        updateGuidelines()
    }

    fun clearButtonsAndOrder() {
        clearOrderCache()
        hideAllButtons()
    }

    /**
     * Acts only when the current order has a positive id, which it passes to setOrderNote as
     * decimal text.
     */
    private fun clearOrderCache() {

        val order = OrderManager.getInstance().getCurrentOrder() ?: return
        val orderId = order.getId()

        if (orderId > 0)
            OrderManager.getInstance().setOrderNote("" + orderId)
    }

    fun clearButtons() {
        hideAllButtons()
    }

    /** The user asked the driver to call back; calling then reloads the order. */
    fun requestCallback() {
        callbackRequested = true
    }

    fun isCallbackRequested(): Boolean {
        return callbackRequested
    }

    fun clearCallbackRequest() {
        callbackRequested = false
    }

    fun clearListener() {
        listener = null
    }

    /**
     * Reverses disableCancelButton: full opacity, and the tap target is enabled and clickable
     * again.
     */
    fun enableCancelButton() {
        cancelButton.setAlpha(1.0f)
        val btnImage: View? = cancelButton.findViewById(R.id.order_button_clickable_back)
        btnImage?.let {
            btnImage.isEnabled = true
            btnImage.isClickable = true
        }
    }

    /**
     * Only the tap target and the icon's alpha change. The container and label keep their current
     * look.
     */
    fun enableDriverCall() {
        val btnImage: View? = driverCallButton.findViewById(R.id.order_button_clickable_back)
        btnImage?.let {
            btnImage.isEnabled = true
        }
        val btnImageImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        btnImageImage?.let {
            btnImageImage.alpha = 1f
        }
    }

    fun disableDriverCall() {
        val btnImage: View? = driverCallButton.findViewById(R.id.order_button_clickable_back)
        btnImage?.let {
            btnImage.isEnabled = false
        }
        val btnImageImage: ImageView? = driverCallButton.findViewById(R.id.order_button_image)
        btnImageImage?.let {
            btnImageImage.alpha = 0.4f
        }
    }

    fun resetButtons() {
        hideAllButtons()
    }

    /**
     * Differs from showCrewAssignedState in several ways: cancel is hidden, there is no
     * AutoTransition unless updateGuidelines adds one, and the dialog is dismissed at the end.
     */
    fun showAssignedState() {
        val orderManager = OrderManager.getInstance()

        placeholder.setVisibility(View.GONE)

        cancelButton.setVisibility(View.GONE)

        if (canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }

        // A chat button that is already visible stays visible even if chat is no longer available.
        if (chatButton.getVisibility() != View.VISIBLE)
            if (orderManager.canUseChat() && isChatAvailable()) {
                chatButton.setVisibility(View.VISIBLE)
            } else {
                chatButton.setVisibility(View.GONE)
            }


        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)

        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(chatButton, canInteract())

        animateTransition()
        updateGuidelines()

        dismissDialog()
    }

    /**
     * Hides all buttons, then shows the warning. Confirming the warning reports onCancelConfirmed
     * to the listener.
     */
    fun finishOrder() {
        clearOrderCache()
        hideAllButtons()

        showCancelWarning()

        Analytics.getInstance().logOrderFinished()
    }

    /**
     * Acts only when the current order has a positive id, whose decimal text becomes the order
     * token.
     */
    fun refreshOrderStatus() {
        val order = OrderManager.getInstance().getCurrentOrder() ?: return

        val orderId = order.getId()

        if (orderId > 0)
            OrderManager.getInstance().setOrderToken(orderId.toString())
    }


    protected override fun refresh() {

    }

    /**
     * Skipped while OrderManager reports an active tariff, so the dialog then stays open.
     */
    private fun dismissDialog() {
        if (dialog != null && dialog!!.canDismiss() && !OrderManager.getInstance().isTariffActive()) {
            dialog!!.dismiss()
        }
    }

    /**
     * Uses GONE, which frees the buttons' layout space, unlike hideAllButtons, which uses
     * INVISIBLE.
     */
    private fun hideButtons() {
        cancelButton.setVisibility(View.GONE)
        driverCallButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)
        chatButton.setVisibility(View.GONE)
        clientComingButton.setVisibility(View.GONE)
    }

    /**
     * Has no effect unless the button is VISIBLE, so callers set visibility first. Enabled buttons
     * get alpha 1, the selector background and the order_state_buttons text colour. Disabled
     * buttons get alpha 0.4, the static round shape and the primary text colour.
     */
    private fun setButtonEnabled(button: ConstraintLayout, enabled: Boolean) {
        if (button.getVisibility() == View.VISIBLE) {
            button.setAlpha(if (enabled) 1.0f else 0.4f)
            button.setEnabled(enabled)
            button.setClickable(enabled)
            val btnImage: View? = button.findViewById(R.id.order_button_clickable_back)
            btnImage?.let {
                btnImage.isEnabled = enabled
                btnImage.isClickable = enabled
                btnImage.setBackgroundResource(if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button)
            }

            val btnText: ConstrainedTextView? = button.findViewById(R.id.button_text)
            btnText?.let {
                if (enabled) {
                    btnText.setTextColor(ContextCompat.getColor(context, R.color.order_state_buttons));
                } else
                    btnText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color))
            }
        }
    }

    fun showFlap() {
        flapView.setVisibility(View.VISIBLE)
        topDivider.setVisibility(View.INVISIBLE)
    }

    /**
     * Restores the divider at half opacity, the same value showConfirmState checks for.
     */
    fun hideFlap() {
        flapView.setVisibility(View.GONE)
        topDivider.setVisibility(View.VISIBLE)
        topDivider.setAlpha(0.5f)
    }

    /**
     * Forces chat and client coming GONE. Cancel and acceleration are greyed by canInteract, while
     * the driver call button keeps its current enabled look.
     */
    fun showAwaitingState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.setVisibility(View.GONE)

        if (cancelButton.getVisibility() != View.VISIBLE)
            cancelButton.setVisibility(View.VISIBLE)

        if (canCallDriver())
            driverCallButton.setVisibility(View.VISIBLE)
        else
            driverCallButton.setVisibility(View.GONE)

        if (canAccelerate())
            accelerationButton.setVisibility(View.VISIBLE)
        else
            accelerationButton.setVisibility(View.GONE)

        if (chatButton.getVisibility() != View.GONE)
            chatButton.setVisibility(View.GONE)

        if (clientComingButton.getVisibility() != View.GONE)
            clientComingButton.setVisibility(View.GONE)

        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(accelerationButton, canInteract())

        updateGuidelines()
    }

    /**
     * Shakes the view first. Only cancel, driver call and chat are touched here; acceleration,
     * client coming and the placeholder keep their current visibility.
     */
    fun showCancelState() {
        shakeView()

        val orderManager = OrderManager.getInstance()

        TransitionManager.beginDelayedTransition(root, AutoTransition())
        updateGuidelines()

        cancelButton.visibility = View.VISIBLE


        if (canCallDriver())
            driverCallButton.visibility = View.VISIBLE
        else
            driverCallButton.visibility = View.GONE

        if (!orderManager.canUseChat() || !isChatAvailable()) {
            chatButton.visibility = View.GONE
        } else {
            chatButton.visibility = View.VISIBLE
        }

        updateGuidelines()
    }

    /**
     * Driver call needs both the caller's allowDriverCall flag and canCallDriver.
     */
    fun showPendingState(animate: Boolean, allowDriverCall: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.setVisibility(View.GONE)
        chatButton.setVisibility(View.GONE)
        clientComingButton.setVisibility(View.GONE)
        accelerationButton.setVisibility(View.GONE)

        if (allowDriverCall && canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }

        cancelButton.setVisibility(View.VISIBLE)

        setButtonEnabled(cancelButton, canInteract())

        updateGuidelines()
    }

    /**
     * Client coming shows until OrderManager's cache holds this order's id. Cancel stays only
     * while the order is not completed.
     */
    fun showClientComingState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.setVisibility(View.GONE)

        if (!isClientComingSent()) {
            clientComingButton.setVisibility(View.VISIBLE)
        } else {
            clientComingButton.setVisibility(View.GONE)
        }

        accelerationButton.setVisibility(View.GONE)

        if (OrderManager.getInstance().isOrderNotCompleted()) {
            cancelButton.setVisibility(View.VISIBLE)
        } else {
            cancelButton.setVisibility(View.GONE)
        }

        if (canCallDriver()) {
            driverCallButton.setVisibility(View.VISIBLE)
        } else {
            driverCallButton.setVisibility(View.GONE)
        }

        if (canShowChat()) {
            chatButton.setVisibility(View.VISIBLE)
        } else {
            chatButton.setVisibility(View.GONE)
        }

        if (isClientComingSent()) {
            clientComingButton.setVisibility(View.GONE)
        } else {
            clientComingButton.setVisibility(View.VISIBLE)
        }

        topDivider.setVisibility(View.VISIBLE)

        updateGuidelines()

        // The dialog is dismissed only once the order counts as completed.
        if (!OrderManager.getInstance().isOrderNotCompleted()) {
            dismissDialog()
        }


        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(chatButton, canInteract())
        setButtonEnabled(clientComingButton, canInteract())
    }

    /**
     * Reuses the client coming button. For a closed order it shows the confirm icon and finish
     * text. Otherwise it is hidden, with the cancel icon and text put back. Its taps still go to
     * onClientComingClick.
     */
    fun showConfirmState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))
        }
        placeholder.setVisibility(View.GONE)


        if (listener != null) {
            if (!listenerNotified) {
                listenerNotified = true
                listener!!.onConfirmShown()
            }
        }

        val btnImage: ImageView? = clientComingButton.findViewById(R.id.order_button_image)
        val btnText: ConstrainedTextView? = clientComingButton.findViewById(R.id.button_text)
        if (OrderManager.getInstance().isOrderClosed()) {
            clientComingButton.setVisibility(View.VISIBLE)
            btnImage?.let { btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_confirm)) }
            btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.finish_order_error_btn_msg).toString()) }
        } else {
            btnImage?.let { btnImage.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_order_cancel)) }
            clientComingButton.setVisibility(View.GONE)
            btnText?.let { btnText.setLimitedText(this.resources.getText(R.string.tariff_increased_dialog_cancel_btn).toString()) }
        }


        // If the driver can be called, chat is possible, or the order is closed, chat and driver
        // call are shown as available. Otherwise every button is hidden, including client coming
        // through hideButtons.
        if (canCallDriver() || canShowChat() || OrderManager.getInstance().isOrderClosed()) {
            cancelButton.setVisibility(View.GONE)
            accelerationButton.setVisibility(View.GONE)

            if (canShowChat()) {
                chatButton.setVisibility(View.VISIBLE)
            } else
                chatButton.setVisibility(View.GONE)

            if (canCallDriver()) {
                driverCallButton.setVisibility(View.VISIBLE)
            } else
                driverCallButton.setVisibility(View.GONE)
        } else {
            cancelButton.setVisibility(View.GONE)
            accelerationButton.setVisibility(View.GONE)
            chatButton.setVisibility(View.GONE)
            driverCallButton.setVisibility(View.GONE)

            topDivider.setVisibility(View.VISIBLE)

            // The divider is dimmed only while the flap is hidden; showFlap sets the divider
            // INVISIBLE.
            if (topDivider.getAlpha() != 0.5f && flapView.getVisibility() != View.VISIBLE)
                topDivider.setAlpha(0.5f)

            hideButtons()
        }

        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(chatButton, canInteract())
        setButtonEnabled(clientComingButton, canInteract())

        updateGuidelines()
        dismissDialog()
    }

    /**
     * Buttons become INVISIBLE, the unavailable text fades in, and listenerNotified is re-armed
     * for the next confirm state.
     */
    fun showCrewsUnavailable(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        hideAllButtons()
        showStatusUnavailable()

        listenerNotified = false
    }

    /**
     * Driver call is only ever added here, never hidden. If it is already visible, it stays even
     * when calling is no longer possible.
     */
    fun showAcceptedState(animate: Boolean) {
        if (animate)
            TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))

        cancelButton.setVisibility(View.VISIBLE)
        accelerationButton.setVisibility(View.GONE)

        if (driverCallButton.getVisibility() != View.VISIBLE)
            if (canCallDriver())
                driverCallButton.setVisibility(View.VISIBLE)

        if (canShowChat()) {
            chatButton.setVisibility(View.VISIBLE)
        } else {
            chatButton.setVisibility(View.GONE)
        }

        clientComingButton.setVisibility(View.GONE)

        placeholder.setVisibility(View.GONE)

        updateGuidelines()

        setButtonEnabled(cancelButton, canInteract())
        setButtonEnabled(chatButton, canInteract())
    }

    private fun makeStatusVisible() {
        statusView.setVisibility(View.VISIBLE)
    }

    private fun clearStatusView() {
        statusView.setVisibility(View.GONE)
        statusView.setText(null)
    }

    fun setStatusViewCollapsed(isCollapsed: Boolean) {
    }

    /**
     * The text is set before the fade-in starts, so it is already in place when the status view
     * becomes visible.
     */
    private fun showStatusUnavailable() {
        placeholder.setVisibility(View.GONE)
        statusView.setText(R.string.available_crews_status_unavailable_status)

        ViewFadeAnimator.fade(statusView, true) { makeStatusVisible() }
    }


    /**
     * INVISIBLE keeps each button's layout space, so the row does not collapse. These buttons also
     * stop counting in isTwoButtonsVisible.
     */
    private fun hideAllButtons() {
        cancelButton.setVisibility(View.INVISIBLE)
        driverCallButton.setVisibility(View.INVISIBLE)
        accelerationButton.setVisibility(View.INVISIBLE)
        chatButton.setVisibility(View.INVISIBLE)
        clientComingButton.setVisibility(View.INVISIBLE)
        placeholder.setVisibility(View.GONE)
    }

    fun clearOrderButtons() {
        hideAllButtons()
    }

    /**
     * Reads the same details flag that canCallDriver uses as orderSaved.
     */
    fun isOrderAvailable(): Boolean {
        return OrderManager.getInstance().isDetailsFlagSet()
    }

    /**
     * An empty or null dispatcher phone from the current settings counts as no number.
     */
    fun hasDispatchNumber(): Boolean {
        val settings = SettingsHolder.getInstance().getSettings()
        return !TextUtils.isEmpty(SettingsReader.getInstance().getDispatcherPhone(settings))
    }

    /**
     * Callbacks are sent on the UI thread from click handlers and state methods. onConfirmShown
     * fires at most once until listenerNotified is reset.
     */
    interface Listener {
        fun onConfirmShown()

        fun onAccelerate()

        fun onCancel()
        fun onCancelConfirmed()

        fun onDriverCall()

        fun onChatClick()

        fun onClientComing()
        fun onClientInside()
    }

    /**
     * The layout must be inflated into this view before ButterKnife.bind, and binding must come
     * before the init methods, which use the lateinit fields.
     */
    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        ButterKnife.bind(this)

        initCancelButton()
        initDriverCallButton()
        initAccelerationButton()
        initChatButton()
        initClientComingButton()

        setupMsgCountBackground()
    }

    /**
     * The cast needs requirements_count_background to be a shape drawable, or it throws
     * ClassCastException. The accent colour is then applied before the drawable is set as the
     * badge background.
     */
    private fun setupMsgCountBackground() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.requirements_count_background) as GradientDrawable
        drawable.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.setBackground(drawable)
        msgCount.postInvalidate()
    }

    /**
     * Starts its own 500 ms delayed transition on root. layoutParams are reassigned only when a
     * percent actually changes, which avoids an extra layout pass.
     */
    private fun updateGuidelines() {
        TransitionManager.beginDelayedTransition(root, AutoTransition().setDuration(500L))

        val startPercent = getStartGuidelinePercent()
        val startParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        if (startParams.guidePercent != startPercent) {
            startParams.guidePercent = startPercent
            guidelineStart.layoutParams = startParams
        }

        val endPercent = getEndGuidelinePercent()
        val endParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        if (endParams.guidePercent != endPercent) {
            endParams.guidePercent = endPercent
            guidelineEnd.layoutParams = endParams
        }
    }

    /**
     * Two visible buttons give 0.12 and 0.88, so the row spans 76% of the width. Any other count
     * gives 0.07 and 0.93, which is 86%.
     */
    private fun getStartGuidelinePercent(): Float {
        return if (isTwoButtonsVisible()) 0.12f else 0.07f
    }

    private fun getEndGuidelinePercent(): Float {
        return if (isTwoButtonsVisible()) 0.88f else 0.93f
    }
}

/*
 * Builds and refreshes a scrolling order-detail panel from the shared order, payment, crew-type,
 * client and requirement singletons, and turns taps on its rows into Listener callbacks.
 * Construction inflates the layout, binds the views and fills the static sections. After that,
 * refresh re-reads every source and rewrites each section in a fixed order, ending with
 * updateOrderState. The status-specific icon routines that updateOrderState calls override
 * edit-icon visibility set by the section updaters before it. The private allowEditing flag,
 * changed by enableEditing and by updateOrderState, gates most click handlers and enabled states.
 * Payment rows take one of two layouts, chosen by whether a bonus amount exists, and requirement
 * rows are rendered as text per value type.
 */
package ru.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import butterknife.BindView
import butterknife.ButterKnife

import helpers.DecimalTextFormatter
import helpers.NumberFormats
import helpers.NumberUtils
import helpers.StringUtils
import helpers.TimeUtils
import formatters.OrderFormatter

import orders.OrderManager

import formatting.DateFormatter
import analytics.Analytics
import auth.AuthManager
import lf.CrewRepository
import oe.RequirementValue as RequirementState
import address.AddressInfo as OrderAddress
import clients.ClientManager
import locale.LocaleManager
import payment.PaymentManager
import crewtypes.CrewTypeManager

import java.text.NumberFormat
import java.util.Date

import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.EllipsizedTextView
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView

/**
 * A BaseView subclass with the context-plus-attributes constructor that layout inflation uses; all
 * setup runs from the init block once the primary constructor has stored its arguments.
 */
class OrderDetailView(context: Context, attrs: AttributeSet?) : BaseView(context, attrs) {

    /**
     * Callbacks a host implements. onTrackClick, onRequirementsClick, onPreOrderTimeClick,
     * onCommentClick and onPhoneClick fire only when the details flag read at tap time was set,
     * while onTariffClick and onPartnerClick do not need it. isCrewInfoHidden is polled by the
     * crew and partner updaters to collapse those sections.
     */
    interface Listener {
        fun onTrackClick()
        fun onTariffClick()
        fun onRequirementsClick()
        fun onPreOrderTimeClick()
        fun onCommentClick()
        fun onPhoneClick()
        fun onPartnerClick()
        fun isCrewInfoHidden(): Boolean
        fun onScrolled(scrollDown: Boolean, scrollUp: Boolean)
    }

    /**
     * Nullable; every call site uses a safe call except notifyScrollToTop, which uses !! and so
     * needs a listener assigned before it runs.
     */
    var listener: Listener? = null

    /**
     * Edit permission shared by the click handlers and updateClickableStates. enableEditing sets
     * it, and updateOrderState sets it false for active statuses and true for new. It starts
     * false, so taps guarded by it do nothing until one of those runs.
     */
    private var allowEditing: Boolean = false

    /**
     * Assigned true in init before initView runs, so every read in this class sees true;
     * setPaymentOptionsWithoutBonus uses it in its cash-only test.
     */
    private val initialized: Boolean

    /**
     * The views below are injected by ButterKnife.bind in initView; touching any of them before
     * that call throws, because they are lateinit.
     */
    @BindView(R.id.comment_clickable)
    lateinit var commentClickable: View

    @BindView(R.id.comment_content)
    lateinit var commentContentTextView: TextView

    @BindView(R.id.comment_divider)
    lateinit var commentDivider: View

    @BindView(R.id.comment_edit_icon)
    lateinit var commentEditImageView: ImageView

    @BindView(R.id.comment_title)
    lateinit var commentTitleTextView: TextView

    @BindView(R.id.crew_info_view_divider)
    lateinit var crewInfoDivider: View

    /**
     * Shows the assigned crew; updateCrewInfoSection feeds it an order's crew, and setDisposable
     * and refreshCrewInfo manage its data source.
     */
    @BindView(R.id.detail_crew_info_view)
    lateinit var crewInfoView: CrewInfoView

    @BindView(R.id.order_cost)
    lateinit var orderCostTextView: TextView

    @BindView(R.id.address_view)
    lateinit var ordersAddressView: OrdersHistoryAddressView

    @BindView(R.id.partner_info_clickable)
    lateinit var partnerClickable: View

    @BindView(R.id.partner_info_divider)
    lateinit var partnerDivider: View

    @BindView(R.id.partner_info_title_arrow)
    lateinit var partnerInfoImageView: ImageView

    @BindView(R.id.partner_info_title)
    lateinit var partnerTitleTextView: TextView

    /**
     * The payment block has three title/value pairs plus two extra value views, the 0_1 combo and
     * the 1_2 combo; the payment routines choose which of these carry each amount for a given
     * payment mix.
     */
    @BindView(R.id.payment_1_2_line_value)
    lateinit var paymentCombo2ValueTextView: TextView

    @BindView(R.id.payment_0_1_line_value)
    lateinit var paymentComboValueTextView: TextView

    @BindView(R.id.payment_divider)
    lateinit var paymentDivider: View

    @BindView(R.id.payment_0_line_title)
    lateinit var paymentFirstLineTextView: TextView

    @BindView(R.id.payment_0_line_value)
    lateinit var paymentFirstValueTextView: TextView

    @BindView(R.id.payment_edit_icon)
    lateinit var paymentIcon: ImageView

    @BindView(R.id.payment_1_line_title)
    lateinit var paymentSecondLineTextView: TextView

    @BindView(R.id.payment_1_line_value)
    lateinit var paymentSecondValueTextView: TextView

    @BindView(R.id.payment_2_line_title)
    lateinit var paymentThirdLineTextView: TextView

    @BindView(R.id.payment_2_line_value)
    lateinit var paymentThirdValueTextView: TextView

    @BindView(R.id.payment_title)
    lateinit var paymentTitleTextView: TextView

    @BindView(R.id.phone_clickable)
    lateinit var phoneClickable: View

    @BindView(R.id.phone_content)
    lateinit var phoneContentTextView: TextView

    @BindView(R.id.phone_divider)
    lateinit var phoneDivider: View

    @BindView(R.id.phone_edit_icon)
    lateinit var phoneEditImageView: ImageView

    @BindView(R.id.phone_title)
    lateinit var phoneTitleTextView: TextView

    @BindView(R.id.pre_order_date_time)
    lateinit var preOrderDateTimeTextView: TextView

    @BindView(R.id.pre_order_edit_icon)
    lateinit var preOrderTimeEditImageView: ImageView

    @BindView(R.id.pre_order_title)
    lateinit var preOrderTitleTextView: TextView

    @BindView(R.id.requirements_clickable)
    lateinit var requirementsClickable: View

    @BindView(R.id.requirements_divider)
    lateinit var requirementsDivider: View

    @BindView(R.id.requirements_icon)
    lateinit var requirementsEditImageView: ImageView

    /**
     * Holds one generated EllipsizedTextView per requirement text; updateRequirementsSection
     * empties and refills it on every pass.
     */
    @BindView(R.id.order_requirements)
    lateinit var requirementsLayout: LinearLayout

    @BindView(R.id.requirements_title)
    lateinit var requirementsTitleTextView: TextView

    @BindView(R.id.root)
    lateinit var rootView: ConstraintLayout

    /**
     * Its scroll changes feed notifyScrollState, which reports scrollability to the listener.
     */
    @BindView(R.id.scroll)
    lateinit var scrollView: NestedScrollView

    @BindView(R.id.detail_status_message)
    lateinit var statusMessage: TextView

    @BindView(R.id.tariff_clickable)
    lateinit var tariffClickable: View

    @BindView(R.id.tariff_edit_icon)
    lateinit var tariffEditImageView: ImageView

    @BindView(R.id.tariff_name)
    lateinit var tariffNameTextView: TextView

    @BindView(R.id.tariff_title)
    lateinit var tariffTitleTextView: TextView

    @BindView(R.id.track_clickable)
    lateinit var trackClickable: View

    @BindView(R.id.track_edit_icon)
    lateinit var trackEditImageView: ImageView

    @BindView(R.id.track_title)
    lateinit var trackTitleTextView: TextView

    /**
     * initialized has to be set before initView, because initView reaches
     * setPaymentOptionsWithoutBonus through updatePaymentSection, and that routine reads it.
     */
    init {
        this.initialized = true
        initView()
    }

    /**
     * Fills the fixed section titles once during initView; only the comment title is computed,
     * through getCommentTitle.
     */
    private fun setTitles() {
        trackTitleTextView.setText(R.string.order_detail_track_title)
        tariffTitleTextView.setText(R.string.order_detail_tariff_title)
        paymentTitleTextView.setText(R.string.order_detail_payments_title)
        requirementsTitleTextView.setText(R.string.requirements_views_list_title)
        preOrderTitleTextView.setText(R.string.requirements_views_pre_order_title)
        commentTitleTextView.text = getCommentTitle()
        phoneTitleTextView.setText(R.string.menu_select_other_phone_desc)
        partnerTitleTextView.setText(R.string.transporter_view_header)
    }

    /**
     * True for a positive card amount paid through any pay system other than Google Pay, Apple Pay
     * and QR, and a null paySystem counts as card. Example: cardValue 150 with CARD or null gives
     * true; QR, or a cardValue of 0, gives false. The payment routines use it to decide whether
     * the card amount goes into the client-titled layout or into a plain title/value line.
     */
    private fun isCardPayment(paymentOptions: OrderStatisticsView.InvoiceParams): Boolean {
        return paymentOptions.cardValue > 0 && paymentOptions.paySystem != OrdersHistoryItem.PaySystem.GOOGLE_PAY && paymentOptions.paySystem != OrdersHistoryItem.PaySystem.APPLE_PAY && paymentOptions.paySystem != OrdersHistoryItem.PaySystem.QR
    }

    /**
     * False only when the current order has exactly one non-empty address and OrderManager reports
     * the order as not editable. With no current order, trimmedAddresses is null and the result is
     * true. Feeds isTrackEditable.
     */
    private val isSingleAddressEditable: Boolean
        get() {
            val trimmedAddresses = trimmedAddresses
            trimmedAddresses?.let { addresses ->
                if (addresses.size == 1 && !OrderManager.getInstance().isOrderEditable) {
                    return false
                }
            }
            return true
        }

    /**
     * A missing current order counts as editable; otherwise the order's own isEditable decides.
     * This differs from OrderManager.isOrderEditable, which onTrackClick and
     * isSingleAddressEditable read separately.
     */
    private val isOrderEditable: Boolean
        get() {
            val currentOrder = OrderManager.getInstance().currentOrder
            return currentOrder == null || currentOrder.isEditable
        }

    /**
     * False when there is no current order.
     */
    private val isPreOrder: Boolean
        get() {
            val currentOrder = OrderManager.getInstance().currentOrder
            currentOrder?.let {
                return it.isPreOrder
            }
            return false
        }

    /**
     * Same test as isTrackEditable minus the single-address condition. An order that is not
     * editable always blocks; otherwise OrderManager.isOrderChangeable or allowEditing is enough.
     * Read only by updateClickableStates when no crew type is selected.
     */
    private val isTrackAvailable: Boolean
        get() {
            var isEditable = isOrderEditable
            if (!isEditable) {
                return false
            }
            isEditable = OrderManager.getInstance().isOrderChangeable
            return isEditable || allowEditing
        }

    /**
     * True as soon as one selected requirement resolves, against the available list, to a
     * requirement that is not an acceleration. A null or empty list on either side gives false, so
     * a selection of acceleration requirements alone never makes the row show.
     */
    private fun hasChangeableRequirements(
        orderRequirements: List<RequirementState>,
        availableRequirements: List<Requirement>?
    ): Boolean {
        if (orderRequirements.isNotEmpty() && availableRequirements != null && availableRequirements.isNotEmpty()) {
            for (requirementState in orderRequirements) {
                val requirement = requirementState.findRequirement(availableRequirements)
                if (requirement != null && !requirement.isAcceleration) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Needs a current order with a crew, then either a non-empty partner name or a non-empty
     * partner phone; either one alone is enough. It drives both the partner section's visibility
     * and whether a partner tap reaches the listener.
     */
    private fun hasPartnerInfo(): Boolean {
        val order = OrderManager.getInstance().currentOrder ?: return false
        val crew = order.crew ?: return false
        val partnerName = crew.partnerName
        val partnerPhone = crew.partnerPhone
        return !partnerName.isNullOrEmpty() || !partnerPhone.isNullOrEmpty()
    }

    /**
     * Icon layout for the client_inside status. The track icon follows isTrackEditable, and the
     * tariff and requirement icons become invisible placeholders. The pre-order, comment and phone
     * icons are INVISIBLE when their row applies and GONE otherwise. INVISIBLE keeps the icon's
     * space, so row text stays aligned with rows that do show an icon.
     */
    private fun updateIconsClientInside() {
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        val order = OrderManager.getInstance().currentOrder

        trackEditImageView.visibility = if (isTrackEditable) View.VISIBLE else View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (order != null && order.isPreOrder) View.INVISIBLE else View.GONE
        commentEditImageView.visibility =
            if (OrderManager.getInstance().isOrderWithComment) View.INVISIBLE else View.GONE
        phoneEditImageView.visibility =
            if (OrderManager.getInstance().isNotWaiting) View.INVISIBLE else View.GONE
        // When payment options exist, the payment icon stays an invisible placeholder with its
        // divider shown. Without options both are removed from layout, matching
        // updatePaymentSection removing the payment rows. Every icon routine repeats this step.
        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Called by updateOrderState for crew_assigned and moving_to_source_address; it sets the same
     * visibilities as updateIconsClientInside, only in a different order.
     */
    private fun updateIconsCrewAtPlace() {
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        val order = OrderManager.getInstance().currentOrder

        trackEditImageView.visibility = if (isTrackEditable) View.VISIBLE else View.INVISIBLE
        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility =
            if (order != null && order.isPreOrder) View.INVISIBLE else View.GONE
        commentEditImageView.visibility =
            if (OrderManager.getInstance().isOrderWithComment) View.INVISIBLE else View.GONE
        phoneEditImageView.visibility =
            if (OrderManager.getInstance().isNotWaiting) View.INVISIBLE else View.GONE
        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Called for crew_at_place, again with the same outcome as updateIconsClientInside; changing
     * only one of these three routines makes those statuses diverge.
     */
    private fun updateIconsCrewMoving() {
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        val order = OrderManager.getInstance().currentOrder
        trackEditImageView.visibility = if (isTrackEditable) View.VISIBLE else View.INVISIBLE

        tariffEditImageView.visibility = View.INVISIBLE

        preOrderTimeEditImageView.visibility =
            if (order != null && order.isPreOrder) View.INVISIBLE else View.GONE
        commentEditImageView.visibility =
            if (OrderManager.getInstance().isOrderWithComment) View.INVISIBLE else View.GONE
        phoneEditImageView.visibility =
            if (OrderManager.getInstance().isNotWaiting) View.INVISIBLE else View.GONE
        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
        requirementsEditImageView.visibility = View.INVISIBLE
    }

    /**
     * For in_queue, the tariff, comment and phone icons become visible when isOrderEditable holds,
     * and the pre-order icon is always removed. The requirements icon is left as the earlier
     * sections set it.
     */
    private fun updateIconsInQueue() {
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()

        trackEditImageView.visibility = if (isTrackEditable) View.VISIBLE else View.INVISIBLE

        if (isOrderEditable) {
            tariffEditImageView.visibility = View.VISIBLE
        } else {
            tariffEditImageView.visibility = View.INVISIBLE
        }

        preOrderTimeEditImageView.visibility = View.GONE
        if (OrderManager.getInstance().isOrderWithComment) {
            if (isOrderEditable) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isNotWaiting) {
            if (isOrderEditable) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }
        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
    }

    /**
     * Used for new, and for driver_refused while allowEditing holds. The pre-order icon is driven
     * by the draft order, not the current order.
     */
    private fun updateIconsNew() {
        val currentOrder = OrderManager.getInstance().draftOrder
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        val crewTypesGroup = CrewTypeManager.getInstance().crewTypesGroup
        // Hidden crew types are filtered out, so a group whose types are all hidden shows no
        // tariff edit icon. onTariffClick checks the unfiltered list, so it still accepts the tap.
        val avaliableCrewType = crewTypesGroup?.crewTypes?.filter { crewType -> !crewType.isHidden }
        trackEditImageView.visibility = if (isTrackEditable) View.VISIBLE else View.INVISIBLE


        tariffEditImageView.visibility =
            avaliableCrewType?.let { if (it.isNotEmpty() && isOrderEditable) View.VISIBLE else View.INVISIBLE } ?: View.INVISIBLE

        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }

        // Pre-order icon: visible when the draft is a pre-order and canEditOrder allows a change,
        // an invisible placeholder for a pre-order that cannot change, and gone for a
        // non-pre-order or when there is no draft.
        currentOrder?.let {
            preOrderTimeEditImageView.visibility =
                if (currentOrder.isPreOrder) {
                    if (isPreOrderChangeAllowed) {
                        View.VISIBLE
                    } else {
                        View.INVISIBLE
                    }
                } else {
                    View.GONE
                }
        } ?: run {
            preOrderTimeEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isOrderWithComment) {
            if (isOrderEditable) {
                commentEditImageView.visibility = View.VISIBLE
            } else {
                commentEditImageView.visibility = View.INVISIBLE
            }
        } else {
            commentEditImageView.visibility = View.GONE
        }

        if (OrderManager.getInstance().isNotWaiting) {
            if (isOrderEditable) {
                phoneEditImageView.visibility = View.VISIBLE
            } else {
                phoneEditImageView.visibility = View.INVISIBLE
            }
        } else {
            phoneEditImageView.visibility = View.GONE
        }
    }

    /**
     * Used when the details flag is not set. Unlike the status routines, it shows or hides whole
     * comment and phone rows, overriding what updateCommentSection and updatePhoneSection set
     * earlier in the same refresh.
     */
    private fun updateIconsDefault() {
        val order = OrderManager.getInstance().draftOrder
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        // The track icon needs both isTrackEditable and the details flag. On the path from
        // updateOrderState the flag was just read as false, so there the icon ends up INVISIBLE.
        val isOrderMade =
            OrderManager.getInstance().isDetailsFlagSet
        trackEditImageView.visibility =
            if (isTrackEditable && isOrderMade) View.VISIBLE else View.INVISIBLE
        tariffEditImageView.visibility = View.INVISIBLE
        preOrderTimeEditImageView.visibility = View.INVISIBLE
        val comment = order?.comment
        // The comment row stays when there is no draft, or when the draft's comment is non-empty.
        // Example: a draft whose comment is null or an empty string loses its title, content,
        // click area and divider.
        if (order == null || !comment.isNullOrEmpty()) {
            commentTitleTextView.visibility = View.VISIBLE
            commentEditImageView.visibility = View.INVISIBLE
            commentContentTextView.visibility = View.VISIBLE
            commentClickable.visibility = View.VISIBLE
            commentDivider.visibility = View.VISIBLE
        } else {
            commentTitleTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentClickable.visibility = View.GONE
            commentDivider.visibility = View.GONE
        }

        val clientPhone = AuthManager.getInstance().phone
        val phone = order?.otherPhone
        // The phone row is hidden when a draft exists and its other phone is empty or equals the
        // signed-in phone; with no draft it is shown. The click area is GONE in both branches, so
        // the phone row cannot be tapped in this state.
        val hideOrderPhone = order != null && (phone.isNullOrEmpty() || phone == clientPhone)
        if (hideOrderPhone) {
            phoneEditImageView.visibility = View.GONE
            phoneTitleTextView.visibility = View.GONE
            phoneContentTextView.visibility = View.GONE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.GONE
        } else {
            phoneEditImageView.visibility = View.INVISIBLE
            phoneTitleTextView.visibility = View.VISIBLE
            phoneContentTextView.visibility = View.VISIBLE
            phoneClickable.visibility = View.GONE
            phoneDivider.visibility = View.VISIBLE
        }
        if (hasPaymentOptions) {
            paymentIcon.visibility = View.INVISIBLE
            paymentDivider.visibility = View.VISIBLE
        } else {
            paymentIcon.visibility = View.GONE
            paymentDivider.visibility = View.GONE
        }
    }

    /**
     * Titles the first payment line with the client kind. It writes cost into the second line's
     * title and cost2 into the 0_1 combo value, the latter only while isOrderDeleted is reported.
     * The family title needs an owner, or a member whose family is active. Because && binds
     * tighter than ||, an inactive member falls through to individual.
     */
    private fun setPaymentFirstLine(cost: String?, cost2: String?, clientInfo: ClientInfo?) {
        val titleResource = when {
            // An order without a client is paid from the user's own account.
            clientInfo == null -> R.string.activity_balance_item_client_type_individual
            clientInfo.isCorporate -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamilyOwner || clientInfo.isFamilyMember && clientInfo.isFamilyActive -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }
        paymentFirstLineTextView.setText(titleResource)
        paymentSecondLineTextView.text = cost
        paymentComboValueTextView.text =
            if (OrderManager.getInstance().isOrderDeleted) cost2 else null
    }

    /**
     * Makes the same client-kind choice as setPaymentFirstLine, one row lower. The title goes to
     * the second line, cost to the third line's title, and cost2 to the 1_2 combo value, again
     * only while isOrderDeleted holds.
     */
    private fun setPaymentThirdLineWithClient(cost: String?, cost2: String?, clientInfo: ClientInfo?) {
        val titleResource = when {
            // An order without a client is paid from the user's own account.
            clientInfo == null -> R.string.activity_balance_item_client_type_individual
            clientInfo.isCorporate -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamilyOwner || clientInfo.isFamilyMember && clientInfo.isFamilyActive -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }
        paymentSecondLineTextView.setText(titleResource)
        paymentThirdLineTextView.text = cost
        paymentCombo2ValueTextView.text =
            if (OrderManager.getInstance().isOrderDeleted) cost2 else null
    }

    /**
     * Writes to the same views as setPaymentThirdLineWithClient but requires a non-null client, so
     * it has no null branch.
     */
    private fun setPaymentSecondLineWithClient(cost: String?, cost2: String?, clientInfo: ClientInfo) {
        val titleResource = when {
            clientInfo.isCorporate -> R.string.activity_balance_item_client_type_entity
            clientInfo.isFamilyOwner || clientInfo.isFamilyMember && clientInfo.isFamilyActive -> R.string.nav_item_favorites_family_msg
            else -> R.string.activity_balance_item_client_type_individual
        }
        paymentSecondLineTextView.setText(titleResource)
        paymentThirdLineTextView.text = cost
        paymentCombo2ValueTextView.text =
            if (OrderManager.getInstance().isOrderDeleted) cost2 else null
    }

    /**
     * Strips every colon from the resource text before using it as a title, so "Bonuses:" becomes
     * "Bonuses". A null cost becomes an empty string.
     */
    private fun setPaymentFirstLineValue(@StringRes stringId: Int, cost: String?) {
        val title = resources.getString(stringId).replace(":", "")
        setPaymentLineViews(paymentFirstLineTextView, paymentFirstValueTextView, title, cost ?: "")
    }

    /**
     * Shared gate for payment values: the title is always written, but the value only while
     * OrderManager reports isOrderDeleted; otherwise the value view is cleared to null. Every
     * line-value helper goes through here.
     */
    private fun setPaymentLineViews(titleTextView: TextView, valTextView: TextView, title: String, text: String?) {
        titleTextView.text = title
        if (OrderManager.getInstance().isOrderDeleted) {
            valTextView.text = text
        } else {
            valTextView.text = null
        }
    }

    private fun setPaymentSecondLineValue(@StringRes stringId: Int, cost: String?) {
        val title = resources.getString(stringId).replace(":", "")
        setPaymentLineViews(paymentSecondLineTextView, paymentSecondValueTextView, title, cost)
    }

    /**
     * A null title or cost becomes an empty string, so neither reaches the views as null.
     */
    private fun setPaymentSecondLineValues(title: String?, cost: String?) {
        val titleVal = title ?: ""
        val valueVal = cost ?: ""
        setPaymentLineViews(paymentSecondLineTextView, paymentSecondValueTextView, titleVal, valueVal)
    }

    private fun setPaymentThirdLineValue(@StringRes stringId: Int, cost: String?) {
        val title = resources.getString(stringId).replace(":", "")
        setPaymentLineViews(paymentThirdLineTextView, paymentThirdValueTextView, title, cost)
    }

    private fun setPaymentThirdLineValues(title: String?, cost: String?) {
        val titleVal = title ?: ""
        val valueVal = cost ?: ""
        setPaymentLineViews(paymentThirdLineTextView, paymentThirdValueTextView, titleVal, valueVal)
    }

    /**
     * Logs an analytics event with an empty Bundle, so the event name is the only data sent; the
     * three helpers below follow the same pattern.
     */
    private fun sendOrderAddressEdit() {
        val eventParams = Bundle()
        Analytics.getInstance().logEvent("on_order_address_edit", eventParams)
    }

    private fun sendOrderCrewTypeEdit() {
        val eventParams = Bundle()
        Analytics.getInstance().logEvent("on_order_crew_type_edit", eventParams)
    }

    private fun sendOrderTimeEdit() {
        val eventParams = Bundle()
        Analytics.getInstance().logEvent("on_order_time_edit", eventParams)
    }

    private fun sendOrderRequirementsEdit() {
        val eventParams = Bundle()
        Analytics.getInstance().logEvent("on_order_requirements_edit", eventParams)
    }

    /**
     * Checks whether the current order's crew type has any requirements. A positive id whose type
     * is unknown falls through to false, while an id of zero or below is checked as
     * DefaultCrewType. Example: crewTypeId 0 asks CrewRepository about DefaultCrewType().
     */
    private fun hasRequirementsForCrew(): Boolean {
        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            val crewTypeId = order.crewTypeId
            if (crewTypeId > 0) {
                val perCrewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)
                perCrewType?.let {
                    val perCrewRequirements = CrewRepository.getInstance().getRequirements(it)
                    return perCrewRequirements != null && perCrewRequirements.isNotEmpty()
                }
            } else {
                val perCrewRequirements = CrewRepository.getInstance().getRequirements(DefaultCrewType())
                return perCrewRequirements != null && perCrewRequirements.isNotEmpty()
            }
        }
        return false
    }

    /**
     * Any scroll change, in either direction, triggers a full recompute in notifyScrollState; the
     * scroll offsets themselves are ignored.
     */
    private fun setupScrollListener() {
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, _: Int, _: Int, _: Int ->
            notifyScrollState()
        }
    }

    /**
     * When the order carries a comment, shows the draft's comment or a dash placeholder, with the
     * edit icon following isOrderEditable. If the flag is set but there is no draft, nothing
     * changes. This routine only ever hides the click area; only updateIconsDefault makes it
     * visible again.
     */
    private fun updateCommentSection() {
        if (OrderManager.getInstance().isOrderWithComment) {
            val order = OrderManager.getInstance().draftOrder
            order?.let {
                val commentText = it.comment
                if (commentText != null && commentText.isNotEmpty()) {
                    commentContentTextView.text = commentText
                } else {
                    commentContentTextView.text = "—"
                }
                commentTitleTextView.visibility = View.VISIBLE
                commentContentTextView.visibility = View.VISIBLE
                if (isOrderEditable) {
                    commentEditImageView.visibility = View.VISIBLE
                } else {
                    commentEditImageView.visibility = View.INVISIBLE
                }
                commentDivider.visibility = View.VISIBLE
            }
        } else {
            commentTitleTextView.visibility = View.GONE
            commentContentTextView.visibility = View.GONE
            commentEditImageView.visibility = View.GONE
            commentDivider.visibility = View.GONE
            commentClickable.visibility = View.GONE
        }
    }

    private fun setupClickListeners() {
        // The details flag is read on each tap, so the click handlers see later changes of
        // isDetailsFlagSet.
        trackClickable.setOnClickListener { v -> onTrackClick(OrderManager.getInstance().isDetailsFlagSet, v) }
        tariffClickable.setOnClickListener { v -> onTariffClick(v) }
        requirementsClickable.setOnClickListener { v -> onRequirementsClick(OrderManager.getInstance().isDetailsFlagSet, v) }
        // The pre-order click area has no bound field, so it is looked up by id here; the !!
        // throws if the inflated layout lacks that id.
        findViewById<View>(R.id.pre_order_date_time_clickable)!!.setOnClickListener { v -> onPreOrderClick(OrderManager.getInstance().isDetailsFlagSet, v) }
        commentClickable.setOnClickListener { v -> onCommentClick(OrderManager.getInstance().isDetailsFlagSet, v) }
        phoneClickable.setOnClickListener { v -> onPhoneClick(OrderManager.getInstance().isDetailsFlagSet, v) }
        partnerClickable.setOnClickListener { v -> onPartnerClick(v) }
    }

    /**
     * Sets the partner arrow drawable once during initView.
     */
    private fun updatePartnerIcon() {
        partnerInfoImageView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_attrs_more))
    }

    /**
     * A missing crew type passes the type check. The analytics event is sent whenever the checks
     * pass, but the listener hears of it only if the details flag is set at the time of the tap.
     */
    private fun onTrackClick(isOrderMade: Boolean, view: View) {
        // The crew type must be regular, delivery, cargo or hidden. Beyond isTrackEditable, either
        // OrderManager.isOrderEditable or allowEditing must hold, and the local isOrderEditable as
        // well.
        val avaliableCrewTypeId = getSelectedCrewType()
        if (((avaliableCrewTypeId != null) && avaliableCrewTypeId.let { crewType ->
                crewType.isRegular || crewType.isDelivery || crewType.isCargo || crewType.isHidden
            } || avaliableCrewTypeId == null)
            && isTrackEditable
            && (OrderManager.getInstance().isOrderEditable
                    || allowEditing)
            && isOrderEditable
        ) {
            sendOrderAddressEdit()
            if (isOrderMade) {
                listener?.onTrackClick()
            }
        }
    }

    /**
     * Acts only when isNotWaiting holds, taking the phone from the draft order; without a draft it
     * returns early and leaves the row as it was.
     */
    private fun updatePhoneSection() {
        when {
            OrderManager.getInstance().isNotWaiting -> {
                val currentOrder = OrderManager.getInstance().draftOrder
                val myPhone = AuthManager.getInstance().phone
                if (currentOrder == null) {
                    return
                }
                val orderPhone: String? =
                    currentOrder.otherPhone
                // The other phone is shown only when it and the signed-in phone are both non-empty
                // and differ; otherwise a dash is shown. A null suffix still leaves the separating
                // space, so the text then ends with a space.
                if (orderPhone?.isNotEmpty() == true && myPhone?.isNotEmpty() == true && orderPhone != myPhone) {
                    val employeeName: String? = currentOrder.otherPhoneSuffix
                    phoneContentTextView.text = "$orderPhone ${employeeName ?: ""}"
                } else {
                    phoneContentTextView.text = "—"
                }
                phoneTitleTextView.visibility = View.VISIBLE
                phoneEditImageView.visibility = if (isOrderEditable) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                phoneContentTextView.visibility = View.VISIBLE
                when {
                    currentOrder.isPreOrder -> {
                        phoneDivider.visibility = View.VISIBLE
                    }

                    else -> {
                        phoneDivider.visibility = View.GONE
                    }
                }
            }

            else -> {
                phoneTitleTextView.visibility = View.GONE
                phoneEditImageView.visibility = View.GONE
                phoneContentTextView.visibility = View.GONE
                phoneDivider.visibility = View.GONE
                phoneClickable.visibility = View.GONE
            }
        }
    }

    /**
     * Removes every ellipsis character from the comment hint so it can serve as a section title;
     * for example "Comment…" becomes "Comment". The contains check only skips building the regex
     * when there is nothing to remove.
     */
    private fun getCommentTitle(): String {
        var order = resources.getString(R.string.finish_order_comment_hint)
        if (order.contains("…")) {
            order = order.replace("…".toRegex(), "")
        }
        return order
    }

    /**
     * Reads PaymentManager.paymentOptions and passes seven values to InvoiceParams by position.
     * The field names the payment routines later read come from that constructor's parameter
     * order, so reordering these arguments changes which amount each line shows.
     */
    private fun getInvoiceParams(): OrderStatisticsView.InvoiceParams {
        val paymentOptions: PaymentOptions = PaymentManager.getInstance().paymentOptions
        val tariffCostTry: Double = paymentOptions.bonusAmount
        val bonusPriceTry: Double = paymentOptions.cashAmount
        val preferentialCostTry: Double = paymentOptions.accountAmount

        var cashCostTry: Double = paymentOptions.cardAmount
        // For a mixed payment the fourth argument is card plus cash, so cardAmount 300 and
        // cashAmount 200 give 500; otherwise it is the card amount alone.
        if (paymentOptions.isMixedPayment) {
            cashCostTry = java.lang.Double.sum(paymentOptions.cardAmount, paymentOptions.cashAmount)
        }

        val cardCostTry: Double = paymentOptions.commissionAmount

        val order = OrderManager.getInstance().currentOrder
        val paymentType: String? = order?.paymentType
        // The first match wins: Google Pay before QR, QR before card. No order, or none of these,
        // gives null, which isCardPayment treats as card.
        val paySystem: OrdersHistoryItem.PaySystem? = when {
            order == null -> null
            order.isGooglePay -> OrdersHistoryItem.PaySystem.GOOGLE_PAY
            paymentOptions.isQrPayment -> OrdersHistoryItem.PaySystem.QR
            order.isCardPayment -> OrdersHistoryItem.PaySystem.CARD
            else -> null
        }


        return OrderStatisticsView.InvoiceParams(
            tariffCostTry,
            bonusPriceTry,
            preferentialCostTry,
            cashCostTry,
            cardCostTry,
            paymentType,
            paySystem
        )
    }

    /**
     * Finds the current order's client by id. An id of 0 means no client, and a null or empty
     * client list, or an id with no match, also gives null; otherwise the first client with that
     * id is returned.
     */
    private fun getOrderClientInfo(): ClientInfo? {
        return OrderManager.getInstance().currentOrder?.let { order ->
            val orderClientId = order.clientId
            if (orderClientId == 0) {
                null
            } else {
                val clients = ClientManager.getInstance().clients
                val result = if (clients.isNullOrEmpty()) {
                    null
                } else {
                    var client: ClientInfo? = null
                    for (i in clients) {
                        if (i.id == orderClientId) {
                            client = i
                            break
                        }
                    }
                    client
                }
                result
            }
        }
    }

    /**
     * Resolves the crew type from the draft order, not the current one. A null crewTypeId is
     * looked up as 0, and a missing draft gives null.
     */
    private fun getSelectedCrewType(): CrewType? {
        val order = OrderManager.getInstance().draftOrder ?: return null
        val avaliableCrewTypeId = order.crewTypeId ?: 0
        return CrewTypeManager.getInstance().getCrewType(avaliableCrewTypeId)
    }

    /**
     * Non-null, non-empty addresses of the current order, in their original order, or null when
     * there is no current order; only the list's size is used, by isSingleAddressEditable.
     */
    private val trimmedAddresses: List<OrderAddress?>?
        get() {
            val currentOrder = OrderManager.getInstance().currentOrder ?: return null
            val result: MutableList<OrderAddress?> = ArrayList()
            for (address in currentOrder.addresses) {
                if (address != null && !address.isEmpty) {
                    result.add(address)
                }
            }
            return result
        }

    /**
     * Ignores the tap unless canCreateOrderNow allows it. After that, any crew type in the group,
     * hidden ones included, plus an editable order lets the event and the callback through. Unlike
     * the other row handlers, the details flag is not consulted here.
     */
    private fun onTariffClick(view: View) {
        val isCanCreateOrderNow = OrderManager.getInstance().canCreateOrderNow()
        if (!isCanCreateOrderNow) {
            return
        }
        val crewTypesGroup = CrewTypeManager.getInstance().crewTypesGroup
        val avaliableCrewType = crewTypesGroup?.crewTypes
        if (avaliableCrewType?.isNotEmpty() == true && isOrderEditable) {
            sendOrderCrewTypeEdit()
            listener?.onTariffClick()
        }
    }

    /**
     * Reports (canScrollDown, canScrollUp) to the listener. Example: at the bottom of a long list
     * down is false and up is true, giving (false, true); mid-list both are true.
     */
    private fun notifyScrollState() {
        val after = scrollView.canScrollVertically(1)
        val up = scrollView.canScrollVertically(-1)
        val before = after || up
        // a view that cannot scroll at all is reported as scrollable down
        listener?.onScrolled(if (before) after else true, up)
    }

    /**
     * Requires requirements for the current crew type, allowEditing and an editable order. The
     * event is logged whenever those hold, while the callback fires only if the flag captured at
     * tap time was set.
     */
    private fun onRequirementsClick(isOrderMade: Boolean, view: View) {
        val isRequirementsClickable = hasRequirementsForCrew()
        if (!isRequirementsClickable || !allowEditing || !isOrderEditable) {
            return
        }
        sendOrderRequirementsEdit()
        if (isOrderMade) {
            listener?.onRequirementsClick()
        }
    }

    /**
     * Chooses the layout from the raw bonusAmount, while both layout routines read the
     * InvoiceParams built by getInvoiceParams. A null options object leaves the lines as
     * updatePaymentSection prepared them.
     */
    private fun updatePaymentOptions() {
        val paymentOptions: PaymentOptions? = PaymentManager.getInstance().paymentOptions

        paymentOptions?.run {
            var invoiceParams = getInvoiceParams()

            if (paymentOptions.bonusAmount > 0) {
                setPaymentOptionsWithBonus(invoiceParams)
            } else {
                setPaymentOptionsWithoutBonus(invoiceParams)
            }
        }
    }

    /**
     * Returns unless there is a current order that has no crew yet and is editable. Because &&
     * binds tighter than ||, either a pre-order or allowEditing is then enough. Example: a
     * non-pre-order passes with allowEditing true and is ignored with it false.
     */
    private fun onPreOrderClick(isOrderMade: Boolean, view: View) {
        val order = OrderManager.getInstance().currentOrder
        if (order == null || order.crew != null || !isOrderEditable || !isPreOrder && !allowEditing) {
            return
        }
        sendOrderTimeEdit()
        if (isOrderMade) {
            listener?.onPreOrderTimeClick()
        }
    }

    /**
     * Delegates to OrderManager.canEditOrder and is re-read on every access.
     */
    private val isPreOrderChangeAllowed: Boolean
        get() = OrderManager.getInstance().canEditOrder()


    /**
     * Needs the details flag at the time of the tap. allowEditing
     * and an editable order are required as well.
     */
    private fun onCommentClick(isOrderMade: Boolean, view: View) {
        val isCommentEditable = OrderManager.getInstance().isDetailsFlagSet()
        if (!isCommentEditable || !allowEditing || !isOrderEditable) {
            return
        }
        if (isOrderMade) {
            listener?.onCommentClick()
        }
    }

    /**
     * A disabled view delivers no clicks, so these flags act as a first gate ahead of each
     * handler's own checks. In refresh this runs before updateOrderState, so an allowEditing
     * change made there is only reflected here on the next refresh.
     */
    private fun updateClickableStates() {
        val selectedAvaliableCrewType = getSelectedCrewType()
        // With a selected crew type, the track row needs one of the four type flags plus
        // isTrackEditable. Without one it falls back to isTrackAvailable, which skips the
        // single-address rule.
        if (selectedAvaliableCrewType != null) {
            trackClickable.isEnabled =
                ((selectedAvaliableCrewType.isRegular || selectedAvaliableCrewType.isDelivery || selectedAvaliableCrewType.isCargo || selectedAvaliableCrewType.isHidden) && isTrackEditable)
        } else {
            trackClickable.isEnabled = isTrackAvailable
        }
        tariffClickable.isEnabled =
            OrderManager.getInstance().isDetailsFlagSet() &&
                    OrderManager.getInstance().canCreateOrderNow() &&
                    allowEditing

        requirementsClickable.isEnabled = hasRequirementsForCrew() &&
                OrderManager.getInstance().isDetailsFlagSet() &&
                allowEditing

        commentClickable.isEnabled =
            OrderManager.getInstance().isDetailsFlagSet() &&
                    allowEditing

        phoneClickable.isEnabled =
            OrderManager.getInstance().isDetailsFlagSet() &&
                    allowEditing

        partnerClickable.isEnabled = hasPartnerInfo()
    }

    /**
     * isOrderMade is nullable here; only true reaches the listener, so null behaves like false.
     */
    private fun onPhoneClick(isOrderMade: Boolean?, view: View) {
        val isPhoneEditable = OrderManager.getInstance().isDetailsFlagSet()
        if (!isPhoneEditable || !allowEditing || !isOrderEditable) {
            return
        }
        if (isOrderMade == true) {
            listener?.onPhoneClick()
        }
    }

    /**
     * The crew view and its divider are shown alternately, the divider appearing exactly when the
     * crew view is gone. A hidden-crew answer from the listener wins over an assigned crew; with
     * no listener, the crew is shown whenever there is one.
     */
    private fun updateCrewInfoSection() {
        if (listener?.isCrewInfoHidden() == true) {
            crewInfoView.visibility = View.GONE
            crewInfoDivider.visibility = View.VISIBLE
            return
        }

        val order = OrderManager.getInstance().currentOrder
        if (order != null) {
            val crew = order.crew
            if (crew != null) {
                crewInfoView.setAvailableCrew(crew)
                crewInfoView.refresh()
                crewInfoView.visibility = View.VISIBLE
                crewInfoDivider.visibility = View.GONE
                return
            }
        }

        crewInfoView.visibility = View.GONE
        crewInfoDivider.visibility = View.VISIBLE
    }

    private fun onPartnerClick(view: View) {
        if (hasPartnerInfo()) {
            listener?.onPartnerClick()
        }
    }

    /**
     * A pre-order shows the accepted message with its formatted pre-order time; any other order
     * takes its text from crewInfoView, built from the status and a two-slot pattern. Without a
     * current order the previous text stays.
     */
    private fun updateStatusMessage() {
        val order = OrderManager.getInstance().currentOrder
        order?.let {
            val statusText = if (it.isPreOrder) {
                context.getString(
                    R.string.pre_order_accepted_message,
                    OrderFormatter.formatPreOrderTime(order, true)
                )
            } else {
                crewInfoView.resolveStatusText(it.status, it, "%s %s")
            }
            statusMessage.text = statusText
        }
    }

    /**
     * The listener's hidden-crew answer removes all partner views first; otherwise the title,
     * click area, divider and arrow all follow hasPartnerInfo together.
     */
    private fun updatePartnerSection() {
        if (listener?.isCrewInfoHidden() == true) {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE
            return
        }

        val order = OrderManager.getInstance().currentOrder
        val hasPartner = order != null && hasPartnerInfo()

        if (hasPartner) {
            partnerTitleTextView.visibility = View.VISIBLE
            partnerClickable.visibility = View.VISIBLE
            partnerDivider.visibility = View.VISIBLE
            partnerInfoImageView.visibility = View.VISIBLE
        } else {
            partnerTitleTextView.visibility = View.GONE
            partnerClickable.visibility = View.GONE
            partnerDivider.visibility = View.GONE
            partnerInfoImageView.visibility = View.GONE
        }
    }

    /**
     * Runs last in refresh, so its visibilities override those the section updaters set. It first
     * re-decides the requirements row from the draft's selected crew type, then routes on the
     * current order's status to an icon routine, setting allowEditing along the way.
     */
    private fun updateOrderState() {
        val landingOrderUuid = OrderManager.getInstance().draftOrder
        val isOrderMade: Boolean =
            OrderManager.getInstance().isDetailsFlagSet()
        var orderRequirements: List<RequirementState>? = null

        val _currentAvaliableCrewType = getSelectedCrewType()

        if (_currentAvaliableCrewType != null) {
            val availableRequirements =
                CrewRepository.getInstance()
                    .getRequirements(_currentAvaliableCrewType)

            if (landingOrderUuid != null) {
                orderRequirements = landingOrderUuid.selectedRequirements
            }

            // The row shows when the crew type offers requirements and the details flag is set, or
            // when the draft already holds a selected requirement that is not an acceleration.
            // Example: flag unset and only an acceleration selected keeps it hidden. Without a
            // selected crew type this whole block is skipped and the row keeps its earlier state.
            if (!availableRequirements.isNullOrEmpty() && isOrderMade ||
                orderRequirements != null && !orderRequirements.isEmpty() && hasChangeableRequirements(
                    orderRequirements,
                    availableRequirements
                )
            ) {
                requirementsTitleTextView.visibility = View.VISIBLE
                requirementsEditImageView.visibility =
                    if (isOrderMade && isOrderEditable) View.VISIBLE else View.INVISIBLE
                requirementsLayout.visibility = View.VISIBLE
                requirementsDivider.visibility = View.VISIBLE
                requirementsClickable.visibility = View.VISIBLE
            } else {
                requirementsTitleTextView.visibility = View.GONE
                requirementsEditImageView.visibility = View.GONE
                requirementsLayout.visibility = View.GONE
                requirementsDivider.visibility = View.GONE
                requirementsClickable.visibility = View.GONE
            }


            // Both runnables are posted to the track icon's message queue, so they run after the
            // current pass rather than immediately.
            val onTrackEditPosted = Runnable {
                onTrackEditPosted()
            }

            val hideTrackEditPosted = Runnable {
                hideTrackEdit()
            }

            // Same crew-type test as onTrackClick. When it fails, the track row is disabled at
            // once and the icon is hidden by the posted callback, which runs after whichever icon
            // routine below has set it.
            if ((_currentAvaliableCrewType.isRegular || _currentAvaliableCrewType.isCargo || _currentAvaliableCrewType.isHidden || _currentAvaliableCrewType.isDelivery) && isTrackEditable) {
                trackEditImageView.post(onTrackEditPosted)
            } else {
                trackClickable.isEnabled = false
                trackEditImageView.post(hideTrackEditPosted)
            }
        }
        // Status strings from the current order choose the icon routine: crew_assigned and
        // moving_to_source_address use updateIconsCrewAtPlace, and crew_at_place uses
        // updateIconsCrewMoving. Any unlisted status, or a null one, leaves the icons and
        // allowEditing unchanged.
        if (isOrderMade) {
            val order = OrderManager.getInstance().currentOrder

            val orderStatus = order?.status

            orderStatus?.let {
                when (it) {
                    "crew_assigned", "moving_to_source_address" -> {
                        allowEditing = false
                        updateIconsCrewAtPlace()
                    }

                    "crew_at_place" -> {
                        allowEditing = false
                        updateIconsCrewMoving()
                    }

                    "in_queue" -> {
                        allowEditing = false
                        updateIconsInQueue()
                    }

                    "new" -> {
                        allowEditing = true
                        updateIconsNew()
                    }

                    "client_inside" -> {
                        allowEditing = false
                        updateIconsClientInside()
                    }

                    "driver_refused" -> {
                        // driver_refused keeps allowEditing as it is and redraws the new-order
                        // icons only if editing was already allowed.
                        if (allowEditing) {
                            updateIconsNew()
                        }
                    }

                    else -> {
                    }
                }
            }
        } else {
            updateIconsDefault()
        }
    }

    /**
     * Requires an editable order, then either OrderManager.isOrderChangeable together with
     * isSingleAddressEditable, or allowEditing. Example: a changeable order with a single address
     * that OrderManager calls not editable gives false unless allowEditing is set.
     */
    private val isTrackEditable: Boolean
        get() {
            var isEditable = isOrderEditable
            if (!isEditable) {
                return false
            }
            isEditable =
                OrderManager.getInstance().isOrderChangeable && isSingleAddressEditable
            return isEditable || allowEditing
        }

    /**
     * Works on the draft order, and with no draft nothing changes. date and time both read
     * orderTime, so the text is rewritten only when orderTime is non-null and otherwise keeps its
     * earlier value.
     */
    private fun updatePreOrderSection() {
        val order = OrderManager.getInstance().draftOrder
        order?.let {
            if (it.isPreOrder) {
                val date = it.orderTime
                val time = it.orderTime
                if (date != null && time != null) {
                    val formattedDate = TimeUtils.getDraftPreOrderFormattedDateString(order, false)
                    preOrderDateTimeTextView.text = formattedDate
                }
                preOrderTitleTextView.visibility = View.VISIBLE
                preOrderTimeEditImageView.visibility =
                    if (isPreOrderChangeAllowed) View.VISIBLE else View.INVISIBLE
                preOrderDateTimeTextView.visibility = View.VISIBLE
            } else {
                preOrderTitleTextView.visibility = View.GONE
                preOrderTimeEditImageView.visibility = View.GONE
                preOrderDateTimeTextView.visibility = View.GONE
            }
        }
    }

    private fun onTrackEditPosted() {
        trackEditImageView.visibility
        val isTrackAvailable = isTrackEditable
    }

    private fun hideTrackEdit() {
        trackEditImageView.visibility = View.INVISIBLE
    }

    /**
     * Rebuilds the requirement rows from the draft's selected requirements; the layout is emptied
     * first, so every return path below leaves no stale rows.
     */
    private fun updateRequirementsSection() {
        val order = OrderManager.getInstance().draftOrder
        val isOrderMade: Boolean =
            OrderManager.getInstance().isDetailsFlagSet()

        if (order != null) {
            val orderRequirements = order.selectedRequirements
            val requirementTexts = buildRequirementTexts(orderRequirements)

            requirementsLayout.removeAllViews()

            // Each displayable selected requirement becomes its own row, in the order
            // buildRequirementTexts produced.
            if (!requirementTexts.isNullOrEmpty()) {
                for (text in requirementTexts) {

                    context?.let { context ->
                        val view = createRequirementView(context)
                        view.text = text
                        requirementsLayout.addView(view)
                    }

                }
                requirementsLayout.visibility = View.VISIBLE
                requirementsTitleTextView.visibility = View.VISIBLE
            } else {
                val avaliableCrewTypeId = order.crewTypeId ?: 0
                // A negative crew type id returns with the layout emptied but every visibility
                // left as it was; zero or an unknown id falls back to DefaultCrewType.
                if (avaliableCrewTypeId < 0) return

                val selectedCrewType =
                    CrewTypeManager.getInstance().getCrewType(avaliableCrewTypeId) ?: DefaultCrewType()

                val availableRequirements =
                    CrewRepository.getInstance().getRequirements(selectedCrewType)

                // With no text to show, the section stays only if the crew type offers
                // requirements and the details flag is set, in which case a single dash row is
                // shown.
                if (availableRequirements.isNullOrEmpty() || !isOrderMade) {
                    requirementsLayout.visibility = View.GONE
                    requirementsTitleTextView.visibility = View.GONE
                    requirementsEditImageView.visibility = View.GONE
                    requirementsDivider.visibility = View.GONE
                    return
                } else {

                    val textView = createRequirementView(context)
                    textView.text = "—"
                    requirementsLayout.addView(textView)
                    requirementsLayout.visibility = View.VISIBLE
                    requirementsTitleTextView.visibility = View.VISIBLE
                }
            }

            // Reached only after rows were added. The edit icon needs the details flag and an
            // editable order; otherwise it keeps its space while invisible.
            requirementsEditImageView.visibility =
                if (isOrderMade && isOrderEditable) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }

            requirementsDivider.visibility = View.VISIBLE

        }
    }


    /**
     * Builds one requirement row: full width, wrap-content height, sans-serif regular, and the
     * secondary text size set in raw pixels because getDimension already returns pixels. Text is
     * limited to two lines with a trailing ellipsis.
     */
    private fun createRequirementView(context: Context): EllipsizedTextView {
        return EllipsizedTextView(context).apply {
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams = params
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            setTextColor(ContextCompat.getColor(context, R.color.disabled_marker_color))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@OrderDetailView.resources.getDimension(R.dimen.secondary_text_size))
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }
    }


    /**
     * Label for the card-side amount by pay system. A card amount of zero or less gives an empty
     * string, and any other system, null included, uses the card label without its colon.
     */
    private fun getPaymentTypeName(paymentOptions: OrderStatisticsView.InvoiceParams): String {
        if (paymentOptions.cardValue > 0) {
            return when (paymentOptions.paySystem) {
                OrdersHistoryItem.PaySystem.APPLE_PAY -> "Apple Pay"
                OrdersHistoryItem.PaySystem.GOOGLE_PAY -> "Google Pay"
                OrdersHistoryItem.PaySystem.QR -> context.getString(R.string.select_payment_options_qr)
                else -> resources.getString(R.string.order_statistics_card).replace(":", "")
            }
        }
        return ""
    }

    /**
     * Layout used when a bonus exists. The first line always shows the bonus, and the rest depends
     * on which applies: card, cash plus cashless, cashless only, or cash only. Each branch assigns
     * one combo or line view to view, which is made visible at the end; the cashless branch
     * without a client returns before that step.
     */
    private fun setPaymentOptionsWithBonus(paymentOptions: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()

        paymentManager.floatFormat
        val format: String = paymentManager.floatFormat
        // floatFormat is a format pattern applied to the bonus value with the default locale of
        // String.format, whereas updateOrderCost passes LocaleManager's locale.
        val formatted = String.format(format, paymentOptions.bonusValue)
        setPaymentFirstLineValue(R.string.order_statistics_bonuses, formatted)

        paymentFirstLineTextView.visibility = View.VISIBLE
        paymentFirstValueTextView.visibility = View.VISIBLE

        val view: TextView

        if (paymentOptions.cardValue > 0) {

            // The client may be null here. The non-card path ignores it, and
            // setPaymentThirdLineWithClient falls back to the individual title.
            getOrderClientInfo().let {
                // In auto-order mode amounts go through convertMoneyToTime, otherwise through
                // getFormattedAmount; every amount in both layout routines follows this split.
                if (OrderManager.getInstance().isAutoOrderEnabled) {
                    if (!isCardPayment(paymentOptions)) {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.convertMoneyToTime(paymentOptions.cardValue)
                        setPaymentSecondLineValues(paymentType, formattedPricingDisplay)
                    } else {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.convertMoneyToTime(paymentOptions.cardValue)
                        setPaymentThirdLineWithClient(paymentType, formattedPricingDisplay, it)
                    }
                } else {
                    if (!isCardPayment(paymentOptions)) {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.getFormattedAmount(paymentOptions.cardValue)
                        setPaymentSecondLineValues(paymentType, formattedPricingDisplay)
                    } else {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.getFormattedAmount(paymentOptions.cardValue)
                        setPaymentThirdLineWithClient(paymentType, formattedPricingDisplay, it)
                    }
                }
            }

            paymentSecondLineTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.VISIBLE

            // A positive commission takes the third line's title and value; otherwise the third
            // line is removed.
            if (paymentOptions.commValue > 0) {
                val formattedString =
                    if (OrderManager.getInstance().isAutoOrderEnabled) {
                        paymentManager.convertMoneyToTime(paymentOptions.commValue)
                    } else {
                        paymentManager.getFormattedAmount(paymentOptions.commValue)
                    }
                setPaymentThirdLineValue(R.string.order_statistics_card_commission, formattedString)
                paymentThirdLineTextView.visibility = View.VISIBLE
                paymentThirdValueTextView.visibility = View.VISIBLE
            } else {
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
            }
            // A card payment keeps the 1_2 combo value and makes the third line the final view;
            // other pay systems drop the third line and use the 0_1 combo instead.
            if (isCardPayment(paymentOptions)) {
                paymentComboValueTextView.visibility = View.GONE
                paymentCombo2ValueTextView.visibility = View.VISIBLE
                view = paymentThirdLineTextView
            } else {
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
                view = paymentComboValueTextView
            }

        } else {

            // Both cash and cashless amounts: cash goes on the second line, and cashless on the
            // third under the payment name, or under the generic cashless label when the name is
            // empty.
            if (paymentOptions.cacheValue > 0 && paymentOptions.cashlessValue > 0) {
                var formattedString =
                    if (OrderManager.getInstance().isAutoOrderEnabled) {
                        paymentManager.convertMoneyToTime(paymentOptions.cacheValue)
                    } else {
                        paymentManager.getFormattedAmount(
                            paymentOptions.cacheValue
                        )
                    }
                setPaymentSecondLineValue(R.string.order_statistics_cash, formattedString)

                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE

                val f = if (OrderManager.getInstance().isAutoOrderEnabled) {
                    paymentManager.convertMoneyToTime(paymentOptions.cashlessValue)
                } else {
                    paymentManager.getFormattedAmount(paymentOptions.cashlessValue)
                }
                val pt =
                    getCashlessOrValue(paymentOptions.paymentName)
                setPaymentThirdLineValues(pt, f)
                paymentThirdLineTextView.visibility = View.VISIBLE
                paymentThirdValueTextView.visibility = View.VISIBLE

                view = paymentComboValueTextView
            } else if (paymentOptions.cashlessValue > 0) {

                // Cashless only. With a client, the client-titled layout fills the second line's
                // title and the third line's text. Without one, the plain cashless line is used
                // and the routine returns before the final visibility step, after hiding the 0_1
                // combo.
                var paymentClient = getOrderClientInfo()
                val autoOrder = OrderManager.getInstance().isAutoOrderEnabled

                var formattedString =
                    if (autoOrder) {
                        paymentManager.convertMoneyToTime(
                            paymentOptions.cashlessValue
                        )
                    } else {
                        paymentManager.getFormattedAmount(
                            paymentOptions.cashlessValue
                        )
                    }


                if (paymentClient != null) {
                    setPaymentSecondLineWithClient(
                        paymentOptions.paymentName,
                        formattedString,
                        paymentClient
                    )
                } else {
                    formattedString =
                        if (autoOrder) {
                            paymentManager.convertMoneyToTime(
                                paymentOptions.cashlessValue
                            )
                        } else {
                            paymentManager.getFormattedAmount(
                                paymentOptions.cashlessValue
                            )
                        }
                    val paymentCashless =
                        getCashlessOrValue(paymentOptions.paymentName)
                    setPaymentSecondLineValues(paymentCashless, formattedString)
                }

                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE

                if (paymentClient == null) {
                    paymentComboValueTextView.visibility = View.GONE
                    return
                }
                paymentFirstValueTextView.visibility = View.VISIBLE
                paymentComboValueTextView.visibility = View.GONE
                paymentThirdLineTextView.visibility = View.VISIBLE

                view = paymentCombo2ValueTextView
            } else {

                // Cash only, or nothing besides the bonus: a positive cash amount takes the second
                // line, otherwise that line is removed; the 0_1 combo is then shown.
                if (paymentOptions.cacheValue > 0) {
                    val formattedString =
                        if (OrderManager.getInstance().isAutoOrderEnabled) {
                            paymentManager.convertMoneyToTime(paymentOptions.cacheValue)
                        } else {
                            paymentManager.getFormattedAmount(
                                paymentOptions.cacheValue)
                        }
                    setPaymentSecondLineValue(R.string.order_statistics_cash, formattedString)
                    paymentSecondLineTextView.visibility = View.VISIBLE
                    paymentSecondValueTextView.visibility = View.VISIBLE
                } else {
                    paymentSecondLineTextView.visibility = View.GONE
                    paymentSecondValueTextView.visibility = View.GONE
                }
                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
                view = paymentComboValueTextView
            }
        }

        view.visibility = View.VISIBLE
    }

    /**
     * Layout used without a bonus. The first line is free, so each branch starts one row higher
     * than in setPaymentOptionsWithBonus, and the branches come in the same order: card, cash plus
     * cashless, cashless only, then the cash fallback.
     */
    private fun setPaymentOptionsWithoutBonus(paymentOptions: OrderStatisticsView.InvoiceParams) {
        val paymentManager = PaymentManager.getInstance()

        if (paymentOptions.cardValue > 0) {

            getOrderClientInfo().let {
                if (OrderManager.getInstance().isAutoOrderEnabled) {
                    if (!isCardPayment(paymentOptions)) {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.convertMoneyToTime(paymentOptions.cardValue)
                        setPaymentSecondLineValues(paymentType, formattedPricingDisplay)
                    } else {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.convertMoneyToTime(paymentOptions.cardValue)
                        setPaymentFirstLine(paymentType, formattedPricingDisplay, it)
                    }
                } else {
                    if (!isCardPayment(paymentOptions)) {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.getFormattedAmount(paymentOptions.cardValue)
                        setPaymentSecondLineValues(paymentType, formattedPricingDisplay)
                    } else {
                        val paymentType = getPaymentTypeName(paymentOptions)
                        val formattedPricingDisplay: String? =
                            paymentManager.getFormattedAmount(paymentOptions.cardValue)
                        setPaymentFirstLine(paymentType, formattedPricingDisplay, it)
                    }
                }
            }

            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE

            // A positive commission fills the second line. With no commission, non-card systems
            // drop the second line; a card payment keeps it, since setPaymentFirstLine put the pay
            // type there, and hides the first value.
            if (paymentOptions.commValue > 0) {
                val formattedString =
                    if (OrderManager.getInstance().isAutoOrderEnabled) {
                        paymentManager.convertMoneyToTime(paymentOptions.commValue)
                    } else {
                        paymentManager.getFormattedAmount(paymentOptions.commValue)
                    }
                setPaymentSecondLineValue(R.string.order_statistics_card_commission, formattedString)
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            } else if (!isCardPayment(paymentOptions)) {
                paymentSecondLineTextView.visibility = View.GONE
                paymentSecondValueTextView.visibility = View.GONE
            } else {
                paymentFirstValueTextView.visibility = View.GONE
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
            }

            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE

            // QR payments drop the first line and keep the second, giving it a top padding of
            // small_margin while keeping its other padding values.
            if (paymentOptions.paySystem == OrdersHistoryItem.PaySystem.QR) {
                paymentFirstLineTextView.visibility = View.GONE
                paymentFirstValueTextView.visibility = View.GONE
                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE
                paymentSecondLineTextView.setPadding(
                    paymentSecondLineTextView.paddingLeft,
                    context.resources.getDimension(R.dimen.small_margin).toInt(),
                    paymentSecondLineTextView.paddingRight,
                    paymentSecondLineTextView.paddingBottom
                )
            }

        } else {

            // Cash plus cashless: cash goes on the first line and cashless on the second, under
            // the payment name or the generic label. The shared tail below removes the third line
            // and shows the 0_1 combo.
            if (paymentOptions.cacheValue > 0 && paymentOptions.cashlessValue > 0) {
                val formattedString =
                    if (OrderManager.getInstance().isAutoOrderEnabled) {
                        paymentManager.convertMoneyToTime(paymentOptions.cacheValue)
                    } else {
                        paymentManager.getFormattedAmount(paymentOptions.cacheValue)
                    }
                setPaymentFirstLineValue(R.string.order_statistics_cash, formattedString)

                paymentFirstLineTextView.visibility = View.VISIBLE
                paymentFirstValueTextView.visibility = View.VISIBLE

                val formattedCashless =
                    if (OrderManager.getInstance().isAutoOrderEnabled) {
                        paymentManager.convertMoneyToTime(paymentOptions.cashlessValue)
                    } else {
                        paymentManager.getFormattedAmount(paymentOptions.cashlessValue)
                    }

                val paymentCashless =
                    getCashlessOrValue(paymentOptions.paymentName)
                setPaymentSecondLineValues(paymentCashless, formattedCashless)

                paymentSecondLineTextView.visibility = View.VISIBLE
                paymentSecondValueTextView.visibility = View.VISIBLE

            } else if (paymentOptions.cashlessValue > 0) {

                // Cashless only. The return at the end skips the shared tail, so this branch sets
                // the third line's visibility and the combo's visibility itself.
                val paymentClient = getOrderClientInfo()
                val autoOrder = OrderManager.getInstance().isAutoOrderEnabled

                val formattedString =
                    if (autoOrder) {
                        paymentManager.convertMoneyToTime(
                            paymentOptions.cashlessValue)
                    } else {
                        paymentManager.getFormattedAmount(
                            paymentOptions.cashlessValue)
                    }


                if (paymentClient != null) {
                    setPaymentFirstLine(paymentOptions.paymentName, formattedString, paymentClient)
                } else {
                    val formattedString =
                        if (autoOrder) {
                            paymentManager.convertMoneyToTime(
                                paymentOptions.cashlessValue
                            )
                        } else {
                            paymentManager.getFormattedAmount(
                                paymentOptions.cashlessValue
                            )
                        }
                    val paymentCashless =
                        getCashlessOrValue(paymentOptions.paymentName)
                    setPaymentSecondLineValues(
                        paymentCashless,
                        formattedString
                    )
                }

                paymentFirstLineTextView.visibility = View.VISIBLE
                paymentFirstValueTextView.visibility = View.VISIBLE

                if (paymentClient != null) {
                    paymentSecondLineTextView.visibility = View.VISIBLE
                    paymentSecondValueTextView.visibility = View.GONE
                    paymentFirstValueTextView.visibility = View.GONE
                    paymentComboValueTextView.visibility = View.VISIBLE
                } else {
                    paymentSecondLineTextView.visibility = View.GONE
                    paymentSecondValueTextView.visibility = View.GONE
                    paymentComboValueTextView.visibility = View.GONE
                }

                paymentThirdLineTextView.visibility = View.GONE
                paymentThirdValueTextView.visibility = View.GONE
                return
            } else {

                // initialized is already true whenever this runs, because init assigns it before
                // initView. This branch is therefore taken for a zero cash amount too, and the
                // first line shows cash.
                if (paymentOptions.cacheValue > 0 || initialized) {
                    var formattedString =
                        if (OrderManager.getInstance().isAutoOrderEnabled) {
                            paymentManager.convertMoneyToTime(paymentOptions.cacheValue)
                        } else {
                            paymentManager.getFormattedAmount(
                                paymentOptions.cacheValue
                            )
                        }
                    setPaymentFirstLineValue(R.string.order_statistics_cash, formattedString)
                    paymentFirstLineTextView.visibility = View.VISIBLE
                    paymentFirstValueTextView.visibility = View.VISIBLE

                    paymentSecondLineTextView.visibility = View.GONE
                    paymentSecondValueTextView.visibility = View.GONE
                } else {
                    return
                }
            }

            paymentThirdLineTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
            paymentComboValueTextView.visibility = View.VISIBLE

        }
    }


    /**
     * A null or empty payment name falls back to the cashless label without colons; any other name
     * is returned unchanged.
     */
    private fun getCashlessOrValue(value: String?): String? {
        if (TextUtils.isEmpty(value)) {
            val str = resources.getString(R.string.order_statistics_cashless)
            return str.replace(":", "")
        }
        return value
    }

    /**
     * Walks the global requirements group, not the order's list. Rows therefore come out in the
     * group's order, and a selected requirement missing from the group is not shown. Null or empty
     * input gives null, as does a missing group, and acceleration requirements are skipped.
     */
    private fun buildRequirementTexts(orderRequirements: List<RequirementState>?): List<String>? {
        if (orderRequirements != null && orderRequirements.isNotEmpty()) {
            val reqTexts: MutableList<String> = ArrayList()

            val availableRequirements =
                CrewRepository.getInstance().requirementsGroup
            val requirements = availableRequirements?.requirements ?: return null

            for (requirement in requirements) {
                if (requirement.isAcceleration) {
                    continue
                }

                val value = requirement.getValue()

                val type = value.getValueType()

                when (type) {
                    // Only an explicit true adds the bare requirement name; false or null adds
                    // nothing.
                    Requirement.ValueType.BOOL -> {
                        val requirementState =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        if (requirementState != null && requirementState.booleanValue == true) {
                            reqTexts.add(requirement.getName())
                        }
                    }

                    // A missing number counts as 0.0, and process decides whether and how the
                    // value is shown.
                    Requirement.ValueType.NUM -> {
                        val requirementStateNum =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        if (requirementStateNum != null) {
                            val requirementValue = requirementStateNum.numberValue ?: 0.0
                            val valueDouble = requirementValue.toDouble()
                            val decimalCount = process(requirement, valueDouble, integerFormat)
                            if (decimalCount != null) {
                                reqTexts.add(decimalCount)
                            }
                        }
                    }

                    Requirement.ValueType.DATE_TIME, Requirement.ValueType.DATE -> {
                        val requirementStateDate =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        // The stored value is treated as seconds: the formatter's timeOffset is
                        // subtracted before converting to milliseconds, so 3600 with an offset of
                        // 0 becomes a Date at 3,600,000 ms. Zero, negative or missing values add
                        // nothing.
                        val longValue = requirementStateDate?.numberValue?.toLong() ?: 0
                        if (longValue > 0) {
                            val long =
                                longValue - DateFormatter.getInstance().timeOffset
                            val millisecr = long * 1000
                            val date = Date(millisecr)
                            // DATE shows the day only; DATE_TIME adds hours and minutes, plus
                            // seconds when the value type asks for them.
                            val formattedDate: String = if (type == Requirement.ValueType.DATE) {
                                DateFormatter.getInstance().format(date, "dd.MM.yyyy")
                            } else {
                                var format: String = if (requirement.getValue().isUseSecondsForDateTime() == true) {
                                    "dd.MM.yyyy HH:mm:ss"
                                } else {
                                    "dd.MM.yyyy HH:mm"
                                }
                                DateFormatter.getInstance().format(date, format)
                            }
                            if (formattedDate.isNotEmpty()) {
                                reqTexts.add(java.lang.String.format("%1\$s - %2\$s", requirement.getName(), formattedDate))
                            }
                        }
                    }

                    Requirement.ValueType.NUM_LIST -> {
                        val requirementStateList =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        if (requirementStateList != null) {
                            // Whole values are shown only when they differ from the requirement's
                            // decimalValue, so a stored 3.0 against 1.0 adds "Name - 3".
                            // Fractional values compare whole parts only: 2.5 against 2.0 adds
                            // nothing, while 2.5 against 1.0 is formatted with its fraction
                            // digits.
                            val orderRequirementDoubleValueList: Double = requirementStateList.numberValue ?: 0.0
                            val fractionPart = orderRequirementDoubleValueList - orderRequirementDoubleValueList.toInt()
                            if (fractionPart == 0.0) { // integer value
                                if (value.getDecimalValue() != orderRequirementDoubleValueList) {
                                    reqTexts.add(
                                        java.lang.String.format(
                                            "%1\$s - %2\$s",
                                            requirement.getName(),
                                            integerFormat.format(orderRequirementDoubleValueList.toLong())
                                        )
                                    )
                                }
                            } else {
                                if (value.getDecimalValue()!!.toLong() != orderRequirementDoubleValueList.toLong()) {
                                    val strDouble = orderRequirementDoubleValueList.toString()
                                    if (!TextUtils.isEmpty(strDouble)) {
                                        val decPlaces = NumberUtils.countFractionDigits(orderRequirementDoubleValueList.toFloat())
                                        val fmt = DecimalTextFormatter(decimalFormat, decPlaces)
                                        val result = fmt.format(strDouble, orderRequirementDoubleValueList)
                                        reqTexts.add(java.lang.String.format("%1\$s - %2\$s", requirement.getName(), result))
                                    }
                                }
                            }
                        }
                    }

                    Requirement.ValueType.ENUM -> {
                        val requirementStateMatch =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        if (requirementStateMatch != null) {
                            val orderRequirementDoubleValue: Double =
                                requirementStateMatch.numberValue ?: 0.0
                            // The stored number indexes the items list. The size check compares
                            // against the double, so 2.7 with three items passes and reads index
                            // 2. A null item is skipped, and an empty one shows a dash.
                            val typeStrValues = value.getItems()
                            if (typeStrValues != null && typeStrValues.size > orderRequirementDoubleValue) {
                                val strVal = typeStrValues[orderRequirementDoubleValue.toInt()]
                                if (strVal != null) {
                                    var valueStr = if (TextUtils.isEmpty(strVal)) "—" else strVal
                                    reqTexts.add(
                                        java.lang.String.format(
                                            "%1\$s - %2\$s",
                                            requirement.getName(),
                                            valueStr
                                        )
                                    )
                                }
                            }
                        }
                    }

                    Requirement.ValueType.STR -> {
                        val requirementStateStr =
                            OrdersHistoryItem.getTheSameRequirementForState(orderRequirements, requirement)
                        // A missing or empty string adds nothing.
                        val strValue: CharSequence = requirementStateStr?.stringValue ?: ""
                        if (strValue.isNotEmpty()) {
                            reqTexts.add(java.lang.String.format("%1\$s - %2\$s", requirement.getName(), strValue))
                        }
                    }
                    else -> {}
                }
            }

            return reqTexts
        }
        return null
    }

    /**
     * Formats a NUM requirement. For decimal-valued requirements, zero fraction digits falls back
     * to the integer format. For other requirements the value is shown only when its whole part
     * differs from the requirement's decimalValue, as in NUM_LIST, and null is returned otherwise.
     */
    private fun process(
        requirement: Requirement,
        orderRequirementValue: Double,
        integerFormatter: NumberFormat
    ): String? {
        if (requirement.getValue().isDecimalValue() == true) {
            val strDouble = orderRequirementValue.toString()
            if (TextUtils.isEmpty(strDouble)) {
                return null
            }
            val decPlaces = NumberUtils.countFractionDigits(orderRequirementValue.toFloat())

            return if (decPlaces > 0) {
                // decimalFormat is the shared companion instance. Setting minimumFractionDigits
                // here changes it for every later use, in this and every other OrderDetailView,
                // the NUM_LIST path included.
                val fnc = decimalFormat
                fnc.minimumFractionDigits = decPlaces
                val formatter = DecimalTextFormatter(fnc, decPlaces)
                var result = formatter.format(strDouble, orderRequirementValue)

                // Example with a comma separator and decPlaces 2: a result ending in the
                // separator, such as "3,", gets two zeros and becomes "3,00". "3,5" has a
                // one-character tail and gets one zero, becoming "3,50". A full tail is formatted
                // again as is. If the separator is absent, indexOf gives -1 and the whole string
                // counts as the tail.
                val decSymbolPos = result.indexOf(fnc.decimalFormatSymbols.decimalSeparator)
                val tailStr = result.substring(decSymbolPos + 1)
                val tailLen = tailStr.length
                val maxDecPlaces = NumberUtils.getDecimalSeparator()

                // pad the fraction part with zeros up to the required number of decimal places
                if (result.endsWith(maxDecPlaces)) {
                    result += StringUtils.repeat("0", decPlaces)
                    java.lang.String.format("%1\$s - %2\$s", requirement.getName(), result)
                } else if (tailLen < decPlaces) {
                    result += StringUtils.repeat("0", decPlaces - tailLen)
                    java.lang.String.format("%1\$s - %2\$s", requirement.getName(), result)

                } else {
                    java.lang.String.format(
                        "%1\$s - %2\$s",
                        requirement.getName(),
                        formatter.format(strDouble, orderRequirementValue)
                    )
                }
            } else {
                java.lang.String.format(
                    "%1\$s - %2\$s",
                    requirement.getName(),
                    integerFormatter.format(orderRequirementValue.toLong())
                )
            }
        } else {
            val decList = requirement.getValue().getDecimalValue()!!.toLong()
            val orderList = orderRequirementValue.toLong()

            if (decList != orderList) {
                return java.lang.String.format(
                    "%1\$s - %2\$s",
                    requirement.getName(),
                    integerFormatter.format(orderList)
                )
            }
        }
        return null
    }

    /**
     * Inflates the layout into this view and binds it before any view is touched. Crew info,
     * partner, status message, clickable states and the status icon routines are not applied here;
     * they appear only after refresh runs.
     */
    private fun initView() {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_order_detail_view, this, true)
        ButterKnife.bind(this)

        setTitles()
        setupClickListeners()
        updateOrdersAddress()
        updateTariffName()
        updateOrderCost()
        updatePaymentSection()
        updateRequirementsSection()
        updatePreOrderSection()
        updateCommentSection()
        updatePhoneSection()
        setupScrollListener()
        updatePartnerIcon()
    }

    /**
     * Shows the draft order in status mode. Without a draft, it first asks OrderManager to build
     * one from the current order, then passes whatever draftOrder then holds.
     */
    private fun updateOrdersAddress() {
        val updatedOrder = OrderManager.getInstance().draftOrder
        updatedOrder?.let {
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(updatedOrder)
        } ?: run {
            OrderManager.getInstance().buildDraftFromOrder()
            ordersAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.STATUS)
            ordersAddressView.setUpdatedOrder(OrderManager.getInstance().draftOrder)
        }
        ordersAddressView.refresh()
    }

    /**
     * Names the current order's crew type, or shows the fallback name string when the id is
     * unknown; with no current order the text is left as it was.
     */
    private fun updateTariffName() {
        OrderManager.getInstance().currentOrder?.let { order ->
            val crewTypeId = order.crewTypeId
            val crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId)

            crewType?.let { tariffNameTextView.text = it.name }
                ?: tariffNameTextView.setText(R.string.fake_crew_type_name)
        }
    }

    /**
     * The cost is prefixed with ~ unless it is exact. The starting value comes from isCostFixed
     * and is overridden by isExactPrice of the draft's crew type when that type is in the group.
     * Example: costFormat %.2f and cost 150.0, not exact, give ~150.00. The cost is shown only
     * while isOrderDeleted holds; otherwise it is cleared and made invisible.
     */
    private fun updateOrderCost() {
        val orderManager = OrderManager.getInstance()
        val crewTypesGroup = CrewTypeManager.getInstance().crewTypesGroup
        var isNoWayCost = orderManager.isCostFixed()

        val currentAvaliableOrder = orderManager.draftOrder
        currentAvaliableOrder?.let { order ->
            val selectedCrewTypeId = order.crewType
            crewTypesGroup?.crewTypes?.takeIf { it.isNotEmpty() }?.let { crewTypes ->
                crewTypes.firstOrNull { selectedCrewTypeId != null && selectedCrewTypeId.id == it.id }
                    ?.let { isNoWayCost = (it.isExactPrice) }
            }
        }

        val currentOrder = orderManager.currentOrder
        val currencySymbol = PaymentManager.getInstance().costFormat

        val finalCostText = if (isNoWayCost) currencySymbol else "~$currencySymbol"

        if (OrderManager.getInstance().isOrderDeleted) {
            // The auto-order branch writes the text without touching visibility, so the view keeps
            // whatever visibility an earlier pass left.
            if (OrderManager.getInstance().isAutoOrderEnabled) {
                currentOrder
                    ?.let {
                        val formattedOrderCost = PaymentManager.getInstance().convertMoneyToTime(currentOrder.cost)
                        orderCostTextView.text = if (isNoWayCost) formattedOrderCost else "~$formattedOrderCost"
                    }
            } else {
                currentOrder
                    ?.let {
                        val loc = LocaleManager.getInstance().locale
                        val costText = String.format(loc, finalCostText, currentOrder.cost)
                        orderCostTextView.text = costText
                        orderCostTextView.visibility = View.VISIBLE
                    }
            }
        } else {
            orderCostTextView.text = null
            orderCostTextView.visibility = View.INVISIBLE
        }
    }

    /**
     * Prepares the payment block. With options, the first row is visible and the lower rows are
     * INVISIBLE placeholders until updatePaymentOptions reveals the ones it fills; without options
     * the whole block is removed.
     */
    private fun updatePaymentSection() {
        val hasPaymentOptions = PaymentManager.getInstance().hasPaymentOptions()
        if (hasPaymentOptions) {
            paymentTitleTextView.visibility = View.VISIBLE
            paymentFirstLineTextView.visibility = View.VISIBLE
            paymentSecondLineTextView.visibility = View.INVISIBLE
            paymentThirdLineTextView.visibility = View.INVISIBLE
            paymentFirstValueTextView.visibility = View.VISIBLE
            paymentSecondValueTextView.visibility = View.INVISIBLE
            paymentThirdValueTextView.visibility = View.INVISIBLE
            updatePaymentOptions()
        } else {
            paymentTitleTextView.visibility = View.GONE
            paymentFirstLineTextView.visibility = View.GONE
            paymentSecondLineTextView.visibility = View.GONE
            paymentThirdLineTextView.visibility = View.GONE
            paymentFirstValueTextView.visibility = View.GONE
            paymentSecondValueTextView.visibility = View.GONE
            paymentThirdValueTextView.visibility = View.GONE
        }
    }

    /**
     * Only disposes crewInfoView's data source; nothing is redrawn.
     */
    fun refreshCrewInfo() {
        crewInfoView.disposeDataSource()
    }

    /**
     * Order matters here. updateOrderState runs last so its icon choices win, and
     * updateClickableStates runs before it, reading allowEditing as left by the previous refresh
     * or by enableEditing. ordersAddressView is refreshed twice: once directly, and again inside
     * updateOrdersAddress after the draft is reassigned.
     */
    public override fun refresh() {
        ordersAddressView.refresh()
        updateCrewInfoSection()
        updatePartnerSection()
        updateStatusMessage()
        updateClickableStates()
        updateOrdersAddress()
        updateTariffName()
        updateOrderCost()
        updatePaymentSection()
        updateRequirementsSection()
        updatePreOrderSection()
        updateCommentSection()
        updatePhoneSection()
        updateOrderState()
    }

    /**
     * Reports scrollable down but not up, as if the list sat at its top; a listener must be set,
     * because !! throws without one.
     */
    fun notifyScrollToTop() {
        listener!!.onScrolled(true, false)
    }

    /**
     * Takes effect on the next refresh and lasts until updateOrderState reaches a status that sets
     * allowEditing itself.
     */
    fun enableEditing() {
        allowEditing = true
    }


    /**
     * Formatters shared by every instance; process changes decimalFormat's minimum fraction digits
     * in place.
     */
    companion object {
        private val integerFormat = NumberFormats.createIntegerFormat()
        private val decimalFormat = NumberFormats.createDecimalFormat()
    }

    /**
     * Hands the disposable container to crewInfoView.setDataSource; refreshCrewInfo is the
     * counterpart that calls disposeDataSource.
     */
    fun setDisposable(disposable: io.reactivex.disposables.CompositeDisposable) {
        crewInfoView.setDataSource(disposable)
    }
}

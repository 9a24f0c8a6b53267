/*
 * Fills the order detail view's fields from a source view by id lookups in the constructor,
 * writing directly into the target's package-visible fields. The assignments follow the layout's
 * sections: scroll and root containers, then the track, tariff, payment, requirements, pre-order,
 * comment, phone, status, crew info and partner groups. Every lookup is required, so the first id
 * missing from the layout, or bound to a view of a different class, throws and leaves the later
 * fields unset. unbind releases nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView;

import butterknife.internal.Utils;

public final class OrderDetailView_ViewBinding implements Unbinder {
    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        // NestedScrollView and ConstraintLayout are the expected classes; the cast inside
        // findRequiredViewAsType fails if the layout uses another container at these ids.
        target.scrollView = Utils.findRequiredViewAsType(source, R.id.scroll, "field 'scrollView'", NestedScrollView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootView'", ConstraintLayout.class);
        // Each editable section binds a title, an edit icon and a separate clickable view. The
        // clickable is a plain View, so any view class in the layout is accepted for it.
        target.trackTitleTextView = Utils.findRequiredViewAsType(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
        target.trackEditImageView = Utils.findRequiredViewAsType(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
        target.trackClickable = Utils.findRequiredView(source, R.id.track_clickable, "field 'trackClickable'");
        // OrdersHistoryAddressView comes from the parent view package; the layout must use that
        // class or a subclass at address_view.
        target.ordersAddressView = Utils.findRequiredViewAsType(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        target.tariffTitleTextView = Utils.findRequiredViewAsType(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = Utils.findRequiredViewAsType(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
        target.tariffClickable = Utils.findRequiredView(source, R.id.tariff_clickable, "field 'tariffClickable'");
        // The tariff name and order cost are separate text views, bound next to the tariff
        // section's title and icon.
        target.tariffNameTextView = Utils.findRequiredViewAsType(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
        target.orderCostTextView = Utils.findRequiredViewAsType(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
        target.paymentTitleTextView = Utils.findRequiredViewAsType(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
        // Payment uses three title/value pairs indexed 0, 1 and 2 in their ids, bound to the
        // First, Second and Third fields in that order.
        target.paymentFirstLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentSecondLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentThirdLineTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
        // Two more value views have ids naming the line pairs 0_1 and 1_2; they are bound apart
        // from the single-line values.
        target.paymentComboValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_0_1_line_value, "field 'paymentComboValueTextView'", TextView.class);
        target.paymentCombo2ValueTextView = Utils.findRequiredViewAsType(source, R.id.payment_1_2_line_value, "field 'paymentCombo2ValueTextView'", TextView.class);
        // The payment section's edit icon is stored as paymentIcon, unlike the EditImageView names
        // used by the other sections.
        target.paymentIcon = Utils.findRequiredViewAsType(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentDivider = Utils.findRequiredView(source, R.id.payment_divider, "field 'paymentDivider'");
        target.requirementsTitleTextView = Utils.findRequiredViewAsType(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
        target.requirementsEditImageView = Utils.findRequiredViewAsType(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
        // Requirements are held in a LinearLayout, so the view at order_requirements must be a
        // LinearLayout or a subclass.
        target.requirementsLayout = Utils.findRequiredViewAsType(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
        target.requirementsDivider = Utils.findRequiredView(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.requirementsClickable = Utils.findRequiredView(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        // Pre-order binds a title, an edit icon and a date-time text, but no clickable or divider,
        // unlike the sections around it.
        target.preOrderTitleTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderTimeEditImageView = Utils.findRequiredViewAsType(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.preOrderDateTimeTextView = Utils.findRequiredViewAsType(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
        // The comment and phone sections each bind the same five parts: title, edit icon, content,
        // clickable and divider.
        target.commentTitleTextView = Utils.findRequiredViewAsType(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
        target.commentEditImageView = Utils.findRequiredViewAsType(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
        target.commentContentTextView = Utils.findRequiredViewAsType(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
        target.commentClickable = Utils.findRequiredView(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentDivider = Utils.findRequiredView(source, R.id.comment_divider, "field 'commentDivider'");
        target.phoneTitleTextView = Utils.findRequiredViewAsType(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
        target.phoneEditImageView = Utils.findRequiredViewAsType(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
        target.phoneContentTextView = Utils.findRequiredViewAsType(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
        target.phoneClickable = Utils.findRequiredView(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneDivider = Utils.findRequiredView(source, R.id.phone_divider, "field 'phoneDivider'");
        // statusMessage and crewInfoView have no title or edit icon; crewInfoView must be the
        // CrewInfoView class from this package.
        target.statusMessage = Utils.findRequiredViewAsType(source, R.id.detail_status_message, "field 'statusMessage'", TextView.class);
        target.crewInfoView = Utils.findRequiredViewAsType(source, R.id.detail_crew_info_view, "field 'crewInfoView'", CrewInfoView.class);
        target.crewInfoDivider = Utils.findRequiredView(source, R.id.crew_info_view_divider, "field 'crewInfoDivider'");
        // The partner section's arrow image is bound last, after its divider, as
        // partnerInfoImageView.
        target.partnerTitleTextView = Utils.findRequiredViewAsType(source, R.id.partner_info_title, "field 'partnerTitleTextView'", TextView.class);
        target.partnerClickable = Utils.findRequiredView(source, R.id.partner_info_clickable, "field 'partnerClickable'");
        target.partnerDivider = Utils.findRequiredView(source, R.id.partner_info_divider, "field 'partnerDivider'");
        target.partnerInfoImageView = Utils.findRequiredViewAsType(source, R.id.partner_info_title_arrow, "field 'partnerInfoImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
    }
}

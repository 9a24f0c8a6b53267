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

import w0.a_2;

/**
 * Assigns OrderDetailView's fields directly, so each one must be at least package-visible, and
 * each id must exist under source.
 */
public final class OrderDetailView_ViewBinding implements Unbinder {
    public OrderDetailView_ViewBinding(OrderDetailView target, View source) {
        // The scroll container is bound as NestedScrollView and the root as ConstraintLayout.
        // Changing either type in the layout means changing the class argument here.
        target.scrollView = a_2.c(source, R.id.scroll, "field 'scrollView'", NestedScrollView.class);
        target.rootView = a_2.c(source, R.id.root, "field 'rootView'", ConstraintLayout.class);
        target.trackTitleTextView = a_2.c(source, R.id.track_title, "field 'trackTitleTextView'", TextView.class);
        target.trackEditImageView = a_2.c(source, R.id.track_edit_icon, "field 'trackEditImageView'", ImageView.class);
        target.trackClickable = a_2.b(source, R.id.track_clickable, "field 'trackClickable'");
        target.ordersAddressView = a_2.c(source, R.id.address_view, "field 'ordersAddressView'", OrdersHistoryAddressView.class);
        target.tariffTitleTextView = a_2.c(source, R.id.tariff_title, "field 'tariffTitleTextView'", TextView.class);
        target.tariffEditImageView = a_2.c(source, R.id.tariff_edit_icon, "field 'tariffEditImageView'", ImageView.class);
        target.tariffClickable = a_2.b(source, R.id.tariff_clickable, "field 'tariffClickable'");
        target.tariffNameTextView = a_2.c(source, R.id.tariff_name, "field 'tariffNameTextView'", TextView.class);
        target.orderCostTextView = a_2.c(source, R.id.order_cost, "field 'orderCostTextView'", TextView.class);
        target.paymentTitleTextView = a_2.c(source, R.id.payment_title, "field 'paymentTitleTextView'", TextView.class);
        // The payment rows are indexed from zero in the ids but named First/Second/Third in the
        // fields. payment_0 maps to First, payment_1 to Second and payment_2 to Third.
        target.paymentFirstLineTextView = a_2.c(source, R.id.payment_0_line_title, "field 'paymentFirstLineTextView'", TextView.class);
        target.paymentSecondLineTextView = a_2.c(source, R.id.payment_1_line_title, "field 'paymentSecondLineTextView'", TextView.class);
        target.paymentThirdLineTextView = a_2.c(source, R.id.payment_2_line_title, "field 'paymentThirdLineTextView'", TextView.class);
        target.paymentFirstValueTextView = a_2.c(source, R.id.payment_0_line_value, "field 'paymentFirstValueTextView'", TextView.class);
        target.paymentSecondValueTextView = a_2.c(source, R.id.payment_1_line_value, "field 'paymentSecondValueTextView'", TextView.class);
        target.paymentThirdValueTextView = a_2.c(source, R.id.payment_2_line_value, "field 'paymentThirdValueTextView'", TextView.class);
        // The combined values span two rows: payment_0_1_line_value maps to
        // paymentComboValueTextView, and payment_1_2_line_value maps to
        // paymentCombo2ValueTextView.
        target.paymentComboValueTextView = a_2.c(source, R.id.payment_0_1_line_value, "field 'paymentComboValueTextView'", TextView.class);
        target.paymentCombo2ValueTextView = a_2.c(source, R.id.payment_1_2_line_value, "field 'paymentCombo2ValueTextView'", TextView.class);
        target.paymentIcon = a_2.c(source, R.id.payment_edit_icon, "field 'paymentIcon'", ImageView.class);
        target.paymentDivider = a_2.b(source, R.id.payment_divider, "field 'paymentDivider'");
        target.requirementsTitleTextView = a_2.c(source, R.id.requirements_title, "field 'requirementsTitleTextView'", TextView.class);
        // This id is requirements_icon, without the "_edit" used by the other sections, even
        // though the field is requirementsEditImageView.
        target.requirementsEditImageView = a_2.c(source, R.id.requirements_icon, "field 'requirementsEditImageView'", ImageView.class);
        // The requirements are held in a LinearLayout. The layout's element must stay a
        // LinearLayout or a subclass of it.
        target.requirementsLayout = a_2.c(source, R.id.order_requirements, "field 'requirementsLayout'", LinearLayout.class);
        target.requirementsDivider = a_2.b(source, R.id.requirements_divider, "field 'requirementsDivider'");
        target.requirementsClickable = a_2.b(source, R.id.requirements_clickable, "field 'requirementsClickable'");
        target.preOrderTitleTextView = a_2.c(source, R.id.pre_order_title, "field 'preOrderTitleTextView'", TextView.class);
        target.preOrderTimeEditImageView = a_2.c(source, R.id.pre_order_edit_icon, "field 'preOrderTimeEditImageView'", ImageView.class);
        target.preOrderDateTimeTextView = a_2.c(source, R.id.pre_order_date_time, "field 'preOrderDateTimeTextView'", TextView.class);
        target.commentTitleTextView = a_2.c(source, R.id.comment_title, "field 'commentTitleTextView'", TextView.class);
        target.commentEditImageView = a_2.c(source, R.id.comment_edit_icon, "field 'commentEditImageView'", ImageView.class);
        target.commentContentTextView = a_2.c(source, R.id.comment_content, "field 'commentContentTextView'", TextView.class);
        target.commentClickable = a_2.b(source, R.id.comment_clickable, "field 'commentClickable'");
        target.commentDivider = a_2.b(source, R.id.comment_divider, "field 'commentDivider'");
        target.phoneTitleTextView = a_2.c(source, R.id.phone_title, "field 'phoneTitleTextView'", TextView.class);
        target.phoneEditImageView = a_2.c(source, R.id.phone_edit_icon, "field 'phoneEditImageView'", ImageView.class);
        target.phoneContentTextView = a_2.c(source, R.id.phone_content, "field 'phoneContentTextView'", TextView.class);
        target.phoneClickable = a_2.b(source, R.id.phone_clickable, "field 'phoneClickable'");
        target.phoneDivider = a_2.b(source, R.id.phone_divider, "field 'phoneDivider'");
        // The status message and the crew info view use ids with a "detail_" prefix, and the crew
        // info divider uses crew_info_view_divider.
        target.statusMessage = a_2.c(source, R.id.detail_status_message, "field 'statusMessage'", TextView.class);
        target.crewInfoView = a_2.c(source, R.id.detail_crew_info_view, "field 'crewInfoView'", CrewInfoView.class);
        target.crewInfoDivider = a_2.b(source, R.id.crew_info_view_divider, "field 'crewInfoDivider'");
        target.partnerTitleTextView = a_2.c(source, R.id.partner_info_title, "field 'partnerTitleTextView'", TextView.class);
        target.partnerClickable = a_2.b(source, R.id.partner_info_clickable, "field 'partnerClickable'");
        target.partnerDivider = a_2.b(source, R.id.partner_info_divider, "field 'partnerDivider'");
        // The partner image field is bound to the title's arrow view, partner_info_title_arrow.
        target.partnerInfoImageView = a_2.c(source, R.id.partner_info_title_arrow, "field 'partnerInfoImageView'", ImageView.class);
    }

    /**
     * Bound fields are not cleared here. The target keeps its view references after unbinding.
     */
    @Override
    public void unbind() {
    }
}

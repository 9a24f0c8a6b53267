/*
 * Binds TransporterInfoView's header, its divider and the driver and partner title/content/divider
 * views from a source view through required id lookups, assigning each one straight into the
 * target's fields. A missing id or a view of the wrong class throws before the remaining fields
 * are set, and unbind releases nothing.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class TransporterInfoView_ViewBinding implements Unbinder {
    public TransporterInfoView_ViewBinding(TransporterInfoView target, View source) {
        target.header = Utils.findRequiredViewAsType(source, R.id.transporter_header, "field 'header'", TextView.class);
        // The header divider's view is stored in a field named paymentDivider; only the id ties it
        // to the header.
        target.paymentDivider = Utils.findRequiredView(source, R.id.transporter_header_divider, "field 'paymentDivider'");
        target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_title, "field 'driverInfoTitle'", TextView.class);
        target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_content, "field 'driverInfoContent'", TextView.class);
        target.driverInfoDivider = Utils.findRequiredView(source, R.id.transporter_driver_info_divider, "field 'driverInfoDivider'");
        target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_title, "field 'partnerInfoTitle'", TextView.class);
        target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_content, "field 'partnerInfoContent'", TextView.class);
        target.partnerInfoDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_divider, "field 'partnerInfoDivider'");
    }

    @Override
    public void unbind() {
    }
}

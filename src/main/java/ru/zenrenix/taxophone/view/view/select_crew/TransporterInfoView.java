/*
 * Shows a header, then a driver section and a partner section, each made of a title, a content
 * text and a divider. The header and both titles get fixed texts when the view is built.
 * setCreatedOrder only stores the order. updateView, which the base view's refresh also runs,
 * builds both texts from the order's crew and hides any section whose text is empty.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import crew.Crew;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Who carries out the order: the driver with the car, and the partner company that the crew
 * works for, with their phones.
 */
public class TransporterInfoView extends BaseView {
    TextView header;
    View paymentDivider;
    TextView driverInfoTitle;
    TextView driverInfoContent;
    View driverInfoDivider;
    TextView partnerInfoTitle;
    TextView partnerInfoContent;
    View partnerInfoDivider;
    /**
     * May be null, and then both sections hide.
     */
    private Order m_order;

    public TransporterInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true);
        ButterKnife.bind(this);
        header.setText(R.string.transporter_view_header);
        driverInfoTitle.setText(R.string.transporter_view_driver_title);
        partnerInfoTitle.setText(R.string.transporter_view_partner_title);
    }

    public void setCreatedOrder(Order order) {
        m_order = order;
    }

    /**
     * Shows the order's crew; a part with nothing to show hides.
     */
    public void updateView() {
        Crew crew = m_order != null ? m_order.getCrew() : null;
        // The crew's info lines, one per line; a crew with no list of lines gives null, which
        // hides the driver section.
        String driver = crew != null && crew.getInfoLines() != null ? TextUtils.join("\n", crew.getInfoLines()) : null;
        String partner = crew != null ? join(crew.getPartnerName(), crew.getPartnerPhone()) : null;
        show(driver, driverInfoTitle, driverInfoContent, driverInfoDivider);
        show(partner, partnerInfoTitle, partnerInfoContent, partnerInfoDivider);
    }

    /**
     * Joins two texts with a newline and drops an empty one: ("Taxi", null) gives "Taxi", and
     * (null, "123") gives "123". When both are empty, the first is returned as it is.
     */
    private static String join(String first, String second) {
        return TextUtils.isEmpty(second) ? first : TextUtils.isEmpty(first) ? second : first + "\n" + second;
    }

    private static void show(String text, TextView title, TextView content, View divider) {
        // The title, content and divider share one visibility. The content is set even when
        // hidden, so no old text stays behind.
        int visibility = TextUtils.isEmpty(text) ? GONE : VISIBLE;
        content.setText(text);
        title.setVisibility(visibility);
        content.setVisibility(visibility);
        divider.setVisibility(visibility);
    }

    @Override
    protected void refresh() {
        updateView();
    }
}

package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import config.AppConfig;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The state of the work of special transport chosen in the current orders: its number and the
 * state of the order that carries it out.
 */
public class BundlesStatusActivity extends BaseActivity {

    public static void openBundleStatus(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setId(R.id.bundle_status);
        OrderBundle bundle = AppConfig.getInstance().getCurrentBundle();
        SpecialTransportOrder order = AppConfig.getInstance().getSpecialOrder();
        status.setText(getString(R.string.bundle_status, bundle != null ? bundle.getNumber() : 0,
                SpecialTransportOrder.getStatusText(order != null ? order.getState() : null)));
        setStandardContent(R.string.bundles_title, status);
    }
}

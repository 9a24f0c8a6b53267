/*
 * Shows the state of the current special-transport work, a card of its vehicle and a list of the
 * user's finished works. The fields are set up once in onCreate, and showStatus fills them from
 * AppConfig. While the screen is resumed, a timer asks AppConfig for the bundles at once and then
 * every POLL_SECONDS. After each successful load the screen is redrawn from AppConfig, not from
 * the loaded value. Pausing stops the timer, and resuming starts a new one.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import app.orderfeedback.CrewInfoFragment;
import config.AppConfig;
import errors.ErrorHandlers;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.adapters.SpecialTransportHistoryAdapter;

/**
 * The state of the work of special transport chosen in the current orders: its number and the
 * state of the order that carries it out, with the card of its vehicle, and the user's finished
 * works below; the works load again each 10 seconds while it shows.
 */
public class BundlesStatusActivity extends BaseActivity {
    private static final long POLL_SECONDS = 10;

    private TextView m_status;
    private CrewInfoFragment m_vehicle;
    private final SpecialTransportHistoryAdapter m_history = new SpecialTransportHistoryAdapter();
    private Disposable m_updates;

    public static void openBundleStatus(Context context) {
        context.startActivity(new Intent(context, BundlesStatusActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStandardContent(R.string.bundles_title, getLayoutInflater().inflate(R.layout.layout_bundle_status, null));
        m_status = findViewById(R.id.bundle_status);
        RecyclerView history = findViewById(R.id.bundle_history);
        history.setLayoutManager(new LinearLayoutManager(this));
        history.setAdapter(m_history);
        SpecialTransportOrder order = AppConfig.getInstance().getSpecialOrder();
        // With no special order the fragment is created for order id 0.
        m_vehicle = CrewInfoFragment.create(order != null ? order.getOrderId() : 0);
        getSupportFragmentManager().beginTransaction().add(R.id.bundle_vehicle, m_vehicle).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the screen at once from AppConfig's current data, before the first load ends.
        showStatus();
        // interval(0, 10) ticks at 0 s, 10 s, 20 s and so on; flatMap starts one getBundles per
        // tick and does not wait for the one before, so a load slower than 10 seconds can overlap
        // the next.
        m_updates = Flowable.interval(0, POLL_SECONDS, TimeUnit.SECONDS)
                .flatMap(tick -> AppConfig.getInstance().getBundles()
                        .doOnError(ErrorHandlers.getInstance()::handle)
                        .onErrorResumeNext(Flowable.empty()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bundles -> showStatus(), ErrorHandlers.getInstance()::handle);
    }

    @Override
    protected void onPause() {
        // Polling runs only while the screen is in the foreground; onResume builds a fresh
        // subscription each time.
        m_updates.dispose();
        super.onPause();
    }

    private void showStatus() {
        OrderBundle bundle = AppConfig.getInstance().getCurrentBundle();
        SpecialTransportOrder order = AppConfig.getInstance().getSpecialOrder();
        // Without a current bundle the number shows as 0, and without a special order
        // getStatusText gets null.
        m_status.setText(getString(R.string.bundle_status, bundle != null ? bundle.getNumber() : 0,
                SpecialTransportOrder.getStatusText(order != null ? order.getState() : null)));
        m_vehicle.refresh();
        m_history.setItems(AppConfig.getInstance().getWorksHistory());
        // The whole list is redrawn on every poll, not just the rows that changed.
        m_history.notifyDataSetChanged();
    }
}

/*
 * Shows crew information for one order id in a CrewInfoView. The id is set in create, and findCrew
 * searches the active orders and then all orders from AppConfig for a match. refresh repeats the
 * lookup and either hides the view or binds the crew to it. The CompositeDisposable is handed to
 * the view and cleared when the view is destroyed.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import crew.Crew;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import config.AppConfig;

import base.BaseFragment;

public class CrewInfoFragment extends BaseFragment {
    private CrewInfoView crewInfoView;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SpecialTransportOrder selectedCrew;
    private long crewId;

    private void bindViews(View v) {
        crewInfoView = v.findViewById(R.id.crew_info);
        crewInfoView.setDataSource(disposables);
    }

    private SpecialTransportOrder findCrew() {
        AppConfig config = AppConfig.getInstance();
        final List<SpecialTransportOrder> orders = config.getActiveOrders();

        if (orders != null) {
            for (SpecialTransportOrder order : orders) {
                if (order != null) {
                    // The first match wins, and active orders are searched before the full list.
                    if (order.getOrderId() == crewId) {
                        return order;
                    }
                }
            }
        }

        final List<SpecialTransportOrder> allorders = config.getAllOrders();

        for (SpecialTransportOrder order : allorders) {
            if (order != null) {
                if (order.getOrderId() == crewId) {
                    return order;
                }
            }
        }

        return null;
    }

    public static CrewInfoFragment create(long orderId) {
        CrewInfoFragment fragment = new CrewInfoFragment();
        fragment.setCrewId(orderId);
        // The first lookup runs at creation; refresh repeats it so later order changes are picked
        // up.
        fragment.loadCrew();
        return fragment;
    }

    private void loadCrew() {
        selectedCrew = findCrew();
    }

    public void setCrewId(long crewId) {
        this.crewId = crewId;
    }

    public void refresh() {
        loadCrew();
        // The view is hidden when there is no matching order, no crew info, or the crew is
        // unavailable.
        if (selectedCrew == null || selectedCrew.getCrewInfo() == null) {
            hide();
        } else {
            if (selectedCrew.getCrewInfo().isUnavailable()) {
                hide();
            } else {
                showIfAvailable();
                bindCrewToView();
            }
        }
    }

    private void bindCrewToView() {
        if (selectedCrew == null) {
            return;
        }
        Crew crew = selectedCrew.getCrewInfo();
        if (crew == null) {
            return;
        }
        if (crewInfoView != null) {
            crewInfoView.setAvailableCrew(crew);
            crewInfoView.refresh();
        }
    }

    private void hide() {
        // INVISIBLE keeps the view's space in the layout, so the surrounding layout does not
        // shift.
        crewInfoView.setVisibility(View.INVISIBLE);
    }

    private void show() {
        crewInfoView.setVisibility(View.VISIBLE);
    }

    private void showIfAvailable() {
        if (selectedCrew == null) {
            return;
        }
        if (selectedCrew.getCrewInfo() == null) {
            return;
        }
        show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // refresh must follow bindViews, because hide and show dereference crewInfoView without a
        // null check.
        refresh();
    }

    @Override
    public void onDestroyView() {
        // clear, unlike dispose, leaves the container usable, so a recreated view can hand it out
        // again.
        disposables.clear();
        super.onDestroyView();
    }
}

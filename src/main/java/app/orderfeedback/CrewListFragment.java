/*
 * Lists the crews of one category (nearest, featured or favourite), chosen at creation, in a
 * RecyclerView. reload copies the matching list from AppSettings into crews and then shows either
 * the list or an empty message. It brackets this work with the listener's start and finish
 * callbacks and with the loading flag. Clicking an item marks a crew as selected, passes it to
 * OrderManager and logs an analytics event, while scroll changes are forwarded to the listener.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import orders.OrderManager;

import analytics.Analytics;

import crew.Crew;

import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.adapters.RecyclerDecorations;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import base.BaseFragment;

import settings.AppSettings;

public class CrewListFragment extends BaseFragment {
    private final List<Crew> crews = new ArrayList<>();
    private RecyclerView crewRecyclerView;
    private TextView noCrewsMessage;
    private View whiteBackground;
    private SelectCrewPagerView.FragmentType fragmentType;
    private CrewInfoAdapter adapter;
    private Listener listener;
    /**
     * False while reload runs and true after it finishes; clicks are ignored while it is false,
     * including before the first reload.
     */
    private boolean loading;

    private void addScrollListener() {
        crewRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // If neither direction can scroll, down is reported as true; otherwise the
                    // real value is used.
                    boolean down = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged(down, canScrollUp);
                }
            }
        });
    }

    public static CrewListFragment create(SelectCrewPagerView.FragmentType type, Listener listener) {
        CrewListFragment fragment = new CrewListFragment();
        fragment.fragmentType = type;
        // Type and listener live only in these fields, not in the arguments, so they exist only on
        // the instance built here.
        fragment.listener = listener;
        return fragment;
    }

    private BaseRecyclerAdapter.OnItemClickListener createItemClickListener() {
        return this::onCrewClicked;
    }

    private void createAdapter() {
        adapter = new CrewInfoAdapter(getContext());
        adapter.setOnItemClickListener(createItemClickListener());
    }

    private void setupRecycler() {
        if (crewRecyclerView != null) {
            crewRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Keeping zero pooled views for view type 0 means rows scrolled away are not reused
            // from the pool.
            crewRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            if (adapter != null)
                crewRecyclerView.setAdapter(adapter);
        }
    }

    private void bindViews(View view) {
        crewRecyclerView = view.findViewById(R.id.available_crews_recycler_view);
        noCrewsMessage = view.findViewById(R.id.no_available_crews_message);
        whiteBackground = view.findViewById(R.id.white_background);
    }

    private void onCrewClicked(int pos) {
        // The position is also checked against crews, so a click on an index beyond the current
        // list does nothing.
        if (loading && pos < crews.size()) {
            AppSettings appSettings = AppSettings.getInstance();
            appSettings.setCrewSelected(true);
            OrderManager.getInstance().setOrderStop(crews.get(pos));
            if (listener != null) {
                listener.onCrewChosen();
            }

            onCrewSelected();
        }
    }

    private void sendSelectEvent() {
        Analytics.getInstance().logEvent("on_crew_select_from_list", new Bundle());
    }

    private void updateList() {
        if (!crews.isEmpty()) {
            showCrews();
        } else {
            showEmptyMessage();
        }
    }

    private void onCrewSelected() {
        // flush is called before the selection event is logged, not after it.
        Analytics.getInstance().flush();
        sendSelectEvent();
    }

    private void addItemDecoration() {
        int spacing = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_add_favorite_start_padding);
        RecyclerDecorations.SpaceDecoration spaceItemDecoration =
                new RecyclerDecorations
                        .SpaceDecoration(spacing, spacing);
        crewRecyclerView.addItemDecoration(spaceItemDecoration);
    }

    private void showEmptyMessage() {
        if (crewRecyclerView != null) {
            // The adapter is emptied as well as hidden, so stale rows do not remain in it.
            adapter.setCrews(new ArrayList<>());
            adapter.notifyDataSetChanged();
            crewRecyclerView.setVisibility(View.GONE);
        }
        if (noCrewsMessage != null) {
            noCrewsMessage.setText(R.string.available_crews_no_available_crews);
            noCrewsMessage.setVisibility(View.VISIBLE);
        }
    }

    private void loadCrews() {
        crews.clear();

        OrderManager orderManager = OrderManager.getInstance();
        AppSettings appSettings = AppSettings.getInstance();

        // crews stays empty until AppSettings reports that crews are loaded; a type outside the
        // three cases also gives an empty list.
        if (appSettings.isCrewsLoaded()) {
            List<Crew> list = null;
            if (fragmentType == SelectCrewPagerView.FragmentType.NEAREST) {
                list = appSettings.getNearestCrews();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FEATURED) {
                list = appSettings.getMostRatedCrews();
            } else if (fragmentType == SelectCrewPagerView.FragmentType.FAVORITE) {
                list = appSettings.getFavouriteCrews();
            }
            if (list == null) {
                list = new ArrayList<>();
            }
            crews.addAll(list);
        }
    }

    private void showCrews() {
        if (noCrewsMessage != null) {
            noCrewsMessage.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setCrews(crews);
            adapter.notifyDataSetChanged();
            crewRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshAdapter() {
        adapter.clearDisposables();
    }

    public int getItemCount() {
        return adapter.getItemHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        // reload fills the adapter before setupRecycler attaches it; the adapter already exists
        // because onCreate built it.
        reload();
        setupRecycler();
        addItemDecoration();
        addScrollListener();
    }

    public void reload() {
        this.loading = false;
        // whiteBackground is used without a null check, so reload must only be called after
        // onViewCreated.
        whiteBackground.setVisibility(View.VISIBLE);
        if (listener != null) {
            listener.onLoadStarted();
        }
        loadCrews();
        updateList();
        if (listener != null) {
            listener.onLoadFinished();
        }
        whiteBackground.setVisibility(View.GONE);
        this.loading = true;
    }

    public interface Listener {
        void onCrewChosen();

        void onLoadStarted();

        void onLoadFinished();

        void onScrollStateChanged(boolean couldScrollDown, boolean couldScrollUp);
    }
}

/*
 * Shows the crew types of one super group as a vertical list, scrolls to the one currently
 * selected in CrewTypeManager, and lets the user pick another. The super group comes from
 * setSuperGroup or, if that was never called, from the parent of the manager's selected type;
 * without one the list is empty. A click vibrates and, 150 ms later, runs selectCrewType, which
 * checks the index, works out whether requirements change, switches the manager's selection,
 * refreshes the adapter, notifies the listener and scrolls. A scroll listener reports to the
 * listener whether the bottom divider and top toolbar should show.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lf.CrewRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.CrewListAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseDetailInfoView;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import crewtypes.CrewTypeManager;

public class CrewTypeSelectView extends BaseView
{
    /**
     * Optional; every callback checks it for null, and requestDismiss returns false while it is
     * unset.
     */
    private CrewTypeSelectListener m_listener;
    private RecyclerView m_recyclerView;
    private CrewListAdapter m_adapter;
    private Vibrator m_vibrator;
    /**
     * Group whose children are listed; null gives an empty list. Once ensureSuperGroup fills it,
     * only setSuperGroup replaces it.
     */
    private CrewType m_superGroup;

    public CrewTypeSelectView(Context context)
    {
        super(context);
        init();
    }

    private void setupScrollListener()
    {
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // Direction 1 asks whether more content lies below, -1 whether any lies above.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (m_listener != null)
                {
                    boolean shouldShowDivider = true;

                    // When the list can't scroll at all, the divider stays shown
                    if (canScrollDown || canScrollUp)
                    {
                        // For a long list at its top, down is true and up false, so the divider
                        // shows and the toolbar flag is false; at the bottom the divider hides and
                        // the toolbar flag is true.
                        shouldShowDivider = canScrollDown;
                    }
                    m_listener.onScrolled(shouldShowDivider, canScrollUp);
                }
            }
        });
    }

    /**
     * Matches by id and skips null entries; returns 0 when nothing is selected, the list is null
     * or empty, or no id matches. With [A, B, C] and B's id selected it returns 1.
     */
    private int findSelectedIndex(List<CrewType> menuItems)
    {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
        if (currentCrewType == null || menuItems == null || menuItems.isEmpty())
        {
            return 0;
        }

        int size = menuItems.size();
        for (int i = 0; i < size; i++)
        {
            CrewType crewType = menuItems.get(i);

            if (crewType == null)
            {
                continue;
            }

            if (crewType.getId().equals(currentCrewType.getId()))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * recycler must be found before the layout manager and scroll listener use it, and the adapter
     * created before setupLayoutManager attaches it.
     */
    private void init()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_list_view, this, true);
        m_vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        findRecyclerView();
        // Runs again in refresh, so a selection made after construction can still supply the
        // group.
        ensureSuperGroup();
        setupAdapter();

        setupLayoutManager();

        setupScrollListener();
    }

    private void setupAdapter()
    {
        m_adapter = new CrewListAdapter();
        m_adapter.setOnItemClickListener(this::onItemClicked);
    }

    private void setupLayoutManager()
    {
        m_recyclerView.setAdapter(m_adapter);
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        m_recyclerView.setLayoutManager(layoutManager);
    }

    private void ensureSuperGroup()
    {
        if (m_superGroup == null)
        {
            CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
            if (currentCrewType != null)
            {
                m_superGroup = CrewTypeManager.getInstance().getParentCrewType(currentCrewType);
            }
        }
    }

    private void findRecyclerView()
    {
        m_recyclerView = findViewById(R.id.recycler);
    }

    @Override
    protected void refresh()
    {
        ensureSuperGroup();

        List<CrewType> crewTypes = getUsualGroups();

        m_adapter.setCrewTypes(crewTypes);
        m_adapter.refresh();
        // Scroll runs 150 ms later, after this call returns and the adapter has its new items.
        new Handler().postDelayed(() -> scrollToSelected(crewTypes), 150);
    }

    /**
     * The return value tells the caller whether the dismissal was handed to the listener.
     */
    public boolean requestDismiss()
    {
        if (m_listener != null && isViewReady())
        {
            m_listener.onDismissRequested();
            return true;
        }
        return false;
    }

    public void setListener(CrewTypeSelectListener listener)
    {
        m_listener = listener;
    }

    /**
     * Only stored; the list changes on the next refresh. A non-null value keeps ensureSuperGroup
     * from deriving one.
     */
    public void setSuperGroup(CrewType superGroup)
    {
        this.m_superGroup = superGroup;
    }

    private boolean isDifferentFromCurrent(CrewType crewType)
    {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
        // A null target counts as not different; compares with equals, not by id.
        return crewType != null && !crewType.equals(currentCrewType);
    }

    // True when exactly one of the two crew types has requirements
    private boolean hasRequirementsChange(CrewType crewType)
    {
        final CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();

        if (crewType == null)
        {
            return false;
        }

        List<Requirement> targetRequirements = CrewRepository.getInstance().getRequirements(crewType);
        // The selected type may be null here and is passed as is.
        List<Requirement> currentRequirements = CrewRepository.getInstance().getRequirements(currentCrewType);

        // Target with two requirements and current with none gives true; both non-empty gives
        // false even when the lists differ.
        if (targetRequirements != null && !targetRequirements.isEmpty() && (currentRequirements == null || currentRequirements.isEmpty()))
        {
            return true;
        }

        if ((targetRequirements == null || targetRequirements.isEmpty()) && currentRequirements != null && !currentRequirements.isEmpty())
        {
            return true;
        }

        return false;
    }

    private void selectCrewType(int index)
    {
        List<CrewType> usualGroups = getUsualGroups();
        // Index past the end is ignored: with three groups, index 3 returns.
        if (index > usualGroups.size() - 1)
        {
            return;
        }

        CrewType targetCrewType = usualGroups.get(index);

        if (targetCrewType == null)
        {
            return;
        }

        if (!isDifferentFromCurrent(targetCrewType))
        {
            return;
        }

        // Must be computed before the selection changes; afterwards the manager's selected type is
        // the target itself and the two lists would always match.
        boolean changedRequirements = hasRequirementsChange(targetCrewType);

        CrewTypeManager.getInstance().setSelectedCrewType(targetCrewType);
        m_adapter.refresh();

        if (m_listener != null)
        {
            // onRequirementsChanged is called before onCrewTypeChanged.
            if (changedRequirements)
            {
                m_listener.onRequirementsChanged();
            }

            m_listener.onCrewTypeChanged();
        }

        scrollToPosition(index);
    }

    private List<CrewType> getUsualGroups()
    {
        if(m_superGroup != null) {
            return CrewTypeManager.getInstance().getGroupedCrewTypes(m_superGroup);
        }
        return new ArrayList<>();
    }

    private void onItemClicked(final int index)
    {
        // Vibrates only while attached; the selection is still posted either way.
        if (isAttachedToWindow())
        {
            vibrate();
        }

        // The new Handler posts to the calling thread's looper, so the selection runs after the
        // click returns.
        new Handler().postDelayed(() -> selectCrewType(index), 150);
    }

    private void scrollToSelected(List<CrewType> menuItems)
    {
        scrollToPosition(findSelectedIndex(menuItems));
    }

    private void scrollToPosition(int index)
    {
        // Cast holds because setupLayoutManager installs a CustomLayoutManager.
        CustomLayoutManager layoutManager = (CustomLayoutManager) m_recyclerView.getLayoutManager();
        if (layoutManager != null)
        {
            layoutManager.smoothScrollToPosition(m_recyclerView, new RecyclerView.State(), index);
        }
    }

    private void vibrate()
    {
        // m_vibrator may be null when the service is unavailable; the pulse lasts 75 ms.
        if (m_vibrator != null && m_vibrator.hasVibrator())
        {
            m_vibrator.vibrate(75);
        }
    }

    public interface CrewTypeSelectListener
            extends BaseDetailInfoView.Listener
    {
        /**
         * shouldShowTopToolbar carries whether the list can still scroll up.
         */
        void onScrolled(boolean shouldShowDivider, boolean shouldShowTopToolbar);

        void onCrewTypeChanged();

        void onRequirementsChanged();

        void onDismissRequested();
    }
}

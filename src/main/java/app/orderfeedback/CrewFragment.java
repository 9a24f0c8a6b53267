/*
 * Builds one crew card from a crew and a subscription container that the caller owns. The factory
 * stores both in fields, view creation hands them to the card view, and release stops that view's
 * loading. Release may run before any view exists.
 */
package app.orderfeedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseFragment;
import crew.Crew;
import io.reactivex.disposables.CompositeDisposable;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

/**
 * One crew's card on a page of the crews' pager; its photos load into the pager's subscriptions.
 */
public class CrewFragment extends BaseFragment {
    private Crew m_crew;
    private CompositeDisposable m_disposables;
    private CrewInfoView m_crewInfoView;

    /**
     * The container is passed in, not made here, so the caller decides when the subscriptions of
     * all the cards end.
     */
    public static CrewFragment newInstance(Crew crew, CompositeDisposable disposables) {
        CrewFragment fragment = new CrewFragment();
        fragment.m_crew = crew;
        fragment.m_disposables = disposables;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_crew_info_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_crewInfoView = view.findViewById(R.id.crew_info);
        m_crewInfoView.setDataSource(m_disposables);
        m_crewInfoView.setAvailableCrew(m_crew);
    }

    /**
     * Stops the loading of the crew's photos.
     */
    public void release() {
        // The view is null until onViewCreated has run, so releasing a page that was never shown
        // does nothing.
        if (m_crewInfoView != null) {
            m_crewInfoView.disposeDataSource();
        }
    }
}

package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import lf.CrewRepository;
import orders.OrderManager;
import payment.PaymentManager;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;

import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter;
import ru.zenrenix.taxophone.view.adapters.MainMenuPagerAdapter2;
import ru.zenrenix.taxophone.view.adapters.PreOrderPagerAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The order form's pager: in full work mode its pages are the requirements, the payment and the
 * pre-order time; in fast mode the payment and the order page.
 */
public class MainPagerView extends BaseView {

    /** Hears the pager's pages. */
    public interface Listener extends PaymentMenuView.Listener, OrderMenuView.Listener {
        void onPagerTabSelected(int position);

        void enablePagerScroll();

        void disablePagerScroll();

        void onPaymentMethodChanged();

        void onHeightMeasured(int height);

        void onPayAfterOrder();

        void onOptionsChanged();

        void onPaymentOptionsClicked();

        void onRequirementsReset();

        void onBottomViewReady();

        void setMainContainerDraggingState(boolean isDraggable);

        void animateTransition(View root, View topContainer, View bottomContainer, View[] sharedElements, int duration,
                AnimationCallbacks.Callback callback);

        void animateSlide(View container, View currentView, View newView, View[] additionalViews, int direction,
                int displacement, AnimationCallbacks.Callback callback);
    }

    /** The pages that the pager holds. */
    public enum WorkMode { FAST, FULL }

    private final ViewPager m_pager;
    private WorkMode m_workMode = WorkMode.FULL;
    private MainMenuPagerAdapter m_adapter;
    private Listener m_listener;
    private MenuSelectRequirementsListView.Listener m_requirementsListener;
    private MenuSelectPreOrderView.PreOrderListener m_preOrderListener;
    private boolean m_scrollable;
    private String m_pagesKey;

    public MainPagerView(Context context) {
        super(context);
        m_pager = new ViewPager(context) {
            @Override
            public boolean onInterceptTouchEvent(android.view.MotionEvent event) {
                return m_scrollable && super.onInterceptTouchEvent(event);
            }
        };
        m_pager.setId(generateViewId());
        m_pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                m_listener.onPagerTabSelected(position);
            }
        });
        addView(m_pager);
    }

    /**
     * The pager, which would take all the height it is let have, takes its shown page's (measured
     * once the pager has made them). The pager gives its pages the height it has, at most the
     * screen's where its height is left open, never 0: a list measured 0 high keeps its rows so.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int screen = MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().heightPixels, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? screen : heightMeasureSpec);
        int height = 0;
        if (m_adapter != null && m_pager.getCurrentItem() < m_adapter.getCount()) {
            View page = m_adapter.getPages().get(m_pager.getCurrentItem());
            page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = page.getMeasuredHeight();
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setPaymentOptionsListener(Listener listener) {
        m_listener = listener;
    }

    public void setRequirementsListListener(MenuSelectRequirementsListView.Listener listener) {
        m_requirementsListener = listener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.Listener listener) {
        m_requirementsListener = listener;
    }

    public void setRequirementsPreOrderListener(MenuSelectPreOrderView.PreOrderListener listener) {
        m_preOrderListener = listener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.PreOrderListener listener) {
        m_preOrderListener = listener;
    }

    public void setWorkMode(WorkMode workMode) {
        m_workMode = workMode;
    }

    public void setScrollable(boolean scrollable) {
        m_scrollable = scrollable;
    }

    /**
     * The pages, made anew when the order allows other pages than those made.
     */
    public MainMenuPagerAdapter getPagerAdapter() {
        if (m_adapter == null || !getPagesKey().equals(m_pagesKey)) {
            resetPages();
        }
        return m_adapter;
    }

    // The pages that the order allows: payment, requirements (options) and pre-order time
    private String getPagesKey() {
        return m_workMode + " " + PaymentManager.getInstance().isPaymentEnabled() + " "
                + CrewRepository.getInstance().hasRequirements() + " " + OrderManager.getInstance().isOrderPrepaid();
    }

    /**
     * Makes the pages anew for the work mode and what the order allows now.
     */
    public void resetPages() {
        m_pagesKey = getPagesKey();
        m_adapter = m_workMode == WorkMode.FAST
                ? new MainMenuPagerAdapter2(getContext(), m_listener, m_listener)
                : new PreOrderPagerAdapter(getContext(), m_listener, m_requirementsListener, m_preOrderListener);
        m_pager.setAdapter(m_adapter);
        m_adapter.createPages();
    }

    /**
     * Shows the page, which then loads what it shows and takes the user's choices.
     */
    public void setSelectedPage(int position) {
        m_pager.setCurrentItem(position, false);
        requestLayout();
        getPagerAdapter().getPages().get(position).setActive(true);
        getPagerAdapter().getPages().get(position).onShow();
    }

    public void showRequirements() {
        setSelectedPage(getPagerAdapter().secondaryPageIndex);
    }

    public void showPreOrderTime() {
        setSelectedPage(getPagerAdapter().visiblePageCount);
    }

    public void resetScroll() {
        setSelectedPage(0);
    }

    /**
     * The pages follow what loaded; the pre-order page's switch is turned on only for a form that
     * holds a pre-order, so one that the user turned off stays off.
     */
    public void updateContent() {
        if (m_workMode == WorkMode.FAST || OrderManager.getInstance().getOrderForm().isPreOrder()) {
            getPagerAdapter().updatePages();
        }
    }

    @Override
    public void refresh() {
        getPagerAdapter().bindAllPages();
    }

    public void onOutsideClick() {
        m_listener.onOptionsChanged();
    }

    /**
     * The pages have nothing of their own to close: back goes to the form.
     */
    public boolean handleBackPress() {
        return false;
    }

    public void release() {
        m_pager.setAdapter(null);
        m_adapter = null;
    }
}

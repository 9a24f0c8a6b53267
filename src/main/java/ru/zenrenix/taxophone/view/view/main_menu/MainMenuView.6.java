package ru.zenrenix.taxophone.view.view.main_menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import analytics.Analytics;

import com.google.android.material.tabs.TabLayout;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import java.util.List;

import menutypes.OrderPanelAnimator;
import menutypes.OrderPanelCallback;
import menutypes.PanelDisplayType;
import menutypes.PanelSelectionType;

import app.order.OrderController;

import orderstate.OrderStateView;

import panels.AddressListView;
import panels.AddressSearchView;
import panels.AddressSelectionView;
import panels.AddressView2;
import panels.BonusPanelView;
import panels.BottomPanelView;
import panels.CommentaryView;

import reactive.DisposableBag;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationCallbacks;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.utils.animation_utils.BaseDragAnimator;
import ru.zenrenix.taxophone.utils.animation_utils.MenuDragAnimator;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import ru.zenrenix.taxophone.view.view.base.TouchDetector;
import ru.zenrenix.taxophone.view.view.base.ViewEvents;

import services.ServiceView;

/**
 * The single host for all menu panels. It routes every child view callback into a displaying-type
 * change followed by an animated container swap.
 */
public class MainMenuView extends BaseView implements AddressView.Listener,
                                                     MainMenuView2.MainMenuListener,
                                                     CrewTypeSelectorView.CrewTypeSelectorListener,
                                                     AddressPanelView.Listener,
                                                     PaymentOptionsView.Listener,
                                                     AddressListView.Listener,
                                                     AddressSearchView.Listener,
                                                     BonusPanelView.Listener,
                                                     ViewEvents.Listener,
                                                     MainPagerView.Listener,
                                                     MenuSelectRequirementsListView.Listener,
                                                     MenuSelectPreOrderView.PreOrderListener,
                                                     TabsMenuView.TabsListener,
                                                     CommentView.Listener,
                                                     MenuCommentView.CommentListener,
                                                     MenuTrackListView.TrackListListener,
                                                     ServiceView.Listener,
                                                     PhoneToDialView.PhoneListener,
                                                     AddressSelectionView.Listener,
                                                     CrewTypeSelectView.CrewTypeSelectListener,
                                                     CommentaryView.Listener,
                                                     BottomPanelView.Listener,
                                                     CrewGroupsView.Listener,
                                                     MenuBonusView.BonusListener,
                                                     BonusView.Listener,
                                                     MainMenuCallbacks,
                                                     MenuPreScreenView.PreScreenListener,
                                                     MenuComboAddressesView.AddressListener,
                                                     EntranceCommentView.EntranceCommentListener {
	// The listener is optional. Every call from this class checks it for null first.
	public interface MainMenuListener {
		void onAddressChanged(MainMenuView2 view);
		void onAddressSelected(MainMenuView2 view);

		void animateTransition(
				View container,
				View currentView,
				View newView,
				View[] additionalViews,
				int direction,
				AnimationCallbacks.Callback additionalCallback);

		void animateSlide(View container,
				View currentView,
				View newView,
				View[] additionalViews,
				int direction,
				int displacement,
				AnimationCallbacks.Callback additionalCallback);

		void onBackRequested();
		void onFinish();

		void onDisplayingTypeSet(PanelDisplayType type);

		void onFinished();
		void onDismiss();
		void onDismiss2();
		void onDetailsClosed();
		void onAddressCleared();
		void onGoBack();
		void onMapReady();

		void onSearchStarted();
		void onCollapseFinished();
		void onCrewsShown();
		void onCrewsHidden();

		void onDraggingChanged(boolean dragging);
		void onMenuHeightChanged(int menuHeight);
		void onCrewSelectionRequested();
		void onMenuOpened();
		void onMenuDisplayed();
		void onArrivalSet();

		void onBackPressed2();
		void onHeaderClicked();

		void onAddressEditFinished();
		void onCommentEntered(OrderPanelCallback type, String comment);

		void onDisplayTypeChanged(OrderPanelAnimator displayState);

		void onClearRequested();

		void onCancelled();
		void onCommentAdded();

		void onBottomShown();
		void onClearRequested2();
	}

	// Builds the callbacks that put a panel into the main container once a transition ends
	private class ContainerTransitions {
		private AnimationCallbacks.Callback createMainViewTransition() {
			// Each create method returns a deferred callback. The container change happens when
			// the animation invokes it, not when the callback is built.
			return this::applyMainViewTransition;
		}

		private void applyMainViewTransition() {
			showInContainer(R.id.main_view_container, crewTypesView2);

			showInContainer(R.id.main_view_container, crewTypesView2);
			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

			dragAnimator.applyTo(mainContainer);
			setMainContainerDraggingState(false);

			// isTrackShown is set by markPendingCrewUpdate. The entrance view gets focus once, and
			// the flag is cleared at the end, so the next transition does not repeat it.
			if (isTrackShown) {
				crewTypesView2.requestEntranceFocus();
			}

			bottomView.refreshMenu();

			isTrackShown = false;
		}

		private AnimationCallbacks.Callback createTrackListTransition() {
			return this::applyTrackListTransition;
		}

		private void applyTrackListTransition() {
			showInContainer(R.id.main_view_container, trackListView);
			trackListView.refreshTracks();

			setPagerVisibility(View.GONE);

			Analytics.getInstance().logTrackListOpened();

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
			setMainContainerDraggingState(false);

			// Leaving the layout unexpanded here means the track list always opens in the compact
			// state.
			expandedLayout = false;
		}

		private AnimationCallbacks.Callback createViewTransition(
				View view
		) {
			return () -> applyViewTransition(view);
		}

		private void applyViewTransition(View view) {
			showInContainer(R.id.main_view_container, view);
			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createFavoritesTransition() {
			return this::applyFavoritesTransition;
		}

		private void applyFavoritesTransition() {
			showInContainer(R.id.main_view_container, commentView);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createComboTransition() {
			return this::applyComboTransition;
		}

		private void applyComboTransition() {
			showInContainer(R.id.main_view_container, comboAddressesView);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createCrewTypesViewTransition() {
			return this::applyCrewTypesViewTransition;
		}

		private void applyCrewTypesViewTransition() {
			showInContainer(R.id.main_view_container, crewGroupsView);

			Analytics.getInstance().logEvent("on_main_select_crew_screen_open", new Bundle());

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createCrewGroupDetailTransition() {
			return this::applyCrewGroupDetailTransition;
		}

		private void applyCrewGroupDetailTransition() {
			restoreContainers(MainMenuView.this);

			BaseView view = getCrewGroupDetailView();

			showInContainer(R.id.main_view_container, view);

			// The background depends on the concrete type of the detail view. Any other view type
			// keeps the current background.
			if (view instanceof CrewTypeSelectView) {
				setTransparentBackground();
			} else if (view instanceof CrewGroupDetailInfoPagerView) {
				setTransparentBackgroundColor();
			}

			// A panel already at the bottom stays there. Any other position snaps to MAIN. applyTo
			// runs in both cases.
			if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
				dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
			}

			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createCloseTransition() {
			return this::applyCloseTransition;
		}

		private void applyCloseTransition() {
			restoreContainers(MainMenuView.this);

			if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
				dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
			}
			dragAnimator.applyTo(mainContainer);

			if (listener != null) {
				listener.onMapReady();
			}

			// Only the close and restore callbacks clear these two flags. A transition that never
			// reaches one of them leaves both flags set.
			transitionRunning = false;
			draggingByUser = false;
		}

		private AnimationCallbacks.Callback createPagerWithTypesTransition(
				PanelDisplayType type,
				int position
		) {
			// The lambda captures type and position when it is created. Later changes to the
			// displaying type do not affect it.
			return () -> applyPagerWithTypesTransition(position, type);
		}

		private void applyPagerWithTypesTransition(int position, PanelDisplayType type) {
			showInContainer(R.id.main_view_container, mainPager);
			mainPager.setSelectedPage(position);

			// Unlike the plain pager transition, this clears the crew types container before
			// collapsing it, rather than refreshing the tabs.
			clearContainer(R.id.crew_types_view_container);

			AnimationUtils.collapse(crewTypesContainer);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);

			// Analytics are logged only for the requirements and payment pages. Other types open
			// the pager without an event.
			if (type == PanelDisplayType.SELECTING_REQUIREMENTS) {
				logRequirementsOrPreOrderOpen();
			} else if (type == PanelDisplayType.SELECTING_PAYMENT_OPTIONS) {
				logPaymentOptionsOpen();
			}
		}

		private AnimationCallbacks.Callback createRequirementsTransition() {
			return this::applyRequirementsTransition;
		}

		private void applyRequirementsTransition() {
			showInContainer(R.id.main_view_container, commentaryView);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);

			setMainContainerDraggingState(false);
		}
	}

	// These callbacks return the panel to the address view and end any running transition.
	private class RestoreTransitions {
		private AnimationCallbacks.Callback createRestoreTransition() {
			return this::applyRestoreTransition;
		}

		private void applyRestoreTransition() {
			restoreContainers(MainMenuView.this);

			if (dragAnimator.getPosition() != BaseDragAnimator.Position.BOTTOM_POSITION) {
				dragAnimator.setPosition(BaseDragAnimator.Position.MAIN_POSITION);
			}
			dragAnimator.applyTo(mainContainer);

			// The address view is shown after the drag position is applied. The crew types row
			// appears only when the order state asks for it.
			showInContainer(R.id.main_view_container, addressView);

			if (orderState.shouldShowCrewTypes()) {
				showInContainer(R.id.crew_types_view_container, crewTypesView3);
			}

			transitionRunning = false;
			draggingByUser = false;
		}

		private AnimationCallbacks.Callback createPagerTransition(
				PanelDisplayType type,
				int position
		) {
			return () -> applyPagerTransition(position, type);
		}

		private void applyPagerTransition(int position, PanelDisplayType type) {
			showInContainer(R.id.main_view_container, mainPager);
			mainPager.setSelectedPage(position);

			// The crew types row collapses, and the tabs are refreshed so they match the page
			// being selected.
			AnimationUtils.collapse(crewTypesContainer);
			crewTypesView.refreshAll();

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);

			if (type == PanelDisplayType.SELECTING_REQUIREMENTS) {
				logRequirementsOrPreOrderOpen();
			} else if (type == PanelDisplayType.SELECTING_PAYMENT_OPTIONS) {
				logPaymentOptionsOpen();
			}
		}
	}

	// These callbacks swap address-related panels into the main container and pin the drag panel
	// to TOP.
	private class MainMenuTransitions {
		private AnimationCallbacks.Callback createMainMenuTransition() {
			return this::applyMainMenuTransition;
		}

		private void applyMainMenuTransition() {
			showInContainer(R.id.main_view_container, addressView2);

			setTransparentBackgroundColor();

			List<CrewType> crews = CrewTypeManager.getInstance().getCrewTypes(false);

			// The tabs show only with at least two crew types. For example, a null list, 0 or 1
			// type gives GONE, and 2 types gives VISIBLE.
			setPagerVisibility((crews == null || crews.size() <= 1) ? View.GONE : View.VISIBLE);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);

			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createCrewTypesTransition() {
			return this::applyCrewTypesTransition;
		}

		private void applyCrewTypesTransition() {
			showInContainer(R.id.main_view_container, addressSearchView);

			setWhiteBackground();

			setPagerVisibility(View.GONE);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createSelectionTransition() {
			return this::applySelectionTransition;
		}

		private void applySelectionTransition() {
			showInContainer(R.id.main_view_container, addressListView);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}

		private AnimationCallbacks.Callback createCrewDetailTransition() {
			return this::applyCrewDetailTransition;
		}

		private void applyCrewDetailTransition() {
			showInContainer(R.id.main_view_container, bottomPanel);

			dragAnimator.setPosition(BaseDragAnimator.Position.TOP_POSITION);
			dragAnimator.applyTo(mainContainer);
		}
	}

	private final DisposableBag disposables = new DisposableBag();

	private MainMenuView2 bottomView;

	private MenuDragAnimator dragAnimator;
	private AddressView addressView;
	private CrewTypeSelectorView crewTypesView3;

	private MainPagerView mainPager;

	private OrderStateView orderState;

	private AddressListView addressListView;

	private AddressSearchView addressSearchView;

	private BonusPanelView bonusPanel;

	private TabsMenuView crewTypesView;
	private ViewGroup crewTypesContainer;
	private ViewGroup bottomContainer;
	private ViewGroup addressButtonContainer;

	private TabLayout tabLayout;

	private CommentView commentView;

	private MenuPreScreenView preScreenView;

	private boolean needToMeasureView;
	private ViewGroup menuContainer;
	private ViewGroup extraContainer;
	private InterceptableFrameLayout mainContainer;
	private AddressView2 addressView2;
	private BottomPanelView bottomPanel;
	private TouchDetector.TouchDirection dragListener;
	private MenuCommentView commentView2;
	private boolean isTrackShown;
	private PhoneToDialView phoneToDialView;
	private MenuTrackListView trackListView;
	private CrewGroupsView crewGroupsView;
	private AddressSelectionView addressSelectionView;
	private CrewGroupDetailInfoPagerView crewGroupDetailPager;
	private MenuComboAddressesView comboAddressesView;
	private MenuBonusView bonusView2;
	private BonusView bonusView;
	private MainMenuListener listener;
	private PanelDisplayType displayingType;
	private float lastDragOffset;
	private PanelDisplayType previousDisplayingType2;
	private boolean draggingByUser = false;
	private boolean transitionRunning = false;

	private EntranceCommentView crewTypesView2;
	private CommentaryView commentaryView;

	private boolean expandedLayout;
	private float dragStartY;
	private boolean animating;
	private boolean isMainLocked;

	// Before the combo view exists, the height is ignored and not stored for later.
	public void setScreenHeight(int screenHeight) {
		if (comboAddressesView != null) {
			comboAddressesView.setScreenHeight(screenHeight);
		}
	}

	@Override
	public void onSuggestedDepartureClicked() {
		// The animation flag must be set before refreshDisplay, or the panel change is applied
		// without animation.
		setNeedToUseAnimation(true);

		setDisplayingType(PanelDisplayType.SELECTING_DEPARTURE_FROM_SUGGESTED);
		refreshDisplay();

		if (comboAddressesView != null) {
			comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
		}

		if (listener != null) {
			listener.onMenuDisplayed();
		}
	}

	@Override
	public void onAddressInputStarted() {
		// Nothing in this class resets this lock once address input has started.
		isMainLocked = true;

		setWhiteBackground();

		// The combo view is switched to departure only from the bottom, main or unset position. At
		// TOP it keeps its current display type.
		if (dragAnimator.getPosition() == BaseDragAnimator.Position.BOTTOM_POSITION
				|| dragAnimator.getPosition() == BaseDragAnimator.Position.MAIN_POSITION
				|| dragAnimator.getPosition() == BaseDragAnimator.Position.NONE) {
			comboAddressesView.setDisplayType(MenuComboAddressesView.DisplayType.DEPARTURE);
		}
	}

	@Override
	public void collapseMenu() {
		// showBottomPosition runs only after the collapse animation completes, not when it starts.
		dragAnimator.animateToState(BaseDragAnimator.State.COLLAPSE).thenRun(this::showBottomPosition);
	}

	@Override
	public void onCloseRequested() {
		onFinish();
	}

	@Override
	public void onEditAddressesClicked() {
		setDisplayingType(PanelDisplayType.EDITING_ALL_ADDRESS);
		refreshDisplay();
	}

	@Override
	public void onAddressSelected() {
		if (listener != null) {
			listener.onAddressSelected(bottomView);
		}
	}

	@Override
	public void onEditAllAddresses() {
		setDisplayingType(PanelDisplayType.EDITING_ALL_ADDRESS);
		setNeedToUseAnimation(true);

		setTabsAndButtonDisplayingType(PanelDisplayType.EDITING_ALL_ADDRESS);

		refreshDisplay();
	}

	@Override
	public void onSelectionClosed() {
		resetDisplayingType();

		// Animation is enabled before the refresh, so closing the selection animates back to the
		// reset type.
		setNeedToUseAnimation(true);
		refreshDisplay();

		// The order form may be absent. The selected option is cleared only when a form exists.
		if (OrderController.getInstance().getOrderForm() != null) {
			OrderController.getInstance().getOrderForm().setSelectedOption(null);
		}

		if (listener != null) {
			listener.onMenuOpened();
		}
	}

	public void markPendingCrewUpdate() {
		isTrackShown = true;
	}

	@Override
	public void onViewsRefreshRequested() {
		if (bottomView != null) {
			bottomView.refreshMenu();
		}

		if (crewTypesView != null) {
			crewTypesView.refreshAll();
		}

		if (listener != null) {
			listener.onBackRequested();
		}
	}

	@Override
	public void onSelectionDone() {
		resetDisplayingType();

		// While animating, the reset type is replaced by crew type selection. Otherwise the reset
		// type stays.
		if (animating) {
			setDisplayingType(PanelDisplayType.SELECTING_CREW_TYPE);
		}

		refreshDisplay();

		if (listener != null) {
			listener.onMenuOpened();
		}
	}

	public void refreshSavedAddresses() {
		addressSearchView.refresh();
	}

	public void resetCommentView() {
		commentView2.clearComment();
	}

	public void clearPanelSelection() {
		setPanelSelection(PanelSelectionType.NOTHING_SELECTED);
	}

	@Override
	public void animateSlide(View container, View currentView, View newView, View[] additionalViews, int direction, int displacement, AnimationCallbacks.Callback additionalCallback) {
		if (listener != null) {
			listener.animateSlide(container, currentView, newView,
					additionalViews, direction, displacement, additionalCallback);
		}
	}

	@Override
	public void onPaymentOptionsClicked() {
		setPanelSelection(PanelSelectionType.SELECTING_PAYMENT_OPTIONS);
	}

	@Override
	public void onPanelCollapsed() {
		if (listener != null) {
			listener.onCollapseFinished();
		}
	}

	@Override
	public void onCommentAdded() {
		if (listener != null) {
			listener.onCommentAdded();
		}
	}

	@Override
	public void onHideRequested() {
		if (addressView2 != null) {
			addressView2.onHideRequested();
		}
	}

	@Override
	public void onCrewTypesDismissed() {
		if (listener != null) {
			listener.onDismiss();
		}

		if (crewTypesView3 != null) {
			crewTypesView3.resetList();
		}
	}

	public void setNeedToMeasureView(boolean needMeasure) {
		needToMeasureView = needMeasure;
	}

	@Override
	public void setMainContainerDraggingState(boolean isDraggable) {
		// The draggable flag maps directly onto touch interception of the main container. False
		// stops it from taking drag gestures.
		mainContainer.setInterceptable(isDraggable);

	}

	@Override
	public void onEntranceDoneClicked() {
		if (crewTypesView2 != null) {
			// The entrance step can be left only when the entrance view allows it. Otherwise the
			// empty-entrance dialog is shown instead.
			if (crewTypesView2.canLeaveEntrance()) {
				crewTypesView2.onDonePressed();
			} else {
				crewTypesView2.showEmptyEntranceDialog();
			}
		}
	}

	@Override
	public void onRequirementsReset() {
		// Street and comment are cleared before the requirements panel reopens, so it starts
		// empty.
		OrderController.getInstance().setOrderStreet(null);
		OrderController.getInstance().setOrderComment(null);

		setPanelSelection(PanelSelectionType.SELECTING_REQUIREMENTS);
	}

	public void setSuggestedAddressClicked(boolean suggestedAddressClicked) {

	}

	public void resetCrewPager() {
		if (mainPager != null) {
			mainPager.resetPages();
		}
	}

	// Crew views are only toggled while no panel other than address selection is open
	public void updateCrewViewsEnabled(boolean enabled) {
		if (addressView != null) {
			// A null type counts as nothing selected. The type is checked now, but the enable call
			// is posted, so it runs later on the UI thread.
			if (displayingType == null
					|| displayingType == PanelDisplayType.NOTHING_SELECTED
					|| displayingType == PanelDisplayType.SELECTING_DEPARTURE_ADDRESS
					|| displayingType == PanelDisplayType.SELECTING_ARRIVAL_ADDRESS) {
				addressView.post(() -> setCrewViewsEnabled(enabled));
			}
		}
	}

	public void showSpecialTransportIfEnabled() {
		// The type check stops a second call from re-setting the same type and refreshing again.
		if (AppConfig.getInstance().isSpecialTransportEnabled() &&
				displayingType != PanelDisplayType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT) {
			setDisplayingType(PanelDisplayType.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
			refreshDisplay();
		}
	}

	@Override
	public void onResetRequested() {
		if (crewGroupDetailPager != null) {
			crewGroupDetailPager.resetPager();
		}

		if (addressView != null) {
			addressView.resetAddresses();
		}

		// The listener's onFinish runs before this view's own onFinish. The payment views and
		// bottom container are rebuilt only after both have run.
		if (listener != null) {
			listener.onFinish();
		}

		onFinish();

		if (AppConfig.getInstance().isSpecialTransportEnabled()) {
			addressListView.refreshSpecialTransport();
		}

		initPaymentViews();

		setNeedToUseAnimation(true);

		// This requires bottomContainer to have at least one child. INVISIBLE keeps the bottom
		// area's layout space in special-transport mode, so the menu height does not jump.
		bottomContainer.getChildAt(0).setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
		bottomContainer.setVisibility(isNotSpecialTransportState() ? View.VISIBLE : View.INVISIBLE);
	}

	public void setListener(MainMenuListener listener) {
		this.listener = listener;
	}

	public void setPagerVisibility(int visibility) {
		if (tabLayout != null) {
			tabLayout.setVisibility(visibility);
		}
	}

	@Override
	public void setPagerState(boolean isEnabled) {
		mainPager.setScrollable(isEnabled);
	}

	public void setDisplayingType(PanelDisplayType displayingType) {
		// The old type is saved before the field is overwritten, so previousDisplayingType2 always
		// holds the type in effect just before this call. Setting the same type twice makes the
		// previous and current values equal.
		previousDisplayingType2 = this.displayingType;
		this.displayingType = displayingType;

		// Only the two address-selection types change the saved-address provider. Every other type
		// leaves its active address type as it was.
		if (displayingType == PanelDisplayType.SELECTING_ARRIVAL_ADDRESS) {
			SavedAddressesProvider.getInstance().setActiveAddressType(OrderPanelCallback.ARRIVAL);
		} else if (displayingType == PanelDisplayType.SELECTING_DEPARTURE_ADDRESS) {
			SavedAddressesProvider.getInstance().setActiveAddressType(OrderPanelCallback.DEPARTURE);
		}

		setSelectedAddressType(displayingType);
		setTabsAndButtonDisplayingType(displayingType);

		if (addressButtonContainer != null) {
			// This reads the field, which already holds the new type, so the click handler always
			// matches the panel being shown.
			addressButtonContainer.setOnClickListener(getClickListenerForType(this.displayingType));
		}

		// The listener is told last, after the address type, tabs and click handler have all been
		// updated for the new type.
		if (listener != null) {
			listener.onDisplayingTypeSet(displayingType);
		}
	}
}

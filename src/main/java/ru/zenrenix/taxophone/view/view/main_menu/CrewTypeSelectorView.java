/*
 * Shows crew types as a horizontal list, stores the tapped type as the app-wide selection and
 * keeps the list scrolled to it. The list comes from getWorkingList and is reloaded on refresh
 * calls. While attached, it is also reloaded on preliminary order info updates, debounced by 1.5
 * s. A tap passes the selectable and partial-selectable gates, then setSelectedCrewType updates
 * CrewTypeManager, CrewRepository, Analytics, AppConfig and OrderManager before the list redraws
 * and scrolls. Each scroll registers a one-shot scroll listener whose idle event feeds
 * selectionSubject, which redraws the adapter 250 ms later.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import orders.OrderManager;

import lf.CrewRepository;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.adapters.CrewTypeAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import analytics.Analytics;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import errors.ErrorHandlers;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

/**
 * Экран выбора машин в виде горизонтального списка
 */
public class CrewTypeSelectorView extends BaseView implements CrewTypeAdapter.OnCrewTypeClickListener {

	/**
	 * Интерфейс обратного вызова, которые реализует потребитель,
	 * для уведомления его о событиях этого CrewTypeSelector
	 */
	public interface CrewTypeSelectorListener {

		/**
		 * Когда CrewTypeSelector был проинициализирован
		 */
		void onInitialized();

		/**
		 * Когда обновился выбранный CrewType
		 */
		void onSelectionUpdated();

		/**
		 * Когда CrewType был задвойничен
		 *
		 * @param crewType
		 * 		Выбранный crewType
		 */
		void onCrewTypeDoubleClick(CrewType crewType);

		/**
		 * Переключение выбора машин.
		 *
		 * @param isEnabled
		 * 		Флаг доступности
		 */
		void setSelectionEnabled(boolean isEnabled);
	}

	private CrewTypeAdapter adapter;
	private RecyclerView recyclerView;
	private CrewTypeSelectorListener listener;
	private final CompositeDisposable subscriptions = new CompositeDisposable();
	/**
	 * First non-zero measured height, recorded in onSizeChanged; zero means it has not been
	 * measured yet.
	 */
	private int viewOriginalHeight;

	/**
	 * Carries the target position of each finished scroll; subscribeSelection debounces it before
	 * redrawing the list.
	 */
	private final PublishSubject<Integer> selectionSubject = PublishSubject.create();
	private Vibrator vibrator;
	/**
	 * Gate for every tap; false by default, so taps are ignored until setSelectable(true) is
	 * called.
	 */
	private boolean selectable;
	/**
	 * When true, taps only select groups or plain types, and double taps are not forwarded to the
	 * listener.
	 */
	private boolean partialSelectable;
	/**
	 * True from the first non-idle scroll state until 250 ms after the list goes idle; while true,
	 * scrollToCrewType does not start a new smooth scroll.
	 */
	private boolean userScrolling;

	public CrewTypeSelectorView(Context context) {
		super(context);
		initView();
	}

	/**
	 * Builds a listener for one scroll towards position. It removes itself on the first idle
	 * state, so each scrollToCrewType call adds one listener that lives until the next idle.
	 */
	private RecyclerView.OnScrollListener createScrollListener(final int position) {
		return new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView view, int newState) {
				super.onScrollStateChanged(view, newState);

				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					recyclerView.removeOnScrollListener(this);
					selectionSubject.onNext(position);
					// userScrolling stays true for 250 ms after idle, so a scroll request arriving
					// in that window only registers a listener and does not move the list.
					new Handler().postDelayed(this::resetUserScrolling, 250);
				} else {
					// Dragging or settling marks the list as being scrolled.
					userScrolling = true;
				}
			}

			private void resetUserScrolling() {
				userScrolling = false;
			}
		};
	}

	/**
	 * Sets the root height to the larger of the available height and getViewOriginalHeight, so it
	 * never drops below the first measured or dimension-based height.
	 */
	public void updateLayoutHeight() {
		LinearLayout view = findViewById(R.id.root);
		ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
		layoutparams.height = Math.max(AnimationUtils.getAvailableHeight(this), getViewOriginalHeight());
		view.setLayoutParams(layoutparams);
		view.requestLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Subscriptions are made on attach and cleared on detach. clear keeps the
		// CompositeDisposable usable, so reattaching subscribes again.
		subscribeSelection();
		subscribeOrderInfo();
	}

	@Override
	protected void onDetachedFromWindow() {
		unsubscribe();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Set only while still zero, so later size changes, such as those from updateLayoutHeight,
		// do not replace the first measured height.
		if (viewOriginalHeight == 0) {
			viewOriginalHeight = getHeight();
		}
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_select_crew_type_view_new, this, true);

		recyclerView = findViewById(R.id.recycler);

		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

		setupRecycler();

		if (listener != null) {
			listener.onInitialized();
		}
	}

	private void setupRecycler() {
		adapter = new CrewTypeAdapter();

		CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		adapter.setListener(this);
	}

	public void unsubscribe() {
		subscriptions.clear();
	}

	private void subscribeOrderInfo() {
		// Bursts of preliminary info collapse: only the last item after 1500 ms of quiet triggers
		// a reload. It runs on the main thread because it touches the adapter.
		subscriptions.add(
				OrderManager.getInstance().getPreliminaryInfoObservable()
						.debounce(1500L, TimeUnit.MILLISECONDS)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(this::onOrderInfo, ErrorHandlers.getInstance()::handle)
		);
	}

	private void subscribeSelection() {
		// Idle positions are debounced by 250 ms, and only the last one redraws the adapter;
		// onSelectionChanged does not use the position value itself.
		subscriptions.add(
				selectionSubject
						.debounce(250, TimeUnit.MILLISECONDS)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnNext(this::onSelectionChanged)
						.subscribe()
		);
	}

	private void onOrderInfo(OrderPreliminaryInfo orderInfo) throws Exception {
		// A null info item is ignored; otherwise the list is rebuilt and scrolled to the current
		// selection.
		if (orderInfo == null) {
			return;
		}
		reloadCrewTypes();
	}

	private void onSelectionChanged(Integer integer) throws Exception {
		adapter.notifyDataSetChanged();
	}

	public void resetList() {
		adapter.clearSelection();
	}

	/**
	 * Runs from the 300 ms timer in setSelectedCrewType, which is only started after listener was
	 * checked non-null.
	 */
	private void enableSelection() throws Exception {
		listener.setSelectionEnabled(true);
	}

	public void sendDoubleClickEvent() {
		Analytics.getInstance().logEvent("on_crew_group_double_click", new Bundle());
	}

	private void scrollToCrewType(CrewType crewType) {
		List<CrewType> crewTypesList = getWorkingList();
		if (crewTypesList == null || crewTypesList.isEmpty()) {
			return;
		}
		// если тип не найден, позиция равна размеру списка
		int crewPosition = 0;
		// Linear search by group name, skipping null entries. For a list [A, B, C] and a type
		// whose group name equals B's, the position is 1.
		for (int size = crewTypesList.size(); crewPosition < size; crewPosition++) {
			CrewType ct = crewTypesList.get(crewPosition);
			if (ct != null) {
				if (ct.getGroupName().equals(crewType.getGroupName())) {
					break;
				}
			}
		}
		// The listener is added even when the smooth scroll is skipped, so the next idle state
		// still emits this position.
		recyclerView.addOnScrollListener(createScrollListener(crewPosition));
		if (!userScrolling) {
			recyclerView.smoothScrollToPosition(crewPosition);
		}
	}

	private void selectCurrentCrewType() {
		CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
		// In cash mode, a selected non-special super-group or group type is mapped to its parent,
		// so the scroll targets the parent entry shown in the list.
		if (OrderManager.getInstance().isCashEnabled()) {
			if (currentCrewType != null && !currentCrewType.isSpecial()) {
				if (currentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP || currentCrewType.isGroup()) {
					currentCrewType = CrewTypeManager.getInstance().getParentCrewType(currentCrewType);
				}
			}
		}
		if (currentCrewType != null) {
			scrollToCrewType(currentCrewType);
		}
	}

	/**
	 * Устанавливает выбранный тип бригады
	 *
	 * @param crewType
	 * 		Тип бригады
	 */
	private void setSelectedCrewType(CrewType crewType) {
		// The old selection is read before anything is stored, so the comparisons below are
		// between the old and the new type.
		CrewType previousCrew = CrewTypeManager.getInstance().getSelectedType();

		if (OrderManager.getInstance().isCashEnabled()) {
			// In cash mode the tapped entry goes through resolveCrewType, which may return a
			// grouped member instead of the tapped type.
			crewType = resolveCrewType(crewType);
		}

		// CrewRepository is reset only when the type differs by equals; tapping the same type
		// again leaves it untouched.
		if (previousCrew != null && crewType != null && !previousCrew.equals(crewType)) {
			CrewRepository.getInstance().clear();
			CrewRepository.getInstance().onCrewTypeChanged(previousCrew, crewType);
		}

		if (previousCrew != null && crewType != null) {
			if (crewType.isChild() && crewType.getParentGroupName() != null && !crewType.getParentGroupName().isEmpty() &&
					previousCrew.isChild() && previousCrew.getParentGroupName() != null && !previousCrew.getParentGroupName().isEmpty()) {
				if (!crewType.getParentGroupName().equals(previousCrew.getParentGroupName())) {
					// результат сравнения не используется
				}
			}

		}
		// The selection is stored whenever the new type is known, also with no previous selection.
		if (crewType != null) {
			CrewTypeManager.getInstance().setSelectedCrewType(crewType);
		}
		// Compares ids rather than using equals; false when either side is null.
		boolean isTypeChanged = (previousCrew != null && crewType != null && !previousCrew.getId().equals(crewType.getId()));

		Analytics.getInstance().setCrewTypeChanged(isTypeChanged);

		// The special flag follows the new type; a null type clears it.
		AppConfig.getInstance().setSpecialCrewTypeSelected(crewType != null && crewType.isSpecial());
		if (previousCrew != null && crewType != null) {
			// Switching between special and non-special marks the group change on OrderManager and
			// its order form, and stamps the change time.
			if (previousCrew.isSpecial() && !crewType.isSpecial() || !previousCrew.isSpecial() && crewType.isSpecial()) {
				OrderManager.getInstance().setCrewGroupChanged(true);
				OrderManager.getInstance().getOrderForm().setCrewTypeChanged(true);
				OrderManager.getInstance().getOrderForm().setCrewTypeChangeDate(new Date());
				// The switch flag is set only for special-to-alternative or alternative-to-special
				// moves.
				if (previousCrew.isSpecial() && crewType.isAlternative() || previousCrew.isAlternative() && crewType.isSpecial()) {
					OrderManager.getInstance().setGroupTypeSwitched(true);
				}
				// During an active order or dispatch, selection is disabled and re-enabled 300 ms
				// later on the main thread. The timer is held in subscriptions, which detach
				// clears.
				if (isOrderFlowActive()) {
					if (listener != null) {
						listener.setSelectionEnabled(false);
						subscriptions.add(
								Completable.timer(300, TimeUnit.MILLISECONDS)
										.subscribeOn(Schedulers.io())
										.observeOn(AndroidSchedulers.mainThread())
										.subscribe(() -> enableSelection(), ErrorHandlers.getInstance()::handle));
					}
				}
			} else if (previousCrew.isExclusive() && !crewType.isExclusive() || !previousCrew.isExclusive() && crewType.isExclusive()) {
				// For other changes, only an exclusive/non-exclusive switch marks the group
				// change; the order form is not touched.
				OrderManager.getInstance().setCrewGroupChanged(true);
			}
		}
		// Written on every call, so a null type or an unlocked type sets it to false.
		boolean isOptionsLocked = crewType != null && crewType.isOptionsLocked();
		OrderManager.getInstance().setOptionsLocked(isOptionsLocked);
		// Locked or restricted types reset the options and clear the order form.
		if (isOptionsLocked || (crewType != null && crewType.isRestricted())) {
			OrderManager.getInstance().resetOptions();
			OrderManager.getInstance().getOrderForm().clear();
		}

		if (listener != null) {
			listener.onSelectionUpdated();
		}
	}

	private boolean isOrderFlowActive() {
		boolean isOrderActive = OrderManager.getInstance().hasActiveOrder();
		boolean isDispatchEnabled = OrderManager.getInstance().isDispatchEnabled();
		return isOrderActive || isDispatchEnabled;
	}

	/**
	 * Applies only with route disabled and a non-special type, and needs a non-null crewType. A
	 * current child or group whose parent group name equals the tapped group is kept, so
	 * re-tapping a group keeps its chosen member. Otherwise the first grouped type is returned,
	 * falling back to the tapped type when that list is empty or its first entry is null.
	 */
	private CrewType resolveCrewType(CrewType crewType) {
		if (!OrderManager.getInstance().isRouteEnabled() && !crewType.isSpecial()) {
			CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
			if (currentCrewType != null) {
				if (currentCrewType.isChild() || currentCrewType.isGroup()) {
					if (currentCrewType.getParentGroupName() != null) {
						if (currentCrewType.getParentGroupName().equals(crewType.getGroupName())) {
							return currentCrewType;
						}
					}
				}
			}
			List<CrewType> groupedCrewTypes = CrewTypeManager.getInstance().getGroupedCrewTypes(crewType);
			if (!groupedCrewTypes.isEmpty()) {
				CrewType t = groupedCrewTypes.get(0);
				if (t != null) {
					return t;
				}
			}
		}
		return crewType;
	}

	private void trackCrewGroupClick(CrewType crewType) {
		Bundle bundle = new Bundle();
		// The group name is trimmed before it is logged.
		bundle.putString("crew_group", crewType.getGroupName().trim());
		Analytics.getInstance().logEvent("on_crew_group_click", bundle);
	}

	public void refreshCrewTypes() {
		reloadCrewTypes();
	}

	private void reloadCrewTypes() {
		// A null working list becomes an empty adapter list; the current selection is then
		// scrolled to.
		List<CrewType> crewTypesList = getWorkingList();
		if (crewTypesList != null) {
			adapter.setCrewTypes(crewTypesList);
		} else {
			adapter.setCrewTypes(new ArrayList<>());
		}
		selectCurrentCrewType();
	}

	public int getViewOriginalHeight() {
		int crewTypesContainerMaxHeight = (int) getContext()
				.getResources()
				.getDimension(R.dimen.crew_types_container_approximate_height);
		// Never less than the crew_types_container_approximate_height dimension, even before the
		// view is measured.
		return Math.max(viewOriginalHeight, crewTypesContainerMaxHeight);
	}

	public void setListener(CrewTypeSelectorListener listener) {
		this.listener = listener;
		if (listener != null) {
			listener.onInitialized();
		}
	}

	public List<CrewType> getWorkingList() {
		// Cash mode uses the full crew type list and route mode a filtered list. With neither,
		// null is returned, and reloadCrewTypes treats that as empty.
		if (OrderManager.getInstance().isCashEnabled()) {
			return CrewTypeManager.getInstance().getCrewTypes();
		} else if (OrderManager.getInstance().isRouteEnabled()) {
			return CrewTypeManager.getInstance().getFilteredCrewTypes(true, true);
		}
		return null;
	}

	@Override
	public void onCrewTypeSelected(CrewType crewType) {
		if (!selectable) return;
		if (crewType != null) {
			// With partialSelectable, only groups or types that are not special, restricted or
			// options-locked pass. Vibration runs only while attached.
			if (!partialSelectable || (crewType.isGroup() || !crewType.isSpecial() && !crewType.isRestricted() && !crewType.isOptionsLocked())){
				selectCrewType(crewType);
				if (isAttachedToWindow()) {
					vibrate();
				}
			}
		}
	}

	private void selectCrewType(CrewType crewType) {
		// The selection is stored first, so the adapter redraw and the scroll see the new type.
		setSelectedCrewType(crewType);
		adapter.notifyDataSetChanged();
		scrollToCrewType(crewType);
		trackCrewGroupClick(crewType);
	}

	private void vibrate() {
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.vibrate(75);
		}
	}

	@Override
	public void onCrewTypeDeselected(CrewType crewType) {
		if (!selectable) return;
		// The adapter's deselect callback is forwarded as a double click, but only when a listener
		// exists and partial selection is off.
		if (listener != null && !partialSelectable) {
			listener.onCrewTypeDoubleClick(crewType);
			sendDoubleClickEvent();
		}
	}

	@Override
	public void refresh() {
		reloadCrewTypes();
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setPartialSelectable(boolean partialSelectable) {
		// The adapter gets the same flag, so its own selection handling follows this view.
		adapter.setSelectable(partialSelectable);
		this.partialSelectable = partialSelectable;
	}
}

package orders;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import config.AppConfig;
import crewtypes.CrewTypeManager;
import model.City;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import session.SessionCache;
import settings.SettingsHolder;

/**
 * The user's orders: the live ones, the one that the main screen shows, and the draft's form
 * with its addresses.
 */
public class OrderManager {
    private final List<Object> m_orderNodes = new ArrayList<>();
    private Object m_currentOrder;
    private OrderForm m_orderForm = new OrderForm();
    private ActiveOrder m_draftOrder;
    private int m_paymentType;

    public static OrderManager getInstance() {
        return SessionCache.getInstance().get(OrderManager.class, OrderManager::new);
    }

    /**
     * How many live orders the user has.
     */
    public int getOrderNodeCount() {
        return m_orderNodes.size();
    }

    /**
     * True while the main screen shows the draft, no live order.
     */
    public boolean isOrderEditable() {
        return m_currentOrder == null;
    }

    public OrderForm getOrderForm() {
        return m_orderForm;
    }

    public void setOrderForm(OrderForm orderForm) {
        m_orderForm = orderForm;
    }

    /**
     * The live order whose addresses are being edited, if any.
     */
    public ActiveOrder getDraftOrder() {
        return m_draftOrder;
    }

    public void clearDraft() {
        m_draftOrder = null;
    }

    /**
     * The pickup of the draft.
     */
    public AddressInfo getPreviousOrderNode() {
        return m_orderForm.getDeparture();
    }

    /**
     * Makes the address the pickup and keeps it among the recent ones.
     */
    public void setCurrentAddress(AddressInfo address) {
        m_orderForm.setDeparture(address);
        if (address != null && !address.isEmpty()) {
            SavedAddressesProvider.getInstance().addRecent(address, true);
        }
    }

    public int getSelectedIndex() {
        return m_orderForm.getSelectedIndex();
    }

    public void setSelectedIndex(int index) {
        m_orderForm.setSelectedIndex(index);
    }

    public int getPaymentType() {
        return m_paymentType;
    }

    /**
     * The addresses that are set, in order.
     */
    public List<AddressInfo> filterVisibleNodes(List<AddressInfo> nodes) {
        List<AddressInfo> visible = new ArrayList<>();
        for (AddressInfo node : nodes) {
            if (node != null && !node.isEmpty()) {
                visible.add(node);
            }
        }
        return visible;
    }

    public boolean isOrderPickupSet() {
        return getPreviousOrderNode() != null && !getPreviousOrderNode().isEmpty();
    }

    public boolean isDestinationEmpty() {
        return m_orderForm.getArrival() == null || m_orderForm.getArrival().isEmpty();
    }

    /**
     * True once the pickup and the arrival are set: the order can be placed.
     */
    public boolean isOrderAvailable() {
        return isOrderPickupSet() && !isDestinationEmpty();
    }

    public boolean isHasRoute() {
        return isOrderAvailable();
    }

    /**
     * The destination fields show with the pickup while the draft is shown.
     */
    public boolean canShowMenu() {
        return isOrderEditable();
    }

    /**
     * True once the draft has a destination: the whole form shows, not the first address step.
     */
    public boolean hasFormFlag() {
        return !isDestinationEmpty();
    }

    /**
     * Stops can be added while no live order hides the draft.
     */
    public boolean isOrderHidden() {
        return isOrderEditable();
    }

    /**
     * In search mode the destination is searched like the pickup (the server's config says).
     */
    public boolean isSearchModeEnabled() {
        return AppConfig.getInstance().isSearchAvailable();
    }

    public boolean isOrderCrewPreset() {
        return m_draftOrder != null && m_draftOrder.getCrewTypeId() != null;
    }

    /**
     * The entrance of the pickup is asked once the pickup is set.
     */
    public boolean isOrderCreated() {
        return isOrderPickupSet();
    }

    /**
     * The apartment is asked when the tariff brings to the door.
     */
    public boolean isOrderActive() {
        CrewType type = CrewTypeManager.getInstance().getSelectedType();
        return isOrderPickupSet() && type != null && type.isApartment();
    }

    /**
     * The pickup of a live order can move until a driver has taken it.
     */
    public boolean isOrderNew() {
        return m_draftOrder == null || m_draftOrder.getState() == ActiveOrder.State.NEW;
    }

    /**
     * A live order on the main screen keeps the draft from being edited.
     */
    public boolean isOrderBlocked() {
        return m_currentOrder != null;
    }

    public boolean isEntranceEmpty() {
        return !isOrderPickupSet() || TextUtils.isEmpty(getPreviousOrderNode().getEntrance());
    }

    /**
     * The current city wants the pickup's entrance.
     */
    public boolean isEntranceRequired() {
        City city = SettingsHolder.getInstance().getCurrentCity();
        return city != null && city.isEntranceRequired();
    }

    public boolean isEntranceCommentRequired() {
        return AppConfig.getInstance().isEntranceCommentRequired();
    }
}

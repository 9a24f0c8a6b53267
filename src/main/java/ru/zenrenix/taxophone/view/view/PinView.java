package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import address.AddressInfo;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;

/**
 * The pin at the map's centre that names an address: raised while the map moves, lowered once the
 * address is found. In the order's update mode it names the address of the edited order at its
 * point (0 the pickup, 1 the destination, 2 a stop).
 */
public class PinView extends AppCompatImageView {

    /** What the pin names. */
    public enum DisplayType { DEFAULT, UPDATE_ORDER }

    private DisplayType m_displayType = DisplayType.DEFAULT;
    private int m_point;
    private boolean m_raised;
    private boolean m_geocodeInProgress;
    private ActiveOrder m_orderWorkCopy;
    private AddressInfo m_address;

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_pre_screen_position_pin_edit_default);
    }

    public void setDisplayType(DisplayType displayType) {
        m_displayType = displayType;
    }

    public boolean isAddressUpdateMode() {
        return m_displayType == DisplayType.UPDATE_ORDER;
    }

    public void setPoint(int point) {
        m_point = point;
    }

    public int getPoint() {
        return m_point;
    }

    public void setUpdatedOrderWorkCopy(ActiveOrder orderWorkCopy) {
        m_orderWorkCopy = orderWorkCopy;
    }

    public void setGeocodeInProgress(boolean inProgress) {
        m_geocodeInProgress = inProgress;
        refresh();
    }

    public void setRaised(boolean raised) {
        m_raised = raised;
        refresh();
    }

    public boolean isRaised() {
        return m_raised;
    }

    /** Lowers the pin, then runs the action. */
    public void lower(Runnable onLowered) {
        setRaised(false);
        onLowered.run();
    }

    /** The address found for the edited order's point, null for none. */
    public AddressInfo getAddressForUpdatingOrder() {
        return m_orderWorkCopy != null ? m_address : null;
    }

    public void applyAddress(AddressInfo address) {
        m_address = address;
    }

    public void refresh() {
        setTranslationY(m_raised ? -getHeight() / 4f : 0f);
        setAlpha(m_geocodeInProgress ? 0.5f : 1f);
    }
}

/*
 * Shows an address as a title, subtitle and type icon, either in the address panel or as a
 * track-list row with a drag handle. refresh resolves the text from the picked address, then the
 * field's address, then the initial address, and falls back to a greyed hint for the address type.
 * The display mode decides whether the drag handle shows and whether a non-interactable row fades.
 * The work mode decides whether the row can be tapped.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import address.AddressInfo;
import ru.zenrenix.taxophone.R;

/**
 * An address shown as text: the other field of the address panel, or a row of the track list
 * with its drag handle.
 */
public class CompoundSimpleTextView extends AddressPresentationView {
    /**
     * COMBO_ADDR is the default and never fades; TRACK_LIST shows the drag handle and fades when
     * the row is not interactable.
     */
    public enum DisplayMode {
        COMBO_ADDR,
        TRACK_LIST
    }

    public enum WorkMode {
        CREATED_ORDER,
        UNCREATED_ORDER
    }

    private DisplayMode m_displayMode = DisplayMode.COMBO_ADDR;
    private View m_dragHandle;

    public CompoundSimpleTextView(Context context) {
        super(context);
        init();
    }

    public CompoundSimpleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_compound_simple_text_view, this, true);
        container = findViewById(R.id.simple_address_container);
        titleView = findViewById(R.id.simple_address_title);
        subtitleView = findViewById(R.id.simple_address_subtitle);
        icon = findViewById(R.id.simple_address_icon);
        m_dragHandle = findViewById(R.id.simple_address_drag);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        m_displayMode = displayMode;
        // setDisplayMode doesn't recompute the alpha, so set it before the interactable state for
        // the fade to take effect.
        m_dragHandle.setVisibility(displayMode == DisplayMode.TRACK_LIST ? VISIBLE : GONE);
    }

    /**
     * A row of a live order's track can't be tapped to edit in place.
     */
    public void setWorkMode(WorkMode workMode) {
        setClickable(workMode == WorkMode.UNCREATED_ORDER);
    }

    public void disableInteraction() {
        setInteractable(false);
        m_dragHandle.setEnabled(false);
    }

    public View getDraggableView() {
        return m_dragHandle;
    }

    @Override
    protected void updateInteractable() {
        // Fades to 0.6 only for a non-interactable TRACK_LIST row; a panel field stays fully
        // opaque either way.
        container.setAlpha(interactable || m_displayMode == DisplayMode.COMBO_ADDR ? 1f : 0.6f);
    }

    @Override
    public void refresh() {
        String title = getAddressTitle();
        titleView.setText(TextUtils.isEmpty(title) ? getHint() : title);
        // With no title the hint is shown disabled, which marks it as a placeholder.
        titleView.setEnabled(!TextUtils.isEmpty(title));
        // Same priority as getAddressTitle: picked, then current, then initial address.
        String subtitle = selectedAddress != null ? selectedAddress.getSubtitle()
                : address != null ? address.getSubtitle() : initialAddress != null ? initialAddress.getSubtitle() : null;
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        icon.setImageResource(addressType == AddressType.DEPARTURE ? R.drawable.ic_departure
                : addressType == AddressType.STOP ? R.drawable.ic_stop : R.drawable.ic_arrival);
    }

    private String getHint() {
        // Any type other than DEPARTURE and STOP gets the arrival hint.
        switch (addressType) {
            case DEPARTURE:
                return getResources().getString(R.string.departure_address);
            case STOP:
                return getStopTypeString();
            default:
                return getResources().getString(R.string.arrival_address);
        }
    }

    @Override
    public void refreshAddress() {
        refresh();
    }

    @Override
    public String getAddressTitle() {
        AddressInfo info = initialAddress;
        // An initial address with a null title yields "", which makes refresh show the hint.
        return selectedAddress != null ? selectedAddress.getTitle() : address != null ? address.getTitle()
                : info != null && info.getTitle() != null ? info.getTitle() : "";
    }
}

/*
 * Renders a single address row for the order screen: a departure point, an intermediate stop, the
 * arrival point or a suggested address. The caller first stores state through the setters:
 * displaying type, arrival index, suggested address, display type and click listeners. None of
 * these setters redraws anything; the visible state is rebuilt only by refresh, which reads the
 * live order from the OrderManager singleton and the selected crew type from CrewTypeManager. A
 * title is shown in one of two ways: alone in a one-line holder view, or as a title and subtitle
 * pair. Display type is applied only in onAttachedToWindow, where it sets the icon margin and the
 * end constraints of the title and subtitle.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import orders.OrderManager;

import address.AddressInfo;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import address.Address;
import addresses.AddressDisplayType;

public class AddressView extends BaseView {

    /**
     * Chooses the icon dimension in setImageSize. Only SMALL also adds padding around the
     * drawable.
     */
    @Keep
    private enum ImageSize {
        SMALL,
        NORMAL,
        LARGE
    }

    /**
     * LIST stretches the title and subtitle to the parent's end, while USUAL stops them at the
     * icons barrier. The value also picks the icon's start margin.
     */
    @Keep
    public enum DisplayType {
        LIST,
        USUAL
    }

    /**
     * Inflated ConstraintLayout with id address_view_group. All ConstraintSet edits and background
     * changes are made on this layout.
     */
    private ConstraintLayout rootLayout;

    private View departureTitleDivider;
    private View entranceVerticalSeparator;
    private View addressClickableArea;
    private View entranceClickableArea;

    private TextView titleView;
    /**
     * One-line slot used for placeholders and for titles that have no subtitle. In most branches
     * it is shown in place of the title and subtitle pair.
     */
    private TextView titleHolderView;
    private TextView subtitleView;
    private TextView entranceNumberView;
    private TextView entranceLabelView;
    private TextView addAddressView;
    private TextView stopsLabelView;

    private ImageView iconView;
    private ImageView deleteAddressIcon;

    private ProgressBar progressBar;

    /**
     * Read only for SUGGESTED rows. When it is null, the SUGGESTED branches leave the title,
     * subtitle and icon untouched.
     */
    private Address suggestedAddress;

    /**
     * While this is null, the update methods that switch on it do nothing.
     */
    private AddressDisplayType displayingType;

    /**
     * Index into the order form's stops, used by STOP and ARRIVAL rows. Index 0 also hides the
     * delete icon and clears the form's selection.
     */
    private int arrivalIndex = 0;

    private DisplayType displayType = DisplayType.USUAL;

    /**
     * Both constructors inflate the layout straight away, so every view field is set before any
     * setter or listener method can run.
     */
    public AddressView(Context context) {
        super(context);
        initViews();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Picks octa_2_margin for USUAL and small_margin for LIST. If the icon has no layout params
     * yet, the method changes nothing.
     */
    private void updateIconMarginStart() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        if (params != null) {
            int marginStartDimenId = (displayType == DisplayType.USUAL) ?
                    R.dimen.octa_2_margin :
                    R.dimen.small_margin;
            params.setMarginStart((int) getResources().getDimension(marginStartDimenId));
            iconView.setLayoutParams(params);
            iconView.requestLayout();
        }
    }

    /**
     * STOP and ARRIVAL rows show the counter and delete controls only while the order is hidden;
     * otherwise the add button is cleared and removed. DEPARTURE and SUGGESTED rows always remove
     * it.
     */
    private void updateAddAddressButton() {
        if (displayingType != null) {
            switch (displayingType) {
                case STOP:
                case ARRIVAL:
                    if (OrderManager.getInstance().isOrderHidden()) {
                        updateStopCounter();
                        updateDeleteButtonState();
                        updateDeleteButtonMargin();
                    } else {
                        addAddressView.setText(null);
                        addAddressView.setVisibility(View.GONE);
                    }
                    break;
                case DEPARTURE:
                case SUGGESTED:
                    addAddressView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Fills either the holder alone or the title and subtitle pair. For example, a non-POI
     * departure whose subtitle is empty puts its title in the holder in primary color and hides
     * the pair.
     */
    private void updateTitleAndSubtitle() {
        if (displayingType != null) {
            OrderForm order;
            AddressInfo addressInfo;
            switch (displayingType) {
                case DEPARTURE: {
                    // A departure row takes its address from the previous order node, not from the
                    // order form's stops.
                    addressInfo = OrderManager.getInstance().getPreviousOrderNode();
                    // With no node or an empty title, the holder shows the departure or delivery
                    // placeholder in secondary color.
                    if (addressInfo == null || TextUtils.isEmpty(addressInfo.getTitle())) {
                        titleHolderView.setText(getDepartureString());
                        titleHolderView.setVisibility(View.VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        // post queues the holder's requestLayout on the UI thread, so it runs
                        // after the text and visibility changes in this branch.
                        titleHolderView.post(this::requestTitleLayoutDepartureFallback);
                        titleView.setText(null);
                        subtitleView.setText(null);
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        String title;
                        String subtitle;
                        // For a POI, the POI name is preferred and the plain title is the
                        // fallback. The POI description decides whether the pair or the holder is
                        // used.
                        if (addressInfo.isPoi()) {
                            if (!TextUtils.isEmpty(addressInfo.getPoiName())) {
                                title = addressInfo.getPoiName();
                            } else {
                                title = addressInfo.getTitle();
                            }
                            subtitle = addressInfo.getPoiDescription();
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(title);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Non-POI data is wrapped in Address. A coordinates-only address gets
                            // a fixed string resource as its title.
                            Address address = new Address(addressInfo);
                            if (address.isOnlyCoordinates()) {
                                address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }
                            if (!TextUtils.isEmpty(address.getSubtitle())) {
                                titleHolderView.setVisibility(View.GONE);
                                titleHolderView.setText(null);
                                titleView.setText(address.getTitle());
                                subtitleView.setText(address.getSubtitle());
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setVisibility(View.VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setText(address.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.post(this::requestTitleLayoutDepartureAddress);
                            }
                        }
                    }
                    break;
                }
                case STOP:
                case ARRIVAL: {
                    // The order form is dereferenced directly, and the stop is looked up at
                    // arrivalIndex.
                    order = OrderManager.getInstance().getOrderForm();
                    addressInfo = order.getStopAt(arrivalIndex);
                    if (addressInfo == null || TextUtils.isEmpty(addressInfo.getTitle())) {
                        titleHolderView.setText(getContext().getString(R.string.arrival_address_lable));
                        titleHolderView.setVisibility(View.VISIBLE);
                        titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_text_color));
                        titleHolderView.post(this::requestTitleLayoutArrivalFallback);
                        titleView.setVisibility(View.INVISIBLE);
                        subtitleView.setVisibility(View.INVISIBLE);
                    } else {
                        String title;
                        String subtitle;
                        if (addressInfo.isPoi()) {
                            if (!TextUtils.isEmpty(addressInfo.getPoiName())) {
                                title = addressInfo.getPoiName();
                            } else {
                                title = addressInfo.getTitle();
                            }
                            subtitle = addressInfo.getPoiDescription();
                            if (TextUtils.isEmpty(subtitle)) {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(title);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            Address address = new Address(addressInfo);
                            if (address.isOnlyCoordinates()) {
                                address.setTitle(getResources().getString(R.string.address_view_only_coordinates));
                            }
                            // Whichever branch runs, the subtitle is filled and made VISIBLE
                            // below. So with an empty subtitle, the subtitle view is shown empty
                            // under the holder.
                            if (!TextUtils.isEmpty(address.getSubtitle())) {
                                titleHolderView.setVisibility(View.GONE);
                                titleHolderView.setText(null);
                                titleView.setText(address.getTitle());
                                titleView.setVisibility(View.VISIBLE);
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            } else {
                                titleView.setVisibility(View.INVISIBLE);

                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setText(address.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.post(this::requestTitleLayoutArrivalAddress);
                            }
                            subtitleView.setText(address.getSubtitle());
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                // A favorite uses its favorite title, falling back to the plain title, together
                // with its favorite subtitle. Non-favorites use the plain title and subtitle.
                case SUGGESTED: {
                    if (suggestedAddress != null) {
                        if (suggestedAddress.isFavorite()) {
                            String title;
                            String subtitle;
                            if (!TextUtils.isEmpty(suggestedAddress.getFavoriteTitle())) {
                                title = suggestedAddress.getFavoriteTitle();
                            } else {
                                title = suggestedAddress.getTitle();
                            }
                            subtitle = suggestedAddress.getFavoriteSubtitle();
                            if (!TextUtils.isEmpty(subtitle)) {
                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                                titleView.setText(title);
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setText(subtitle);
                                subtitleView.setVisibility(View.VISIBLE);
                            } else {
                                titleView.setText(null);
                                subtitleView.setText(null);
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);
                                titleHolderView.setText(title);
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                            }
                        } else {
                            if (!TextUtils.isEmpty(suggestedAddress.getSubtitle())) {
                                titleView.setVisibility(View.VISIBLE);
                                subtitleView.setVisibility(View.VISIBLE);
                                titleView.setText(suggestedAddress.getTitle());
                                subtitleView.setText(suggestedAddress.getSubtitle());
                                // In this branch both lines are set to primary color, whereas the
                                // other branches recolor only the view that carries the title.
                                titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                subtitleView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));

                                titleHolderView.setText(null);
                                titleHolderView.setVisibility(View.INVISIBLE);
                            } else {
                                titleView.setVisibility(View.INVISIBLE);
                                subtitleView.setVisibility(View.INVISIBLE);

                                titleHolderView.setText(suggestedAddress.getTitle());
                                titleHolderView.setTextColor(ContextCompat.getColor(getContext(), R.color.primary_text_color));
                                titleHolderView.setVisibility(View.VISIBLE);
                                titleHolderView.post(this::requestTitleLayoutSuggestedAddress);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the entrance only for a DEPARTURE row whose previous node has a non-empty entrance.
     * Every other case clears the text.
     */
    private void updateEntranceNumber() {
        AddressInfo addressInfo = OrderManager.getInstance().getPreviousOrderNode();
        if (addressInfo != null && (displayingType == AddressDisplayType.DEPARTURE)) {
            String entrance = addressInfo.getEntrance();
            if (!TextUtils.isEmpty(entrance)) {
                entranceNumberView.setText(entrance);
                return;
            }
        }
        entranceNumberView.setText(null);
    }

    /**
     * Uses a normal_margin top margin when the previous node has a non-empty entrance and 0
     * otherwise. The displaying type is not checked.
     */
    private void updateEntranceLabelMargin() {
        AddressInfo addressInfo = OrderManager.getInstance().getPreviousOrderNode();
        if (addressInfo != null && addressInfo.getEntrance() != null && !addressInfo.getEntrance().isEmpty()) {
            if (addressInfo.getEntrance() != null && !addressInfo.getEntrance().isEmpty()) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
                params.topMargin = (int) getResources().getDimension(R.dimen.normal_margin);
                entranceLabelView.setLayoutParams(params);
                entranceLabelView.requestLayout();
            }
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) entranceLabelView.getLayoutParams();
            params.topMargin = 0;
            entranceLabelView.setLayoutParams(params);
            entranceLabelView.requestLayout();
        }
    }

    /**
     * The icon is forced to SMALL before the switch. The SUGGESTED branch can enlarge it
     * afterwards through updateSuggestedIcon.
     */
    private void updateIconAndDividers() {
        if (displayingType != null) {
            setImageSize(ImageSize.SMALL);
            switch (displayingType) {
                case DEPARTURE:
                    // The hint appears only when no entrance is entered and the order is active or
                    // created.
                    if (isEntranceEmpty() && isOrderInProgress()) {
                        String entranceHint = getEntranceHint();
                        entranceLabelView.setText(entranceHint);
                    } else {
                        entranceLabelView.setText(null);
                    }
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_departure));

                    CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
                    boolean isDelivery = currentCrewType != null && currentCrewType.isDelivery();
                    boolean isCargo = currentCrewType != null && currentCrewType.isCargo();

                    // Dividers are shown only when the order is editable, the timer is off, and
                    // the crew type is neither delivery nor cargo. If the order is not in
                    // progress, that branch tightens the title and subtitle margins instead.
                    if (OrderManager.getInstance().isOrderEditable() && !AppConfig.getInstance().isTimerEnabled()
                            && (!isDelivery) && (!isCargo)) {
                        if (isOrderInProgress()) {
                            departureTitleDivider.setVisibility(View.VISIBLE);
                            entranceVerticalSeparator.setVisibility(View.VISIBLE);
                        } else {
                            entranceVerticalSeparator.setVisibility(View.GONE);
                            ViewGroup.MarginLayoutParams subtitleParams = (ViewGroup.MarginLayoutParams) subtitleView.getLayoutParams();
                            subtitleParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            subtitleView.setLayoutParams(subtitleParams);
                            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
                            titleParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
                            titleView.setLayoutParams(titleParams);
                        }
                    } else {
                        departureTitleDivider.setVisibility(View.INVISIBLE);
                        entranceVerticalSeparator.setVisibility(View.INVISIBLE);
                    }
                    break;
                // A STOP row hides the entrance separator but leaves the title divider as it was.
                case STOP:
                    entranceLabelView.setText(null);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_stop));
                    entranceVerticalSeparator.setVisibility(View.GONE);
                    break;
                case ARRIVAL:
                    entranceLabelView.setText(null);
                    stopsLabelView.setText(R.string.address_editable_stops);
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrival));
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceVerticalSeparator.setVisibility(View.GONE);
                    break;
                case SUGGESTED:
                    entranceLabelView.setText(null);
                    updateSuggestedIcon();
                    departureTitleDivider.setVisibility(View.GONE);
                    entranceVerticalSeparator.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * DEPARTURE shows both entrance views, then removes them if the order is neither active nor
     * created. SUGGESTED can only remove them and never makes them visible.
     */
    private void updateEntranceVisibility() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    entranceNumberView.setVisibility(View.VISIBLE);
                    entranceLabelView.setVisibility(View.VISIBLE);

                    if (!isOrderInProgress()) {
                        entranceNumberView.setVisibility(View.GONE);
                        entranceLabelView.setVisibility(View.GONE);
                    }
                    break;
                case STOP:
                case ARRIVAL:
                    entranceNumberView.setVisibility(View.INVISIBLE);
                    entranceLabelView.setVisibility(View.INVISIBLE);
                    break;
                case SUGGESTED:
                    if (!isOrderInProgress()) {
                        entranceNumberView.setVisibility(View.GONE);
                        entranceLabelView.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * The stops label is shown only when the order is editable and has at least two stops. For
     * example, a form with one stop keeps the label GONE.
     */
    private void updateStopsLabelVisibility() {
        boolean orderEditable = OrderManager.getInstance().isOrderEditable();
        if (!orderEditable) {
            stopsLabelView.setVisibility(View.GONE);
            return;
        }
        int addressesInOrder = OrderManager.getInstance().getOrderForm().getStopCount();
        stopsLabelView.setVisibility(addressesInOrder >= 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * A delivery crew type gets the delivery label; any other type, or no selection, gets the
     * departure label.
     */
    private String getDepartureString() {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
        boolean isDelivery = currentCrewType != null && currentCrewType.isDelivery();
        return isDelivery ? getContext().getString(R.string.delivery_addr_label) : getContext().getString(R.string.departure_address_lable);
    }

    /**
     * The first matching check wins. Non-delivery orders check entrance required, then blocked,
     * then active, then created; delivery orders check created and active together, then created
     * alone. The last non-delivery branch also sets the entrance tap area to GONE as a side
     * effect.
     */
    private String getEntranceHint() {
        String entranceApt = getContext().getString(R.string.address_editable_entrance);
        String entranceRequired = getContext().getString(R.string.address_editable_entrance_required);
        String apartment = getContext().getString(R.string.apartment_label);
        String entranceApartment = getContext().getString(R.string.address_editable_entrance_comment);

        OrderManager manager = OrderManager.getInstance();
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();

        boolean isDelivery = currentCrewType != null && currentCrewType.isDelivery();

        if (!isDelivery) {
            if (manager.isEntranceRequired()) {
                return entranceRequired;
            } else if (manager.isOrderBlocked()) {
                return entranceApt;
            } else if (manager.isOrderActive()) {
                return apartment;
            } else if (manager.isOrderCreated() || manager.isOrderActive()) {
                return entranceApartment;
            } else {
                entranceClickableArea.setVisibility(View.GONE);
                return "";
            }
        } else {
            if ((manager.isOrderCreated()) && (manager.isOrderActive())) {
                // The entrance label goes on the first line and the apartment label on the second.
                return String.format("%1$s\n%2$s", entranceApt, apartment);
            } else if (manager.isOrderCreated()) {
                return entranceApt;
            } else if (manager.isOrderCreated() || manager.isOrderActive()) {
                return entranceApartment;
            } else {
                return "";
            }
        }
    }

    /**
     * An order counts as in progress when it is either active or created.
     */
    private boolean isOrderInProgress() {
        return OrderManager.getInstance().isOrderActive() || OrderManager.getInstance().isOrderCreated();
    }

    /**
     * Any row that is not DEPARTURE, or any departure with no previous node, counts as having an
     * empty entrance.
     */
    private boolean isEntranceEmpty() {
        AddressInfo addressInfo = OrderManager.getInstance().getPreviousOrderNode();

        if (addressInfo != null && (displayingType == AddressDisplayType.DEPARTURE)) {
            return TextUtils.isEmpty(addressInfo.getEntrance());
        }
        return true;
    }

    /**
     * The cloned set keeps every current constraint and rewires only the END side of the title and
     * subtitle. LIST anchors them to the parent's end with small_margin; USUAL anchors them to the
     * icons barrier's start with no margin.
     */
    private void applyDisplayTypeConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        int marginEndDp = (int) getResources().getDimension(R.dimen.small_margin);

        if (displayType == DisplayType.LIST) {
            constraintSet.connect(
                    R.id.address_title,
                    ConstraintSet.END,
                    R.id.address_view_group,
                    ConstraintSet.END,
                    marginEndDp
            );
            constraintSet.connect(
                    R.id.address_subtitle,
                    ConstraintSet.END,
                    R.id.address_view_group,
                    ConstraintSet.END,
                    marginEndDp
            );
            constraintSet.applyTo(rootLayout);
        } else if (displayType == DisplayType.USUAL) {
            constraintSet.connect(
                    R.id.address_title,
                    ConstraintSet.END,
                    R.id.icons_barrier,
                    ConstraintSet.START,
                    0
            );
            constraintSet.connect(
                    R.id.address_subtitle,
                    ConstraintSet.END,
                    R.id.icons_barrier,
                    ConstraintSet.START,
                    0
            );
            constraintSet.applyTo(rootLayout);
        }
        requestLayout();
    }

    /**
     * Every branch uses the LARGE size. A favorite gets the favorites icon in accent color, a
     * known kind gets the house, street or point icon, and a null kind gets the history icon. Any
     * other kind keeps the drawable already set.
     */
    private void updateSuggestedIcon() {
        if (suggestedAddress != null) {
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (suggestedAddress.isFavorite()) {
                setImageSize(ImageSize.LARGE);
                iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.accent));
            } else {
                if (suggestedAddress.getKind() != null) {
                    setImageSize(ImageSize.LARGE);
                    if (suggestedAddress.getKind().equals(Address.Kind.HOUSE)) {
                        iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_house, R.color.auth_view_toolbar_action_color));
                    } else if (suggestedAddress.getKind().equals(Address.Kind.STREET)) {
                        iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_street, R.color.auth_view_toolbar_action_color));
                    } else if (suggestedAddress.getKind().equals(Address.Kind.POINT)) {
                        iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_point, R.color.auth_view_toolbar_action_color));
                    }
                } else {
                    setImageSize(ImageSize.LARGE);
                    iconView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_history, R.color.auth_view_toolbar_action_color));
                }
            }
        }
    }

    /**
     * STOP rows keep whatever width they already have. For ARRIVAL, only the last stop is resized
     * while the order is hidden; when the order is not hidden, any arrival row is set to half
     * width and its constraints are reset.
     */
    private void setEntranceWidth() {
        if (displayingType != null) {
            switch (displayingType) {
                case DEPARTURE:
                    if (isOrderInProgress()) {
                        setEntranceNumberFixedWidth();
                    } else {
                        setEntranceNumberHalfWidth();
                    }
                    break;
                case SUGGESTED:
                    setEntranceNumberHalfWidth();
                    break;
                case ARRIVAL: {
                    if (OrderManager.getInstance().isOrderHidden()) {
                        OrderForm order = OrderManager.getInstance().getOrderForm();
                        // The check passes only for the last stop; for example, with 3 stops only
                        // arrivalIndex 2 matches. That stop gets the fixed width if it exists, and
                        // half width plus reset constraints if it does not.
                        if (arrivalIndex == order.getStopCount() - 1) {
                            if (order.getStopAt(arrivalIndex) != null) {
                                setEntranceNumberFixedWidth();
                            } else {
                                setEntranceNumberHalfWidth();
                                resetConstraints();
                            }
                        }
                    } else {
                        setEntranceNumberHalfWidth();
                        resetConstraints();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets the width and height to the same pixel size, taken from a dimension resource. SMALL
     * also pads all four sides by really_smallest_margin; NORMAL and LARGE clear the padding.
     */
    private void setImageSize(ImageSize size) {
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        if (params != null) {
            int sizePx;
            switch (size) {
                case SMALL:
                    sizePx = (int) getResources().getDimension(R.dimen.address_view_small_icon_size);
                    int paddingPx = (int) getResources().getDimension(R.dimen.really_smallest_margin);
                    iconView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
                    break;
                case LARGE:
                    sizePx = (int) getResources().getDimension(R.dimen.address_view_large_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
                    break;
                case NORMAL:
                default:
                    sizePx = (int) getResources().getDimension(R.dimen.address_view_icon_size);
                    iconView.setPadding(0, 0, 0, 0);
            }
            params.height = sizePx;
            params.width = sizePx;
            iconView.setLayoutParams(params);
            iconView.requestLayout();
        }
    }

    /**
     * Anchors the ends of the clickable area, title, holder and subtitle to the parent's end. For
     * the title and subtitle, this replaces the USUAL link to the icons barrier set by
     * applyDisplayTypeConstraints.
     */
    private void resetConstraints() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.connect(R.id.address_clickable_area, ConstraintSet.END,
                R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_title, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.title_holder, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.connect(R.id.address_subtitle, ConstraintSet.END, R.id.address_view_group, ConstraintSet.END);
        constraintSet.applyTo(rootLayout);
        requestLayout();
    }

    /**
     * The layout is inflated into this view with attachToRoot set, so findViewById resolves its
     * children. The add button gets an accent-tinted background, with 0.75f passed to the helper.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_address_view, this, true);
        rootLayout = findViewById(R.id.address_view_group);
        addressClickableArea = findViewById(R.id.address_clickable_area);
        entranceClickableArea = findViewById(R.id.entrance_clickable_area);

        titleView = findViewById(R.id.address_title);
        titleHolderView = findViewById(R.id.title_holder);
        subtitleView = findViewById(R.id.address_subtitle);
        entranceNumberView = findViewById(R.id.entrance_number);

        iconView = findViewById(R.id.address_icon);

        departureTitleDivider = findViewById(R.id.departure_address_title_divider);
        entranceVerticalSeparator = findViewById(R.id.entrance_vertical_separator);
        entranceLabelView = findViewById(R.id.entrance_label);
        stopsLabelView = findViewById(R.id.stops_label);

        deleteAddressIcon = findViewById(R.id.icon_delete_address);
        progressBar = findViewById(R.id.progress_icon);

        addAddressView = findViewById(R.id.add_address);
        addAddressView.setBackground(BitmapUtils.createTintedBackground(R.color.accent, 0.75f));
    }

    public View[] getDividers() {
        // The second slot stays null unless the order is in progress
        View[] dividers = new View[2];
        dividers[0] = departureTitleDivider;
        if (isOrderInProgress()) {
            dividers[1] = entranceVerticalSeparator;
        }
        return dividers;
    }

    /**
     * Display type takes effect only here, so calling setDisplayType after attachment does not
     * change the layout until the view is attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateIconMarginStart();
        applyDisplayTypeConstraints();
    }

    /**
     * The order of these steps matters. updateIconAndDividers first forces the icon to SMALL, and
     * only then can the SUGGESTED branch enlarge it. updateAddAddressButton runs the stop counter
     * before the delete-button margin, because that margin depends on whether the add button ended
     * up GONE. Nothing is drawn until isViewReady() allows it.
     */
    @Override
    protected void refresh() {
        if (isViewReady()) {
            updateTitleAndSubtitle();
            updateIconAndDividers();
            updateEntranceVisibility();
            updateEntranceNumber();
            updateEntranceLabelMargin();
            updateStopsLabelVisibility();
            updateAddAddressButton();
            setEntranceWidth();
            if (displayingType == AddressDisplayType.SUGGESTED) {
                setSelectableBackground();
            } else {
                setWhiteBackground();
            }
        }
    }

    /**
     * Resolves the theme's selectableItemBackground to a resource id and uses it as the root
     * background, giving the row the theme's press feedback.
     */
    public void setSelectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rootLayout.setBackgroundResource(outValue.resourceId);
    }

    public void setWhiteBackground() {
        rootLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Only stores the index. A refresh is needed before the STOP or ARRIVAL content changes.
     */
    public void setArrivalIndex(int index) {
        this.arrivalIndex = index;
    }

    public void setDeleteAddressClickListener(OnClickListener onClickListener) {
        deleteAddressIcon.setOnClickListener(onClickListener);
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setDisplayingType(AddressDisplayType type) {
        this.displayingType = type;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden view keeps its space and swapping the
     * progress bar and icon does not shift the row.
     */
    public void setLoadingIndicator(boolean isLoading) {
        if (isLoading) {
            progressBar.setVisibility(VISIBLE);
            iconView.setVisibility(INVISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            iconView.setVisibility(VISIBLE);
        }
    }

    public void setOnAddAddressClickListener(OnClickListener listener) {
        addAddressView.setOnClickListener(listener);
    }

    public void setOnAddressClickListener(OnClickListener listener) {
        addressClickableArea.setOnClickListener(listener);
    }

    public void setOnEntranceClickListener(OnClickListener listener) {
        entranceClickableArea.setOnClickListener(listener);
    }

    public void setSuggestedDisplayingAddress(Address address) {
        this.suggestedAddress = address;
    }

    /**
     * getWidth returns 0 before the first layout pass, which gives a width of 0 then. After
     * layout, a 720 px row gives 360 px.
     */
    private void setEntranceNumberHalfWidth() {
        entranceNumberView.setWidth(getWidth() / 2);
    }

    private void setEntranceNumberFixedWidth() {
        entranceNumberView.setWidth((int) getResources().getDimension(R.dimen.suggested_addresses_view_entrance_width));
    }

    /**
     * With two or more stops, the delete slot shows the edit pin with small padding, and both the
     * delete icon and the add button get a normal bottom margin. Otherwise it shows the delete
     * selector with micro padding and zero margins.
     */
    private void updateDeleteButtonState() {
        int totalAddresses = OrderManager.getInstance().getOrderForm().getStopCount();
        int visibility = View.VISIBLE;

        if (totalAddresses >= 2) {
            int paddingPx = (int) getContext().getResources().getDimension(R.dimen.really_smallest_margin);
            deleteAddressIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_pre_screen_position_pin_edit_default, R.color.auth_view_toolbar_action_color));
            deleteAddressIcon.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            int bottomMarginPx = (int) getResources().getDimension(R.dimen.normal_margin);

            ViewGroup.MarginLayoutParams deleteParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteParams.bottomMargin = bottomMarginPx;
            deleteAddressIcon.setLayoutParams(deleteParams);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addAddressParams.bottomMargin = bottomMarginPx;
            addAddressView.setLayoutParams(addAddressParams);

        } else {
            deleteAddressIcon.setImageResource(R.drawable.selector_delete_addr);
            int paddingPx = (int) getContext().getResources().getDimension(R.dimen.micro_margin);
            deleteAddressIcon.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

            ViewGroup.MarginLayoutParams deleteParams = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
            deleteParams.bottomMargin = 0;
            deleteAddressIcon.setLayoutParams(deleteParams);
            deleteAddressIcon.requestLayout();

            ViewGroup.MarginLayoutParams addAddressParams = (ViewGroup.MarginLayoutParams) addAddressView.getLayoutParams();
            addAddressParams.bottomMargin = 0;
            addAddressView.setLayoutParams(addAddressParams);
        }

        addAddressView.requestLayout();

        // The first stop never shows the delete icon, and drawing that row also clears the form's
        // selection.
        if (arrivalIndex == 0) {
            OrderManager.getInstance().getOrderForm().clearSelection();
            visibility = View.INVISIBLE;
        }

        deleteAddressIcon.setVisibility(visibility);
    }

    /**
     * The margin is read from the add button's visibility, so it must run after updateStopCounter.
     * Note that it sets rightMargin, not marginEnd.
     */
    private void updateDeleteButtonMargin() {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) deleteAddressIcon.getLayoutParams();
        int marginEnd;
        if (addAddressView.getVisibility() == GONE) {
            marginEnd = (int) getResources().getDimension(R.dimen.medium_margin);
        } else if (OrderManager.getInstance().getOrderForm().getStopCount() >= 2) {
            marginEnd = (int) getResources().getDimension(R.dimen.edit_address_buttons_margin);
        } else {
            marginEnd = (int) getResources().getDimension(R.dimen.delete_address_bnt_margin);
        }
        params.rightMargin = marginEnd;
        deleteAddressIcon.setLayoutParams(params);
        deleteAddressIcon.requestLayout();
    }

    /**
     * The counter is the stop count minus one: 3 stops show "2", and 1 stop gives 0, which shows
     * "＋". The clone and applyTo re-apply the current constraints without changes.
     */
    private void updateStopCounter() {
        int stopCount = OrderManager.getInstance().getOrderForm().getStopCount() - 1;
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.applyTo(rootLayout);
        requestLayout();
        if (stopCount >= 1) {
            addAddressView.setText(String.valueOf(stopCount));
        } else {
            addAddressView.setText("＋");
        }

        // The add button is VISIBLE only when a stop exists at arrivalIndex and GONE otherwise.
        boolean isStopNodePresent = OrderManager.getInstance().getOrderForm().getStopAt(arrivalIndex) != null;
        addAddressView.setVisibility(isStopNodePresent ? VISIBLE : GONE);
    }

    /**
     * This and the four methods below all call requestLayout on the holder. Each is posted from a
     * different branch of updateTitleAndSubtitle.
     */
    private void requestTitleLayoutDepartureAddress() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutDepartureFallback() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutArrivalAddress() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutArrivalFallback() {
        titleHolderView.requestLayout();
    }

    private void requestTitleLayoutSuggestedAddress() {
        titleHolderView.requestLayout();
    }
}

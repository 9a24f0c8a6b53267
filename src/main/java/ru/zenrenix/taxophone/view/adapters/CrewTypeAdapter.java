/*
 * Binds a list of crew types to RecyclerView rows, each showing a name, icon, tariff-change
 * marker, price text and a selection highlight. Each bind reads shared state from the
 * OrderManager, CrewTypeManager, PaymentManager and AuthManager singletons rather than from the
 * adapter alone. Highlighting follows CrewTypeManager's selected type, and binding a row can
 * itself reset that selection to the first list item. Clicks are tracked in the adapter's own
 * selectedCrewType field and reported through OnCrewTypeClickListener. setCrewTypes replaces the
 * list and rebinds every row.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import address.AddressInfo;
import auth.AuthManager;
import colors.ColorAlpha;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import payment.PaymentManager;
import recycler.BaseRecyclerAdapter;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CrewTypeAdapter extends BaseRecyclerAdapter<CrewTypeAdapter.CrewTypeViewHolder> {
    /**
     * Resolved once, when the class loads, from the application instance; bindPrice passes it to
     * String.format with one formatted price as its argument.
     */
    private static final String minCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);
    /**
     * Built once in the constructor and shared by every highlighted row; when it is null, bind
     * uses the unselected background for all rows.
     */
    private final LayerDrawable selectedBackground;
    /**
     * setCrewTypes stores the caller's list reference here; a null list shows no rows because
     * getItemCount returns 0.
     */
    private List<CrewType> crewTypes = new ArrayList<>();
    /**
     * Set only by row clicks and reset by clearSelection; it drives the select/deselect choice in
     * onItemClick, while row highlighting is driven by CrewTypeManager's selected type.
     */
    @Nullable
    private CrewType selectedCrewType;
    /**
     * May be null; onItemClick checks it before every callback.
     */
    private OnCrewTypeClickListener listener;
    
    public CrewTypeAdapter() {
        selectedBackground = createSelectedBackground();
    }

    /**
     * Returns true only when the user is authorized, the order manager reports isOrderDeleted and
     * isOrderEditable, the type is neither inactive nor a group, the order form's arrival address
     * is set and not empty, and the map is not available; the first failing check returns false.
     * bindPrice uses it to choose between the preliminary cost and the minimal cost.
     */
    private boolean shouldShowMinCost(@NonNull CrewType crewType){
        if (!AuthManager.getInstance().isAuthorized()) return false;

        OrderManager orderController = OrderManager.getInstance();

        if (!orderController.isOrderDeleted()) return false;
        if (!orderController.isOrderEditable()) return false;
        if (crewType.isInactive() || crewType.isGroup()) return false;

        boolean isMapAvailable = orderController.isMapAvailable();
        AddressInfo firstAddress = orderController.getOrderForm().getArrival();

        return firstAddress != null && !firstAddress.isEmpty() && !isMapAvailable;
    }

    /**
     * Loads the layered rounded background and tints each listed layer with the accent color,
     * using a different alpha argument per layer. Each looked-up layer must be a GradientDrawable
     * or the cast throws; a missing drawable yields null.
     */
    @Nullable
    private LayerDrawable createSelectedBackground() {
        Context context = TaxophoneApplication.instance();
        LayerDrawable shape = (LayerDrawable) ContextCompat.getDrawable(context, R.drawable.rounded_corners_background);

        if (shape != null) {
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_0))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 3));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_1))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 5));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_2))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 7));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_3))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 9));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_4))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 12));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_5))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 16));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_6))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 20));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_7))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 23));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_8))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 25));
            ((GradientDrawable) shape.findDrawableByLayerId(R.id.item_10))
                    .setColor(ColorAlpha.withAlpha(context.getResources().getColor(R.color.accent), 2));

            return shape;
        }

        return null;
    }

    /**
     * Takes the cost from the order's preliminary info when preliminary cost is in use, otherwise
     * from the type's own minimal cost, and clamps negatives to 0: a cost of -5 gives 0, 350 gives
     * 350. A null type or absent preliminary info also gives 0, which callers treat as no price
     * and clear the text.
     */
    private double getMinimalCost(@Nullable CrewType crewType) {
        double minimalCost;
        if (crewType != null) {
            if (OrderManager.getInstance().isPreliminaryCostUsed()) {
                OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (orderPreliminaryInfo == null) return 0;
                minimalCost = orderPreliminaryInfo.getCostFor(crewType).getCost();
            } else {
                minimalCost = crewType.getMinimalCost();
            }

            return Math.max(minimalCost, 0);
        }
        return 0;
    }

    /**
     * Clears only the click-tracking selection, so the next click on any row is handled as a new
     * selection; row highlighting is not touched.
     */
    public void clearSelection() {
        selectedCrewType = null;
    }

    @Override
    public void onBindViewHolder(@NonNull CrewTypeViewHolder holder, int position) {
        // A non-recyclable holder is not returned to the pool, so rows scrolled into view get
        // newly created holders instead of reused ones.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false);
        return new CrewTypeViewHolder(root);
    }

    /**
     * Keeps the list by reference and rebinds every visible row through notifyDataSetChanged.
     */
    public void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {

    }

    public void setListener(OnCrewTypeClickListener listener) {
        this.listener = listener;
    }

    /**
     * Inner class, so each holder reads the adapter's crewTypes, selectedCrewType and listener
     * directly.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final ImageView crewImage, tariffIcon;
        private final TextView typeName, minPrice, priceWithDiscount, superTypeName;
        private final View borderView;

        public CrewTypeViewHolder(View itemView) {
            super(itemView);
            // Clicks are taken on the inner root layout, not on itemView.
            ConstraintLayout root = itemView.findViewById(R.id.root);
            crewImage = itemView.findViewById(R.id.crew_image);
            tariffIcon = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);

            root.setOnClickListener(this::onItemClick);
        }

        /**
         * Returns null for a null or empty list; isSelected then leaves the manager's selection
         * unchanged.
         */
        @Nullable
        private CrewType getFirstCrewType() {
            if(crewTypes == null || crewTypes.isEmpty()) return null;
            return crewTypes.get(0);
        }
        /**
         * Returns the parent of the manager's selected type, or null when nothing is selected;
         * bind compares its name with a temporary row's name.
         */
        @Nullable
        private CrewType getSelectedCrewType(){
            CrewType temporaryType = CrewTypeManager.getInstance().getSelectedType();
            if(temporaryType != null) return CrewTypeManager.getInstance().getParentCrewType(temporaryType);
            return null;
        }

        /**
         * ORs in the strike-through flag, so repeated binds keep it set; the crossed-out view
         * holds the price before discount.
         */
        private void strikeThroughPrice() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * Side effect first: when the manager's selected type (or, for a linked type, its parent)
         * is not in the list, the first list item becomes the manager's selection. With routing
         * enabled the row matches by id. Otherwise it matches by name against the selected type's
         * parent, or by equals when that type has no parent; for example a selected child whose
         * parent is named A highlights the row named A.
         */
        private boolean isSelected(CrewType crewType) {
            CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();

            if (!isInList(selectedType)) {
                CrewType firstType = getFirstCrewType();
                if (firstType != null) {
                    CrewTypeManager.getInstance().setSelectedCrewType(firstType);
                    selectedType = firstType;
                }
            }

            boolean isOrderRouteEnabled = OrderManager.getInstance().isRouteEnabled();
            if (isOrderRouteEnabled) {
                return selectedType != null && crewType.getId().equals(selectedType.getId());
            } else {
                CrewType superTypeOfTemp = CrewTypeManager.getInstance().getParentCrewType(selectedType);
                return (superTypeOfTemp != null && crewType.getName().equals(superTypeOfTemp.getName()))
                        || (superTypeOfTemp == null && selectedType != null && selectedType.equals(crewType));
            }
        }

        /**
         * getAdapterPosition is negative when the holder has no current position, so the range
         * check drops such clicks.
         */
        private void onItemClick(View view) {
            int position = getAdapterPosition();
            if (position < 0 || position >= crewTypes.size()) return;

            CrewType crewType = crewTypes.get(position);

            // Clicking the already-selected row (same id) deselects it only for preferred or group
            // types, and only when a listener is set.
            if (selectedCrewType != null && selectedCrewType.getId().equals(crewType.getId()) && (crewType.isPreferred() || crewType.isGroup())) {
                if(listener != null) {
                    listener.onCrewTypeDeselected(crewType);
                    selectedCrewType = null;
                }
            } else if (selectedCrewType == null || !selectedCrewType.equals(crewType) || crewType.isTemporary()) {
                selectedCrewType = crewType;
                if(listener != null) {
                    listener.onCrewTypeSelected(crewType);
                }
            }
        }

        /**
         * Linked types are resolved to their parent and checked again, so a linked child counts as
         * present when its parent is in the list; membership uses equals. A null type, or a linked
         * type with no parent, gives false.
         */
        private boolean isInList(@Nullable CrewType crewType) {
            boolean isInList = false;
            if (crewType != null) {
                if (crewType.isLinked()) {
                    CrewType parentType = CrewTypeManager.getInstance().getParentCrewType(crewType);
                    return isInList(parentType);
                } else if (crewTypes != null) {
                    isInList = crewTypes.contains(crewType);
                }
            }
            return isInList;
        }

        /**
         * With cash payment enabled, types whose group properties are not NORMAL are never
         * flagged. Otherwise the result is the preliminary cost's tariff kind for this type, and
         * false when there is no preliminary info.
         */
        private boolean isReduced(CrewType crewType) {
            boolean isManualPayment = OrderManager.getInstance().isCashEnabled();
            if (isManualPayment && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) return false;

            if (crewType == null) return false;
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo == null) return false;

            OrderPreliminaryInfo.Cost orderPreliminaryInfoCost = orderPreliminaryInfo.getCostFor(crewType);

            return (orderPreliminaryInfoCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED);
        }

        /**
         * Same rules as isReduced, testing for the INCREASED tariff kind instead.
         */
        private boolean isIncreased(CrewType crewType) {
            boolean isManualPayment = OrderManager.getInstance().isCashEnabled();
            if (isManualPayment && crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL) return false;

            if (crewType == null) return false;
            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo == null) return false;

            OrderPreliminaryInfo.Cost orderPreliminaryInfoCost = orderPreliminaryInfo.getCostFor(crewType);

            return (orderPreliminaryInfoCost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED);
        }

        /**
         * INVISIBLE rather than GONE keeps the view's space in the layout, so hiding the old price
         * does not shift the row.
         */
        private void setPriceWithDiscountText(String text) {
            if (text == null || text.isEmpty()) {
                priceWithDiscount.setText(null);
                priceWithDiscount.setVisibility(View.INVISIBLE);
            } else {
                priceWithDiscount.setText(text);
                priceWithDiscount.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Selected rows are drawn fully opaque and all others at half opacity; priceWithDiscount
         * and superTypeName keep their alpha.
         */
        private void updateAlpha(CrewType crewType) {
            float alpha = isSelected(crewType) ? 1F : 0.5F;
            crewImage.setAlpha(alpha);
            tariffIcon.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * Runs a ladder of early returns. Each returning branch leaves the text color as it was;
         * only the final path sets it.
         */
        private void bindPrice(CrewType crewType) {
            String priceWithDiscountText = null;
            if (crewType != null) {
                superTypeName.setVisibility(View.GONE);
                if (OrderManager.getInstance().isCashEnabled()) {
                    CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
                    // In cash mode a temporary type, while any type is selected, shows its own
                    // name in superTypeName and leaves the price texts as they are.
                    if (selectedCrewType != null && crewType.isTemporary()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(crewType.getName());
                        return;
                    }else{
                        if (crewType.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP && shouldShowMinCost(crewType)){
                            minPrice.setText(null);
                            setPriceWithDiscountText(null);
                            return;
                        }
                    }
                }

                OrderManager orderController = OrderManager.getInstance();
                // This id gets no price at all.
                if (crewType.getId() == -100) {
                    minPrice.setText(null);
                    setPriceWithDiscountText(null);
                    return;
                }

                PaymentManager paymentManager = PaymentManager.getInstance();
                OrderPreliminaryInfo orderPreliminaryInfo = orderController.getPreliminaryInfo();
                // Preliminary prices are shown only when preliminary info exists, the order
                // manager reports isOrderDeleted and the map is not available; otherwise the
                // minimal cost is used and the old-price view is cleared.
                boolean isOrderCalculating = orderPreliminaryInfo != null && orderController.isOrderDeleted() && !orderController.isMapAvailable();

                if (!isOrderCalculating) {
                    if (getMinimalCost(crewType) > 0) {
                        if(OrderManager.getInstance().isAutoOrderEnabled()){
                            this.minPrice.setText(PaymentManager.getInstance().formatPrice(getMinimalCost(crewType)));
                        }else {
                            // Without auto order the price is wrapped in the minCostFormat text;
                            // with auto order it shows the bare formatted price.
                            this.minPrice.setText(String.format(minCostFormat, paymentManager.formatPrice(getMinimalCost(crewType))));
                        }
                    } else {
                        minPrice.setText(null);
                    }
                    setPriceWithDiscountText(null);
                    return;
                }

                if (crewType instanceof CrewType) {
                    // Stores on the model whether the order details can be opened.
                    crewType.setDetailsVisible(orderController.canOpenOrderDetails());
                }
                OrderPreliminaryInfo.Cost orderPreliminaryInfoCost = orderPreliminaryInfo.getCostFor(crewType);
                if (shouldShowMinCost(crewType)){
                    if(OrderManager.getInstance().isAutoOrderEnabled()){
                        String cost = PaymentManager.getInstance().formatPrice(orderPreliminaryInfoCost.getCost());
                        // The tilde prefix is dropped for free types and for a cost that is not
                        // above zero, including NaN.
                        String currencyPrefix = crewType.isFree() || !(orderPreliminaryInfoCost.getCost() > 0) ? "" : "~";
                        minPrice.setText(String.format("%1$s%2$s", currencyPrefix, cost));
                    }else{
                        // convertCost gives the discounted cost. For a cost of 500 converted to
                        // 450 with discounts enabled, minPrice shows a tilde and the formatted
                        // 450, and the struck-through view shows a tilde and the formatted 500.
                        double discount = PaymentManager.getInstance().convertCost(orderPreliminaryInfoCost.getCost());
                        if (discount != orderPreliminaryInfoCost.getCost() && PaymentManager.getInstance().isDiscountEnabled()) {
                            String origin = paymentManager.formatPrice(orderPreliminaryInfoCost.getCost());
                            String sale = paymentManager.formatPrice(discount);
                            String currencyPrefix = crewType.isFree() || !(orderPreliminaryInfoCost.getCost() > 0) ? "" : "~";
                            minPrice.setText(String.format("%1$s%2$s", currencyPrefix, sale));
                            priceWithDiscountText = String.format("%1$s%2$s", currencyPrefix, origin);
                        } else {
                            String cost = paymentManager.formatPrice(orderPreliminaryInfoCost.getCost());
                            String currencyPrefix = crewType.isFree() || !(orderPreliminaryInfoCost.getCost() > 0) ? "" : "~";
                            minPrice.setText(String.format("%1$s%2$s", currencyPrefix, cost));
                        }
                        // priceWithDiscountText is still null unless the discount branch ran,
                        // which hides the old-price view.
                        setPriceWithDiscountText(priceWithDiscountText);
                    }
                }else{
                    if (getMinimalCost(crewType) > 0) {
                        if(!OrderManager.getInstance().isAutoOrderEnabled()){
                            this.minPrice.setText(String.format(minCostFormat, paymentManager.formatPrice(getMinimalCost(crewType))));
                        }else {
                            String cost = PaymentManager.getInstance().formatPrice(getMinimalCost(crewType));
                            this.minPrice.setText(cost);
                        }
                    } else {
                        minPrice.setText(null);
                    }
                }

                Context context = TaxophoneApplication.instance();
                // The price is drawn in the accent color whenever the tariff is increased or
                // reduced, otherwise in black.
                minPrice.setTextColor(ContextCompat.getColor(context, (isIncreased(crewType) || isReduced(crewType)) ? R.color.accent : android.R.color.black));
            } else {
                minPrice.setText(null);
                setPriceWithDiscountText(null);
            }
        }

        /**
         * In cash mode a row representing a group shows the icon of the selected type when that
         * type belongs to the group, else the icon of the group's first type; otherwise, or for an
         * empty group, the row's own icon is used.
         */
        private void bindImage(CrewType crewType) {
            if (crewType != null) {

                if (OrderManager.getInstance().isCashEnabled()) {
                    CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
                    List<CrewType> groupCrewTypes = CrewTypeManager.getInstance().getGroupedCrewTypes(crewType);

                    if (selectedCrewType != null && !groupCrewTypes.isEmpty() && groupCrewTypes.contains(selectedCrewType)) {
                        crewImage.setImageBitmap(CrewType.loadIcon(selectedCrewType.getIconId()));
                        return;
                    }
                    if (!groupCrewTypes.isEmpty() && groupCrewTypes.get(0) != null) {
                        crewImage.setImageBitmap(CrewType.loadIcon(groupCrewTypes.get(0).getIconId()));
                        return;
                    }
                }
                
                crewImage.setImageBitmap(CrewType.loadIcon(crewType.getIconId()));

            }
        }

        /**
         * Binds in this order: name, image, tariff marker, price, background, alpha. The
         * isSelected calls for the background and in updateAlpha may change the manager's
         * selection, as described there.
         */
        void bind(CrewType crewType) {
            if (crewType != null) {
                strikeThroughPrice();
                
                // A temporary row shows the selected type's name only while the selected type's
                // parent has the same name as the row; otherwise it shows the placeholder dashes.
                if (crewType.isTemporary()){
                    CrewType superTypeFiltered = getSelectedCrewType();
                    boolean isTyped = superTypeFiltered != null && superTypeFiltered.getName().equals(crewType.getName());
                    
                    if(isTyped){
                        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
                        typeName.setText(selectedType != null ? selectedType.getName() : crewType.getName());
                    }else{
                        typeName.setText("---");
                    }
                }else{
                    typeName.setText(crewType.getName());
                }

                bindImage(crewType);

                boolean isIncreased = isIncreased(crewType);
                boolean isReduced = isReduced(crewType);

                if (isIncreased) {
                    tariffIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_tariff_increased));
                } else if (isReduced) {
                    tariffIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased));
                } else {
                    tariffIcon.setImageDrawable(null);
                }
                // INVISIBLE keeps the marker's space in the layout so names line up across rows.
                tariffIcon.setVisibility((isIncreased || isReduced) ? View.VISIBLE : View.INVISIBLE);

                bindPrice(crewType);

                if (isSelected(crewType) && selectedBackground != null) {
                    borderView.setBackground(selectedBackground);
                } else {
                    borderView.setBackgroundResource(R.drawable.rounded_corners_background_unselected);
                }

                updateAlpha(crewType);
            }
        }
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return this.crewTypes != null ? this.crewTypes.size() : 0;
    }

    /**
     * onCrewTypeSelected fires for a new selection or a temporary type clicked again;
     * onCrewTypeDeselected fires when a selected preferred or group row is clicked again.
     */
    public interface OnCrewTypeClickListener{
        void onCrewTypeSelected(CrewType crewType);

        void onCrewTypeDeselected(CrewType crewType);
    }
}

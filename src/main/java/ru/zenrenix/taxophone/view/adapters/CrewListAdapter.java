/*
 * Lists crew types as rows showing a name, a description, an optional remote image, a price and a
 * raised- or lowered-tariff icon. Each row reads OrderManager, CrewTypeManager, PaymentManager and
 * AppConfig at bind time, so it shows their state as of its last bind. Within this class only
 * setCrewTypes calls notifyDataSetChanged. bind runs a fixed sequence in which updateCost comes
 * after updateAlpha and may overwrite the alpha of the price view. isCostHidden chooses between
 * the minimal-cost path and the preliminary-estimate path, and the image load later moves the
 * description's top constraint to whichever view ends up showing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import recycler.BaseRecyclerAdapter;

import orders.OrderManager;

import screen.ScreenUtils;

import address.AddressInfo;

import payment.PaymentManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class CrewListAdapter extends BaseRecyclerAdapter<CrewListAdapter.CrewViewHolder> {
    private List<CrewType> crewTypes;
    /**
     * Application context, so Glide requests started here follow the application's lifecycle
     * rather than an Activity's.
     */
    private final Context context = TaxophoneApplication.instance();

    @Override
    public void onBindViewHolder(CrewViewHolder holder, int position) {
        // crewTypes is only read here when getItemCount is positive, which requires a non-null
        // list.
        holder.bind(crewTypes.get(position), position);
    }

    @Override
    public CrewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew, parent, false);
        return new CrewViewHolder(itemView);
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // The list is stored, not copied, so later changes to it show only on the next rebind;
        // notifyDataSetChanged rebinds every visible row, which also re-reads all singleton state.
        this.crewTypes = crewTypes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (crewTypes != null) {
            return crewTypes.size();
        }
        return 0;
    }


    /**
     * Holder for one row; its views are found once in the constructor and rewritten on every bind
     * because RecyclerView reuses holders across positions, so each update method has to reset
     * whatever another crew type could have set.
     */
    public class CrewViewHolder extends RecyclerView.ViewHolder {
        private final TextView groupNameView;
        private final TextView costView;
        private final TextView finalCostView;
        private final ImageView imageView;
        private final ImageView incImageView;
        private final ProgressBar loadWaitBar;
        private final TextView descView;
        private final View rootView;

        public CrewViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            groupNameView = itemView.findViewById(R.id.crew_group_name);
            costView = itemView.findViewById(R.id.crew_group_cost);
            finalCostView = itemView.findViewById(R.id.crew_group_final_cost);
            loadWaitBar = itemView.findViewById(R.id.image_load_wait_bar);
            imageView = itemView.findViewById(R.id.crew_group_image);
            descView = itemView.findViewById(R.id.crew_group_desc);
            incImageView = itemView.findViewById(R.id.inc_image_view);
        }

        /**
         * Returns true only when all five conditions hold: the order is deleted, the AppConfig
         * flag is off, the previous order node is present and non-empty, the arrival is not
         * missing while the order is editable, and the map is not available. For example, a
         * non-empty previous node, an arrival set, a deleted order, the flag off and no map give
         * true; turning the flag on makes it false.
         */
        private boolean isCostHidden() {
            OrderManager orderController = OrderManager.getInstance();
            // getOrderForm must not return null here, as its arrival is read without a check.
            final OrderForm order = orderController.getOrderForm();
            AddressInfo previousNode = orderController.getPreviousOrderNode();
            AddressInfo finishNode = order.getArrival();

            final boolean isOrderEditable = OrderManager.getInstance().isOrderEditable();

            final boolean isFinishNodeEmpty =  previousNode == null || previousNode.isEmpty();
            final boolean isOrderDestinationEmpty = isOrderEditable && (finishNode == null || finishNode.isEmpty());

            final boolean isShowFullDarMenu = AppConfig.getInstance().isFlagOn();
            final boolean isLastDrivingDeleted = orderController.isOrderDeleted();

            return isLastDrivingDeleted && !isShowFullDarMenu && !isFinishNodeEmpty && !isOrderDestinationEmpty && !orderController.isMapAvailable();
        }

        private void updateBackground(CrewType crewType) {
            // Selection is judged by CrewType.equals here, while updateAlpha compares id and name.
            if (crewType.equals(CrewTypeManager.getInstance().getSelectedType())) {
                rootView.setBackgroundResource(R.drawable.super_group_background_selected);
            } else {
                rootView.setBackgroundResource(R.drawable.super_group_background);
            }
        }

        private void limitLineCount(final TextView textView) {
            // Adds a one-shot listener that removes itself on the first layout pass, so each bind
            // registers one new listener and it fires once.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int maxLine = 200;

                            if (textView.getLineCount() > maxLine) {
                                //Get line end index
                                int endIndex = textView.getLayout().getLineEnd(maxLine - 1);
                                //Sub string and add string end
                                String text = textView.getText().subSequence(0,
                                        endIndex - 3) + "...";
                                textView.setText(text);
                                textView.setLines(maxLine);
                            } else {
                                textView.setLines(textView.getLineCount());
                            }
                        }
                    }
            );
        }

        private void bindTexts(CrewType crewType) {
            groupNameView.setText(crewType.getName());
            descView.setText(crewType.getDescription());
        }

        private void loadImage(CrewType crewType) {
            // getImageUrl must be non-null. An empty URL cancels any request still aimed at this
            // recycled view, so an older image cannot arrive later; it then hides the image and
            // spinner and anchors the description under the tariff icon.
            if (crewType.getImageUrl().isEmpty()) {
                Glide.with(context).clear(imageView);
                imageView.setImageDrawable(null);
                imageView.setVisibility(View.GONE);
                loadWaitBar.setVisibility(View.GONE);
                updateIncImageConstraints(R.id.inc_image_view);
            } else {
                // INVISIBLE keeps the image's layout space while the spinner shows, and the
                // description stays on its previous anchor until the listener moves it.
                imageView.setVisibility(View.INVISIBLE);
                loadWaitBar.setVisibility(View.VISIBLE);

                // The requested size is 40% of the screen width by half that height; a
                // 1080-pixel-wide screen gives 432 by 216.
                final int width = (int) (ScreenUtils.getScreenWidth() * .4);
                final int height = (int) (width * .5);

                Glide.with(context)
                        .load(crewType.getImageUrl())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(width, height)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // On failure the spinner and image are hidden and the description
                                // is re-anchored under the tariff icon; returning false lets Glide
                                // go on with its normal error handling on the target.
                                loadWaitBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.GONE);

                                updateIncImageConstraints(R.id.inc_image_view);

                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Returning false lets Glide still place the drawable into
                                // imageView itself; the listener only swaps the spinner for the
                                // image and anchors the description below the image.
                                loadWaitBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);

                                updateIncImageConstraints(R.id.crew_group_image);

                                return false;
                            }
                        })
                        .into(imageView);
            }
        }

        private void updateFinalCost(CrewType crewType) {
            // Reached from updateCost only after isCostHidden returned true; this hides the final
            // price when the flag is on or the type is unavailable and isCostHidden still holds,
            // returning before any estimate is read.
            if ((AppConfig.getInstance().isFlagOn() || crewType.isUnavailable()) && isCostHidden()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            } else if (AppConfig.getInstance().isFlagOn() && isCostHidden()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            // Without an estimate, when cost is not hidden, or when the order is not editable,
            // only the text is cleared and visibility is not changed.
            if (preliminaryInfo == null || !isCostHidden() || !OrderManager.getInstance().isOrderEditable()) {
                finalCostView.setText(null);
                return;
            }

            if (crewType instanceof CrewType) {
                // Writes onto the CrewType object, not the view, whether order details can be
                // opened.
                crewType.setDetailsVisible(OrderManager.getInstance().canOpenOrderDetails());
            }

            // getCostFor is relied on to return a non-null cost for every type in the list.
            OrderPreliminaryInfo.Cost costInfo = preliminaryInfo.getCostFor(crewType);

            // A tilde marks an estimate: a non-exact cost of 350 gets a leading "~" before its
            // formatted price, while an exact price or a cost of 0 gets none.
            String sign = !crewType.isExactPrice() && costInfo.getCost() > 0 ? "~" : "";

            boolean isAutoOrderEnabled = OrderManager.getInstance().isAutoOrderEnabled();

            // With auto order, the cost is formatted with formatPrice, with no discount display and
            // no visibility change.
            if (isAutoOrderEnabled) {
                String formattedCost = PaymentManager.getInstance().formatPrice(costInfo.getCost());
                finalCostView.setText(String.format("%1$s%2$s", sign, formattedCost));
            } else {
                // convertCost gives the discounted amount; when it differs and discounts are
                // enabled, the original is shown struck through at half opacity in finalCostView
                // and the discounted amount in costView.
                double discountCost = PaymentManager.getInstance().convertCost(costInfo.getCost());
                if (discountCost != costInfo.getCost() && PaymentManager.getInstance().isDiscountEnabled()) {
                    String finalFormattedCost = PaymentManager.getInstance().formatPrice(costInfo.getCost());
                    finalCostView.setText(String.format("%1$s%2$s", sign, finalFormattedCost));
                    finalCostView.setVisibility(View.VISIBLE);

                    // The flag is OR-ed in here and AND-ed out with its inverse in the other
                    // branch, so other paint flags survive; the removal matters because a recycled
                    // row may still carry this strike-through.
                    finalCostView.setPaintFlags(finalCostView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    // This alpha, and the 1f in the other branch, override what updateAlpha set
                    // earlier in bind, so a discounted row keeps half opacity even when it is
                    // selected.
                    finalCostView.setAlpha(0.5f);

                    String formattedCost = PaymentManager.getInstance().formatPrice(discountCost);
                    costView.setText(String.format("%1$s%2$s", sign, formattedCost));
                    costView.setVisibility(View.VISIBLE);
                } else {
                    String formattedCost = PaymentManager.getInstance().formatPrice(costInfo.getCost());
                    finalCostView.setText(String.format("%1$s%2$s", sign, formattedCost));
                    finalCostView.setVisibility(View.VISIBLE);

                    costView.setText(null);
                    costView.setVisibility(View.GONE);
                    finalCostView.setPaintFlags(finalCostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    finalCostView.setAlpha(1f);
                }
            }

            // Raised or reduced tariffs colour costView with the accent; in the no-discount branch
            // costView is hidden, so the colour only shows once a discounted price fills it.
            boolean isIncreased = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreased = costInfo.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            Context context = TaxophoneApplication.instance();
            if (isIncreased || isDecreased) {
                costView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                costView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            }
        }

        private void updateTariffIcon(CrewType crewType) {
            // The icon is hidden when there is no estimate or the tariff is normal, and its
            // drawable is cleared so a recycled row does not keep an old icon.
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (preliminaryInfo == null) {
                incImageView.setVisibility(View.GONE);
                return;
            }

            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(crewType);

            boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            if (!isIncreased && !isDecreased) {
                incImageView.setImageDrawable(null);
                incImageView.setVisibility(View.GONE);
                return;
            }

            // Picks the raised icon for INCREASED and otherwise the lowered one, which here can
            // only mean REDUCED.
            Drawable d = BitmapUtils.getDrawable(isIncreased ? R.drawable.icon_tariff_increased : R.drawable.icon_tariff_decreased);

            incImageView.setImageDrawable(d);
            incImageView.setVisibility(View.VISIBLE);
        }

        /**
         * Runs when isCostHidden is false or the type is restricted or has an unknown cost; it
         * shows at most a "from" minimal price in finalCostView.
         */
        private void updateMinimalCost(CrewType crewType) {
            // Resets costView and the strike-through first, since a recycled row may still hold
            // the discount layout from updateFinalCost.
            costView.setText(null);
            costView.setVisibility(View.GONE);

            finalCostView.setPaintFlags(finalCostView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            // Unavailable types get empty text, with visibility untouched.
            if (crewType != null && crewType.isUnavailable()) {
                finalCostView.setText(null);
                return;
            }

            // With a draft order, a positive estimate for this type and a deleted order, the price
            // is hidden entirely.
            if (OrderManager.getInstance().getDraftOrder() != null) {
                OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
                if (
                                orderPreliminaryInfo != null &&
                                orderPreliminaryInfo.getCostFor(crewType).getCost() > 0 &&
                                OrderManager.getInstance().isOrderDeleted()
                ) {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                    return;
                }
            }

            OrderManager orderController = OrderManager.getInstance();

            AddressInfo addressInfo = orderController.getOrderForm().getArrival();
            // Hides the price when the flag is on or an arrival is set, as long as isCostHidden
            // holds, which updateCost only routes here for restricted or unknown-cost types.
            if ((AppConfig.getInstance().isFlagOn() || addressInfo != null) && isCostHidden()) {
                finalCostView.setText(null);
                finalCostView.setVisibility(View.GONE);
                return;
            }

            final PaymentManager paymentManager = PaymentManager.getInstance();
            boolean isAutoOrderEnabled = OrderManager.getInstance().isAutoOrderEnabled();

            // With auto order the "from" text is set for any non-null type, even one with a
            // minimal cost of 0, and visibility is not changed; otherwise a positive minimal cost
            // is required, and 0 hides the view.
            if (isAutoOrderEnabled) {
                if (crewType != null) {
                    String text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), PaymentManager.getInstance().formatPrice(crewType.getMinimalCost()));
                    finalCostView.setText(text);
                }
            } else {
                if (crewType != null && crewType.getMinimalCost() > 0) {
                    String text = String.format(TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from), paymentManager.formatPrice(crewType.getMinimalCost()));
                    finalCostView.setText(text);
                    finalCostView.setVisibility(View.VISIBLE);
                } else {
                    finalCostView.setText(null);
                    finalCostView.setVisibility(View.GONE);
                }
            }

            // Without an estimate yet the colour stays as it is.
            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
            if (preliminaryInfo == null) return;
            // Colours the "from" price with the accent for raised or reduced tariffs, as
            // updateFinalCost does for costView.
            OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(crewType);
            boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
            boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

            Context context = TaxophoneApplication.instance();
            if (isIncreased || isDecreased) {
                finalCostView.setTextColor(ContextCompat.getColor(context, R.color.accent));
            } else {
                finalCostView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            }
        }

        private void updateCost(CrewType crewType) {
            // Shows the minimal price unless isCostHidden holds and the type is neither restricted
            // nor of unknown cost; in that case the estimate path runs.
            if (!isCostHidden() || crewType.isRestricted() || crewType.isCostUnknown()) {
                updateMinimalCost(crewType);
            } else {
                updateFinalCost(crewType);
            }
        }

        private void updateAlpha(CrewType crewType) {
            // Rows default to half opacity; only the selected type, matched on both id and name,
            // gets full opacity. getId and getName of the selected type must be non-null.
            float alpha = 0.5f;
            CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedType();
            if (selectedCrewType != null && crewType != null) {
                if (selectedCrewType.getId().equals(crewType.getId()) && selectedCrewType.getName().equals(crewType.getName())) {
                    alpha = 1f;
                }
            }

            groupNameView.setAlpha(alpha);
            finalCostView.setAlpha(alpha);
            imageView.setAlpha(alpha);
            descView.setAlpha(alpha);
            costView.setAlpha(alpha);
            incImageView.setAlpha(alpha);
        }

        private void updateIncImageConstraints(int connectedViewId) {
            // Does nothing for layouts other than ConstraintLayout.
            if (!(this.rootView instanceof ConstraintLayout)) {
                return;
            }

            ConstraintLayout rootView = (ConstraintLayout) this.rootView;
            ConstraintSet set = new ConstraintSet();
            // Cloning copies the row's current constraints, so only the description's top link
            // changes when the set is applied.
            set.clone(rootView);

            set.connect(R.id.crew_group_desc, ConstraintSet.TOP, connectedViewId, ConstraintSet.BOTTOM);
            set.applyTo(rootView);
        }

        void bind(final CrewType crewType, int position) {
            // A null entry leaves the recycled row showing whatever it last bound.
            if (crewType == null) {
                return;
            }

            // Order matters: updateAlpha runs before updateCost, whose branches may reset the
            // price view's alpha, and the image listener re-anchors the description later, after
            // bind returns.
            bindTexts(crewType);
            updateBackground(crewType);
            loadImage(crewType);
            onItemViewBound(rootView, position);
            limitLineCount(descView);
            updateAlpha(crewType);
            updateCost(crewType);
            updateTariffIcon(crewType);
        }

    }
}

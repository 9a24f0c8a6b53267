/*
 * Shows the details of one crew type: its name, image, tariff cars, description, minimal price,
 * current price and a banner for an increased or reduced tariff. After the view is created,
 * bindViews looks up the widgets and bindData runs a series of update methods. Each update reads
 * the shared singletons (OrderManager, AppConfig, PaymentManager) and sets text and visibility,
 * and several of them are gated by canShowPrices. Image loading switches the constraint layout
 * between an arrangement with the image and one without it. Scroll state of the description is
 * reported to an outside listener only while the fragment is resumed.
 */
package app.orderfeedback;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import orders.OrderManager;

import auth.AuthManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.ScrollableView;

import payment.PaymentManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import base.BaseFragment;

import address.AddressInfo;

import settings.Settings;

import settings.SettingsHolder;

import xf.SettingsReader;

import screen.ScreenUtils;

public class CrewGroupDetailFragment extends BaseFragment {
    private static final String ARG_CREW_TYPE_ID = "crew_type_id";
    private ConstraintLayout rootLayout;
    private TextView crewGroupName;
    private TextView currentPrice;
    private TextView minPrice;
    private TextView priceWithDiscount;
    private ImageView crewTypeImage;
    private TextView tariffCars;
    private TextView tariffDesc;
    private TextView tariffIncMsg;
    private TextView tariffIncComment;
    private ImageView incImageView;
    private Group tariffIncGroup;
    private ImageButton infoImageView;
    private ProgressBar imageLoadWaitBar;
    private NestedScrollView tariffDescScroll;
    /**
     * Set directly by create, or looked up again from the id in the arguments in onCreate; when it
     * is still null, bindData skips every update.
     */
    private CrewType crewType;
    private ScrollableView.OnScrollStateListener scrollStateListener;
    /**
     * True only between onResume and onPause; scroll events that arrive outside that window are
     * not forwarded.
     */
    private boolean resumed;

    private void updatePrices() {
        // When the AppConfig flag is on or the rate is fixed, and canShowPrices holds, only the
        // minimal price is hidden. currentPrice is left with whatever text it already had.
        if ((AppConfig.getInstance().isFlagOn() || crewType.isFixedRate()) && canShowPrices()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        } else if (AppConfig.getInstance().isFlagOn() && canShowPrices()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
            return;
        }


        // The current price is computed only when preliminary cost info exists and canShowPrices
        // holds; every other path clears it.
        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        if (orderPreliminaryInfo != null && canShowPrices()) {
            if (OrderManager.getInstance().isOrderEditable()) {
                // An unauthorized user gets an empty current price, and the discount line is left
                // as it was.
                if (!AuthManager.getInstance().isAuthorized()) {
                    currentPrice.setText(null);
                    return;
                }

                if (crewType instanceof CrewType) {
                    crewType.setDetailsVisible(OrderManager.getInstance().canOpenOrderDetails());
                }

                OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostFor(crewType);

                final String rounding;

                // A price that is not exact and is positive gets a "~" prefix. For example, a cost
                // of 350 shows as "~" plus the formatted 350, while a cost of 0 gets no prefix.
                if (!crewType.isExactPrice() && cost.getCost() > 0) {
                    rounding = "~";
                } else {
                    rounding = "";
                }

                // In auto-order mode the raw cost is shown with no discount handling, and
                // priceWithDiscount is not touched.
                if (OrderManager.getInstance().isAutoOrderEnabled()) {
                    String amount = PaymentManager.getInstance().formatPrice(cost.getCost());
                    currentPrice.setText(String.format("%1$s%2$s", rounding, amount));
                } else {
                    double costWithDiscount = PaymentManager.getInstance().convertCost(cost.getCost());
                    // The old price goes to the struck-through priceWithDiscount, and the
                    // converted price goes to currentPrice. For example, a cost of 500 converted
                    // to 450 shows the struck-through "~500" and "~450".
                    if (costWithDiscount != cost.getCost() && PaymentManager.getInstance().isDiscountEnabled()) {
                        String formattedCostWithDiscount = PaymentManager.getInstance().formatPrice(cost.getCost());
                        priceWithDiscount.setText(String.format("%1$s%2$s", rounding, formattedCostWithDiscount));
                        String amount = PaymentManager.getInstance().formatPrice(costWithDiscount);
                        currentPrice.setText(String.format("%1$s%2$s", rounding, amount));

                    } else {
                        String amount = PaymentManager.getInstance().formatPrice(cost.getCost());
                        currentPrice.setText(String.format("%1$s%2$s", rounding, amount));
                        priceWithDiscount.setText(null);
                        priceWithDiscount.setVisibility(View.GONE);
                    }
                }

                // Only INCREASED and REDUCED tariffs switch the price to the accent color; any
                // other kind uses the info text color.
                boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

                int textColorId = R.color.vtm_info_text_color;
                if (isIncreased || isDecreased) {
                    textColorId = R.color.accent;
                }
                currentPrice.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), textColorId));
            } else {
                currentPrice.setText(null);
            }
        } else {
            currentPrice.setText(null);
        }
    }

    private void updateTariffBanner() {
        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        // With no preliminary info the banner group is hidden and its texts and icon keep their
        // old values.
        if (orderPreliminaryInfo == null) {
            tariffIncGroup.setVisibility(View.GONE);
            return;
        }

        OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCostFor(crewType);

        boolean isIncreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        boolean isDecreased = cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;

        // Both checks are plain booleans, so the non-short-circuit | gives the same result as ||:
        // the banner is visible only for INCREASED or REDUCED.
        tariffIncGroup.setVisibility(isIncreased
                | isDecreased
                ? View.VISIBLE : View.GONE);

        if (isIncreased) {
            tariffIncMsg.setText(R.string.tariff_increased_dialog_title);
        } else if (isDecreased) {
            tariffIncMsg.setText(R.string.tariff_decreased_dialog_title);
        }

        // The comment is set even when the banner is hidden.
        tariffIncComment.setText(cost.getTariffComment());

        Drawable drawable;

        if (isIncreased) {
            drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
        } else if (isDecreased) {
            drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
        } else {
            // A normal tariff returns here without replacing the icon; the group is already hidden
            // at this point.
            return;
        }

        incImageView.setImageDrawable(drawable);
    }

    private void updateMinPrice() {
        // A fixed-rate type only clears the text; its visibility is left unchanged.
        if ((crewType != null && crewType.isFixedRate())) {
            minPrice.setText(null);
            return;
        }

        if(OrderManager.getInstance().getDraftOrder() != null) {

            OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (orderPreliminaryInfo != null) {

                // With a draft order, a positive preliminary cost and isOrderDeleted true, the
                // minimal price is hidden before the arrival address is checked.
                if(orderPreliminaryInfo.getCostFor(crewType).getCost() > 0 && OrderManager.getInstance().isOrderDeleted()) {

                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                    return;
                }
            }

        }

        AddressInfo address = OrderManager.getInstance().getOrderForm().getArrival();
        // The price is hidden when the flag is on or an arrival address is set, provided
        // canShowPrices holds. Otherwise the "from" format string is filled with the minimal cost.
        if ((AppConfig.getInstance().isFlagOn() || address != null) && canShowPrices()) {
            minPrice.setText(null);
            minPrice.setVisibility(View.GONE);
        } else {
            PaymentManager paymentManager = PaymentManager.getInstance();

            String mainStringFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);


            // Auto-order mode sets the text even for a zero cost and does not change visibility.
            if (OrderManager.getInstance().isAutoOrderEnabled()) {
                String text = String.format(mainStringFormat, PaymentManager.getInstance().formatPrice(getMinimalCost()));
                minPrice.setText(text);
            } else {
                // Otherwise only a positive minimal cost is shown; zero hides the view.
                if (getMinimalCost() > 0) {
                    String formattedPrice = paymentManager.formatPrice(getMinimalCost());
                    String text = String.format(mainStringFormat, formattedPrice);
                    minPrice.setText(text);
                    minPrice.setVisibility(View.VISIBLE);
                }
                else {
                    minPrice.setText(null);
                    minPrice.setVisibility(View.GONE);
                }
            }



        }
    }

    private void updateDescription() {
        if (crewType != null) {
            tariffDesc.setText(crewType.getDescription());
        }

        // The info button appears only when the description is non-empty, a tariffs URL is
        // configured and the flag is off. Clicking it opens TariffsActivity.
        if (crewType != null && !TextUtils.isEmpty(crewType.getDescription())
                && hasInfoLink() && !AppConfig.getInstance().isFlagOn()) {
            infoImageView.setVisibility(View.VISIBLE);
            infoImageView.setOnClickListener(this::openTariffs);

            // Centering waits for layout, because the heights it needs are not known until the
            // description has been measured.
            centerInfoButton();
        } else {
            infoImageView.setVisibility(View.GONE);
            infoImageView.setOnClickListener(null);
        }
    }

    private void centerInfoButton() {
        // The listener removes itself on first call, so it runs once per centerInfoButton call.
        tariffDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tariffDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int scrollHeight = tariffDescScroll.getHeight();
                int textHeight = tariffDesc.getHeight();
                int buttonHeight = infoImageView.getHeight();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) infoImageView.getLayoutParams();
                // The button is centered on the visible part of the description, which is the
                // smaller of the text and scroll heights. For example, with scroll 300, text 500
                // and button 40, the margin is 150 - 20 = 130; with text 120 it is 60 - 20 = 40.
                if (textHeight > scrollHeight) {
                    params.topMargin = scrollHeight / 2 - buttonHeight / 2;
                } else {
                    params.topMargin = textHeight / 2 - buttonHeight / 2;
                }
                infoImageView.setLayoutParams(params);
                infoImageView.requestLayout();
            }
        });
    }

    private void bindData() {
        if (crewType != null) {
            updateTitle();
            updateImage();
            updateMinPrice();
            updatePrices();
            updateHeader();
            updateDescription();
            updateTariffBanner();
        }
    }

    private void setupScrollListener() {
        // The cast picks the NestedScrollView listener overload; without it the lambda would also
        // match View.setOnScrollChangeListener and the call would be ambiguous.
        tariffDescScroll.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            onScrollChanged(v, scrollX, scrollY, oldScrollX, oldScrollY);
        });
    }

    private boolean canShowPrices() {
        OrderManager orderManager = OrderManager.getInstance();
        OrderForm orderForm = orderManager.getOrderForm();

        // For a draft order that can open details and is cancelable, the answer is simply
        // isOrderDeleted, and the address checks below are skipped.
        if (orderManager.getDraftOrder() != null &&
                orderManager.canOpenOrderDetails() &&
                orderManager.isCancelable()) {

            if(orderManager.isOrderDeleted()) {

                return true;
            }
            else {
                return false;
            }
        }

        AddressInfo prevOrderPart = orderManager.getPreviousOrderNode();
        AddressInfo currentOrderPart = orderForm.getArrival();

        boolean isOrderEditable = OrderManager.getInstance().isOrderEditable();
        boolean hasEmptyPrevPart = prevOrderPart == null || prevOrderPart.isEmpty();
        // The arrival address counts as missing only when the order is editable; a non-editable
        // order ignores it.
        boolean hasEmptyCurrPart = isOrderEditable
                && (currentOrderPart == null || currentOrderPart.isEmpty());

        boolean isRepeatOrderActive = AppConfig.getInstance().isFlagOn();

        // True only when isOrderDeleted is true, the flag is off, both the previous node and the
        // arrival (where required) are non-empty, and no map is available.
        return orderManager.isOrderDeleted()
                && !isRepeatOrderActive
                && !hasEmptyPrevPart
                && !hasEmptyCurrPart
                && !orderManager.isMapAvailable();
    }

    // Without an image the tariff cars are attached to the top guideline.
    private void applyPriceLayout() {
        // The change is animated only when the fragment is visible; otherwise it is applied at
        // once.
        if (isVisible()) {
            TransitionManager.beginDelayedTransition(rootLayout);
        }

        Context ctx = TaxophoneApplication.instance();

        ConstraintSet constraintSetToGet = new ConstraintSet();
        constraintSetToGet.clone(rootLayout);

        constraintSetToGet.clear(R.id.crew_type_image, ConstraintSet.BOTTOM);

        constraintSetToGet.connect(R.id.tariff_cars, ConstraintSet.TOP, R.id.top_guideline, ConstraintSet.BOTTOM,
                (int) ctx.getResources().getDimension(R.dimen.medium_margin));

        constraintSetToGet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    /**
     * The crew type's id is kept in the arguments too, so a fragment re-created by the system
     * finds its type again in onCreate.
     */
    public static CrewGroupDetailFragment create(CrewType crewType) {
        CrewGroupDetailFragment fragment = new CrewGroupDetailFragment();
        fragment.crewType = crewType;
        Bundle arguments = new Bundle();
        // onCreate casts this value back to Integer, so getId must yield an int or Integer.
        arguments.putSerializable(ARG_CREW_TYPE_ID, crewType.getId());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Integer crewTypeId = getArguments() != null ? (Integer) getArguments().getSerializable(ARG_CREW_TYPE_ID) : null;
        // The lookup runs only when create did not already set the field, so the normal path keeps
        // the passed instance.
        if (crewType == null && crewTypeId != null) {
            crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
        }
    }

    private double getMinimalCost() {
        double minimalCost = 0.0;

        if (crewType != null) {
            // The minimal cost comes from the preliminary info when it is in use (0 if that info
            // is missing), and otherwise from the crew type. Negative values are clamped to 0, so
            // -5 becomes 0, and a null crewType also gives 0.
            if (OrderManager.getInstance().isPreliminaryCostUsed()) {
                OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();

                if (info != null) {
                    minimalCost = info.getCostFor(crewType).getCost();
                } else {
                    return 0.0;
                }
            } else {
                minimalCost = crewType.getMinimalCost();
            }
        }

        minimalCost = Math.max(minimalCost, 0);
        return minimalCost;
    }

    private void bindViews(View view) {
        rootLayout = view.findViewById(R.id.root);
        crewGroupName = view.findViewById(R.id.crew_group_name);
        currentPrice = view.findViewById(R.id.current_price);
        minPrice = view.findViewById(R.id.min_price);
        priceWithDiscount = view.findViewById(R.id.price_with_discount);
        crewTypeImage = view.findViewById(R.id.crew_type_image);
        tariffCars = view.findViewById(R.id.tariff_cars);
        tariffDesc = view.findViewById(R.id.tariff_desc);
        tariffIncMsg = view.findViewById(R.id.tariff_inc_msg);
        tariffIncComment = view.findViewById(R.id.tariff_inc_comment);
        incImageView = view.findViewById(R.id.inc_image_view);
        tariffIncGroup = view.findViewById(R.id.tariff_inc_group);
        infoImageView = view.findViewById(R.id.info_image_view);
        imageLoadWaitBar = view.findViewById(R.id.image_load_wait_bar);
        tariffDescScroll = view.findViewById(R.id.tariff_desc_scroll);
        // The strike-through flag is set once here, because priceWithDiscount only ever holds the
        // price before the discount.
        applyStrikeThrough();
        setupScrollListener();
    }

    private void applyStrikeThrough() {
        priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if (resumed) {
            notifyScrollState();
        }
    }

    private void openTariffs(View v) {
        TariffsActivity.start(getContext());
    }

    private boolean hasInfoLink() {
        Settings settings = SettingsHolder.getInstance().getSettings();
        String infoUrl = SettingsReader.getInstance().getTariffsUrl(settings);
        return !TextUtils.isEmpty(infoUrl);
    }

    private void resetPriceLayout() {
        ConstraintSet constraintSetToGet = new ConstraintSet();
        constraintSetToGet.clone(rootLayout);

        constraintSetToGet.connect(R.id.crew_type_image, ConstraintSet.BOTTOM, R.id.tariff_cars, ConstraintSet.TOP, 0);

        constraintSetToGet.applyTo(rootLayout);
        rootLayout.requestLayout();
    }

    private void notifyScrollState() {
        boolean canScrollDown = tariffDescScroll.canScrollVertically(1);
        boolean canScrollUp = tariffDescScroll.canScrollVertically(-1);

        if (scrollStateListener != null) {
            // When the content fits, so that neither direction can scroll, down is reported as
            // true; otherwise the real value is used. At the top of a long text this gives (true,
            // false), at its bottom (false, true), and for a short text (true, false).
            boolean down = canScrollDown || canScrollUp ? canScrollDown : true;
            scrollStateListener.onScrollStateChanged(down, canScrollUp);
        }
    }

    private void updateHeader() {
        // Tariff cars are shown for non-fixed rates, or for any type while the flag is on.
        if ((crewType != null && !crewType.isFixedRate()) || (crewType != null && AppConfig.getInstance().isFlagOn())) {
            tariffCars.setText(crewType.getTariffCars());
        } else {
            tariffCars.setText(null);
        }
    }

    private void updateImage() {
        // This reattaches the image bottom to tariff_cars, undoing a no-image layout left by an
        // earlier bind before a new load starts.
        resetPriceLayout();
        imageLoadWaitBar.setVisibility(View.VISIBLE);

        // getImageUrl must not be null, since isEmpty is called on it directly.
        if (crewType.getImageUrl().isEmpty()) {
            crewTypeImage.setVisibility(View.GONE);
            imageLoadWaitBar.setVisibility(View.GONE);
            applyPriceLayout();
        } else {
            int screenWidth = ScreenUtils.getScreenWidth();
            // The image is requested at half the screen width with a 4:3 ratio; for example, a
            // width of 1080 gives 540 x 405.
            int width = screenWidth / 2;
            int height = (int) (width * 0.75);

            Glide.with(crewTypeImage)
                    .load(crewType.getImageUrl())
                    .override(width, height)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            // A failed load switches to the no-image layout, but the image view
                            // stays visible.
                            applyPriceLayout();
                            // Returning false lets Glide carry on with its normal handling of the
                            // target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            imageLoadWaitBar.setVisibility(View.GONE);
                            return false;
                        }

                    })
                    .into(crewTypeImage);
        }
    }

    private void updateTitle() {
        if (crewType != null) {
            crewGroupName.setText(crewType.getName());
        }
    }

    public void setOnScrollStateListener(ScrollableView.OnScrollStateListener scrollStateListener) {
        this.scrollStateListener = scrollStateListener;
    }

    public CrewType getCrewType() {
        return crewType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crew_group_detail_info, container, false);
    }

    @Override
    public void onPause() {
        resumed = false;
        if (scrollStateListener != null) {
            // While paused, the listener is told the description can scroll both ways.
            scrollStateListener.onScrollStateChanged(true, true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The current state is reported as soon as the fragment resumes, without waiting for a
        // scroll.
        notifyScrollState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first, because every update in bindData writes to the view fields it
        // sets.
        bindViews(view);
        bindData();
    }

}

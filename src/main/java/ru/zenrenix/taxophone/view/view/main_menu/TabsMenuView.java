/*
 * Shows a menu strip with up to three tabs: payment method, crew requirements and pre-order time.
 * A tab is used only when its feature is on, meaning payment is enabled, requirements exist, or
 * the current order is prepaid. The constructor inflates the layout and binds the views once. Each
 * refreshMenu call, made only while the view is shown, then moves the column guidelines, enforces
 * the minimum height and fills every tab from the shared manager singletons. setSelectedTab styles
 * one tab as active through buildTabViews and updateTabColors, and taps on the tabs are forwarded
 * to the registered TabsListener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import formatting.DateFormatter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import orders.OrderManager;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;

import clients.ClientManager;

import payment.PaymentManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import lf.CrewRepository;

/**
 * Registers itself as the click listener of all three tab views, so onClick can tell the tabs
 * apart by view id. The refreshMenu override is the entry point that the surrounding menu code
 * calls to redraw the content.
 */
public class TabsMenuView extends BaseMenuView implements View.OnClickListener {

    /**
     * Receives a callback when a tab is tapped; only the tap is reported, and the receiver decides
     * what to open. Calls arrive from onClick, so they run on the UI thread like any Android
     * click.
     */
    public interface TabsListener {
        void onPaymentTabClick();
        void onRequirementsTabClick();
        void onPreOrderTabClick();
    }

    // The first set of views belongs to the selected tab, the other two are shown as inactive.
    private static class TabViews {
        /**
         * These are the slots for the tab styled as active. A slot can hold null when the order is
         * not prepaid, because buildTabViews then leaves the pre-order views out.
         */
        View selectedTab;
        View secondTab;
        View thirdTab;
        TextView selectedTitle;
        TextView secondTitle;
        TextView thirdTitle;
        ImageView selectedIcon;
        ImageView secondIcon;
        ImageView thirdIcon;
        /**
         * Every tab has two stacked icons: one tinted with the accent color and one tinted with
         * the secondary color. updateTabColors switches between them by alpha and never replaces
         * their drawables.
         */
        ImageView selectedInactiveIcon;
        ImageView secondInactiveIcon;
        ImageView thirdInactiveIcon;

        /**
         * The arguments are positional. The first of each group of three goes to the selected
         * slot, and the next two go to the second and third slots.
         */
        TabViews(View tab1, View tab2, View tab3, TextView title1, TextView title2, TextView title3,
                 ImageView icon1, ImageView icon2, ImageView icon3, ImageView unselected1, ImageView unselected2, ImageView unselected3) {
            this.selectedTab = tab1;
            this.secondTab = tab2;
            this.thirdTab = tab3;
            this.selectedTitle = title1;
            this.secondTitle = title2;
            this.thirdTitle = title3;
            this.selectedIcon = icon1;
            this.secondIcon = icon2;
            this.thirdIcon = icon3;
            this.selectedInactiveIcon = unselected1;
            this.secondInactiveIcon = unselected2;
            this.thirdInactiveIcon = unselected3;
        }
    }

    /**
     * The constraint root that contains guideline_0 and guideline_1. updateTabGuidelines clones
     * its constraints, changes the two guideline fractions and applies the result back.
     */
    private ConstraintLayout root;

    private View paymentTab;
    private TextView paymentName;
    private TextView paymentSubtitle;

    private ImageView paymentIcon;
    private ImageView paymentIconUnselected;

    /**
     * Each group switches the visibility of all views of one tab at once. updateTabGuidelines and
     * the update*View methods both write this visibility, so whichever of them runs last decides
     * it.
     */
    private Group paymentGroup;

    private View requirementsTab;
    private TextView requirementsLabel;
    private TextView requirementsCounter;

    private ImageView requirementsIcon;
    private ImageView requirementsIconUnselected;

    private Group requirementsGroup;

    private View preOrderTab;
    private TextView preOrderLabel;
    private TextView flightNumber;
    private TextView dateTime;

    private ImageView preOrderIcon;
    private ImageView preOrderIconUnselected;

    private Group preOrderGroup;

    /**
     * This is the minimum height in pixels, set through setHeight and enforced by applyMinHeight.
     * Zero means no minimum.
     */
    private int height;
    /**
     * Null until setListener is called. onClick checks for null, so taps made before then are
     * dropped without an error.
     */
    private TabsListener listener;

    public TabsMenuView(Context context) {
        super(context);

        // Inflation and binding happen here, so every view field is non-null once the constructor
        // returns, as long as the layout contains each id.
        inflateLayout();
    }

    private void inflateLayout() {
        // Passing true attaches the inflated children to this view. That is what lets the
        // findViewById calls in bindViews find them.
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_menu_full_tabs_and_button_view, this, true);

        bindViews();
    }

    private void bindViews() {
        root = findViewById(R.id.root);

        paymentIcon = findViewById(R.id.payment_type_icon);
        paymentIconUnselected = findViewById(R.id.payment_type_icon_unselected);
        paymentName = findViewById(R.id.payment_type_name);
        paymentSubtitle = findViewById(R.id.payment_type_subtitle);
        paymentTab = findViewById(R.id.payment_type_tab_view);
        // All three tabs share this view as their listener, and onClick tells them apart by id.
        paymentTab.setOnClickListener(this);
        paymentGroup = findViewById(R.id.payment_group);

        requirementsIcon = findViewById(R.id.requirements_icon);

        // The requirement icons get their tints here so they show before the first refresh.
        // updateRequirementsView sets them again, or clears them when the tab is not in use.
        requirementsIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.accent));

        requirementsIconUnselected = findViewById(R.id.requirements_icon_unselected);
        requirementsIconUnselected.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));

        requirementsCounter = findViewById(R.id.requirements_counter);
        requirementsLabel = findViewById(R.id.requirements_label);
        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsTab = findViewById(R.id.requirements_tab_view);
        requirementsTab.setOnClickListener(this);
        requirementsGroup = findViewById(R.id.requirements_group);

        preOrderIcon = findViewById(R.id.pre_order_time_icon);
        preOrderIconUnselected = findViewById(R.id.pre_order_time_icon_unselected);

        // The pre-order icons are set here only if the order is already prepaid at construction
        // time. updatePreOrderView calls setPreOrderIcons on every refresh, so an order that
        // becomes prepaid later still gets its icons.
        if (OrderManager.getInstance().isOrderPrepaid()) {
            setPreOrderIcons();
        }

        preOrderLabel = findViewById(R.id.pre_order_lable);
        preOrderLabel.setText(R.string.requirements_views_pre_order_time);

        dateTime = findViewById(R.id.date_time);
        flightNumber = findViewById(R.id.flight_number);

        preOrderTab = findViewById(R.id.pre_order_time_tab_view);
        preOrderTab.setOnClickListener(this);
        preOrderGroup = findViewById(R.id.pre_order_time_group);
    }

    /**
     * Recolors the counter's background to the accent color, but only when it is a plain
     * ColorDrawable or a GradientDrawable. Any other background type is left unchanged. The
     * drawable is changed in place, and no new background is set.
     */
    private void tintCounterBackground() {
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);

        if (requirementsCounter.getBackground() instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) requirementsCounter.getBackground();

            if (colorDrawable != null) {
                colorDrawable.setColor(accentColor);
            }
        } else if (requirementsCounter.getBackground() instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) requirementsCounter.getBackground();

            if (gradientDrawable != null) {
                gradientDrawable.setColor(accentColor);
            }
        }
    }

    /**
     * Styles the tab in the selected slot as active and the other two slots as inactive. With
     * hasAnimation, the colors and alphas move through AnimationUtils; without it, they are set at
     * once. Three colors are read: a translucent layer color for inactive backgrounds, the accent
     * color for the active title and the secondary color for inactive titles.
     */
    private void updateTabColors(TabViews tabViews, boolean hasAnimation) {
        int themeTransparentColor = ContextCompat.getColor(getContext(), R.color.tabs_transparent_layer);
        int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
        int secondaryAccentColor = ContextCompat.getColor(getContext(), R.color.secondary_accent_color);

        // The inactive icons switch at once, with no animation: hidden under the selected tab and
        // shown under the other two. The animated active icons then fade over them.
        if (tabViews.selectedInactiveIcon != null) tabViews.selectedInactiveIcon.setAlpha(0f);
        if (tabViews.secondInactiveIcon != null) tabViews.secondInactiveIcon.setAlpha(1f);
        if (tabViews.thirdInactiveIcon != null) tabViews.thirdInactiveIcon.setAlpha(1f);

        // 16777215 is fully transparent white
        if (hasAnimation) {
            // The selected tab fades from the layer color to fully clear, and its title goes from
            // the secondary color to the accent color. Its active icon fades in to full opacity
            // over the inactive icon, which is already hidden.
            AnimationUtils.animateBackgroundColor(tabViews.selectedTab, themeTransparentColor, 16777215);
            AnimationUtils.animateTextColor(tabViews.selectedTitle, secondaryAccentColor, accentColor);

            AnimationUtils.animateAlpha(tabViews.selectedIcon, 1f);
        } else {
            // In the immediate path, each view is checked for null, because the slots can be null
            // when the pre-order tab is left out.
            if (tabViews.selectedTab != null)
                tabViews.selectedTab.setBackgroundColor(16777215);

            if (tabViews.selectedTitle != null)
                tabViews.selectedTitle.setTextColor(accentColor);

            if (tabViews.selectedIcon != null)
                tabViews.selectedIcon.setAlpha(1f);
        }

        // The second and third tabs get the reverse of the selected tab's change. The background
        // goes to the layer color, the title to the secondary color, and the active icon fades out
        // so the inactive icon shows.
        if (hasAnimation) {
            AnimationUtils.animateBackgroundColor(tabViews.secondTab, 16777215, themeTransparentColor);
            AnimationUtils.animateTextColor(tabViews.secondTitle, accentColor, secondaryAccentColor);

            AnimationUtils.animateAlpha(tabViews.secondIcon, 0f);
        } else {
            if (tabViews.secondTab != null)
                tabViews.secondTab.setBackgroundColor(themeTransparentColor);

            if (tabViews.secondTitle != null)
                tabViews.secondTitle.setTextColor(secondaryAccentColor);

            if (tabViews.secondIcon != null)
                tabViews.secondIcon.setAlpha(0f);
        }

        if (hasAnimation) {
            AnimationUtils.animateBackgroundColor(tabViews.thirdTab, 16777215, themeTransparentColor);
            AnimationUtils.animateTextColor(tabViews.thirdTitle, accentColor, secondaryAccentColor);

            AnimationUtils.animateAlpha(tabViews.thirdIcon, 0f);
        } else {
            if (tabViews.thirdTab != null)
                tabViews.thirdTab.setBackgroundColor(themeTransparentColor);

            if (tabViews.thirdTitle != null)
                tabViews.thirdTitle.setTextColor(secondaryAccentColor);

            if (tabViews.thirdIcon != null)
                tabViews.thirdIcon.setAlpha(0f);
        }

        // The counter badge follows the requirements tab. It animates to the accent color when
        // that tab is selected and to the secondary color otherwise, in both the animated and the
        // immediate modes.
        if (tabViews.selectedTab != null) {
            if (tabViews.selectedTab.getId() == requirementsTab.getId()) {
                AnimationUtils.animateBackgroundColor(requirementsCounter, secondaryAccentColor, accentColor);
            } else {
                AnimationUtils.animateBackgroundColor(requirementsCounter, accentColor, secondaryAccentColor);
            }
        }
    }

    /**
     * Only ever grows the view. For example, with height 200 and a current height of 150, the
     * layout params get height 200 and a layout pass is requested. With height 0 or a current
     * height of 200 or more, nothing changes. Without layout params, nothing changes either.
     */
    private void applyMinHeight() {
        if (getHeight() < height && height != 0) {
            ViewGroup.LayoutParams params = getLayoutParams();

            if (params != null) {
                params.height = height;
                setLayoutParams(params);
                requestLayout();
            }
        }
    }

    /**
     * Reads the three feature flags and moves the two guidelines to fit the combination that is
     * on. Each tab group is set to visible, invisible or gone to match. Invisible keeps a view's
     * space in the layout, and gone removes it.
     */
    private void updateTabGuidelines() {
        ConstraintSet set = new ConstraintSet();

        boolean paymentTabExisted = PaymentManager.getInstance().isPaymentEnabled();
        boolean requirementTabExisted = CrewRepository.getInstance().hasRequirements();
        boolean preOrderTabExisted = OrderManager.getInstance().isOrderPrepaid();

        // Cloning copies the root's current constraints, so applying the set later changes only
        // the two guideline fractions set below.
        set.clone(root);

        // When all three features are on, the guidelines split the width into thirds at 0.333 and
        // 0.666.
        if (paymentTabExisted && requirementTabExisted && preOrderTabExisted) {
            set.setGuidelinePercent(R.id.guideline_0, 0.333f);
            set.setGuidelinePercent(R.id.guideline_1, 0.666f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderGroup.setVisibility(View.VISIBLE);
        } else if (requirementTabExisted && paymentTabExisted) {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 1f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderGroup.setVisibility(View.INVISIBLE);

        } else if (requirementTabExisted && preOrderTabExisted) {
            set.setGuidelinePercent(R.id.guideline_0, 0.5f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.VISIBLE);
            preOrderGroup.setVisibility(View.VISIBLE);

        } else if (paymentTabExisted && preOrderTabExisted) {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.5f);

            paymentGroup.setVisibility(View.VISIBLE);
            requirementsGroup.setVisibility(View.INVISIBLE);
            preOrderGroup.setVisibility(View.VISIBLE);
        } else {
            set.setGuidelinePercent(R.id.guideline_0, 0f);
            set.setGuidelinePercent(R.id.guideline_1, 0.1f);

            paymentGroup.setVisibility(View.GONE);
            requirementsGroup.setVisibility(View.GONE);

            preOrderGroup.setVisibility(View.GONE);
        }

        // Applying the set changes the root's constraints; the layout is then requested again so
        // the new positions take effect.
        set.applyTo(root);
        requestLayout();
    }

    /**
     * Returns null when there is no client info or no payment options. A non-family client gets
     * the default card. A family client gets the card that findCard resolves from the owner id and
     * the family card id.
     */
    private PaymentCard getUsedBankCard() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        if (clientInfo == null) {
            return null;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();

        if (paymentOptions == null) {
            return null;
        }

        if (!clientInfo.isFamily()) {
            return paymentOptions.getDefaultCard();
        }

        return paymentOptions.findCard(clientInfo.getOwnerId(), clientInfo.getFamilyCardId());
    }

    /**
     * Fills the payment tab for the selected payment type. Each branch sets the icon size, both
     * icon tints, the name, the subtitle and the scale type, so any field a branch leaves out
     * keeps its value from the last refresh.
     */
    private void updatePaymentView() {
        // The tab is cleared and made invisible when payment is off or fewer than two features are
        // on. This applies even though updateTabGuidelines may have just marked the group as gone.
        if (!PaymentManager.getInstance().isPaymentEnabled() || hasFewerThanTwoFeatures()) {
            paymentIcon.setImageDrawable(null);
            paymentIconUnselected.setImageDrawable(null);
            paymentName.setText(null);
            paymentSubtitle.setText(null);
            paymentGroup.setVisibility(View.INVISIBLE);

            return;
        }

        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();

        // Only when neither the client nor the payment options offer any method does the tab show
        // the no-payments message. It returns before the visibility line below, so the group keeps
        // whatever visibility updateTabGuidelines gave it.
        if (!PaymentManager.getInstance().hasPaymentMethods(clientInfo)
                && !PaymentManager.getInstance().getPaymentOptions().hasPaymentMethods()) {
            paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.secondary_accent_color));
            paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_no_payments, R.color.accent));
            paymentName.setText(R.string.no_payments_available_msg);
            paymentSubtitle.setText(null);

            return;
        }

        paymentGroup.setVisibility(View.VISIBLE);

        // The switch is on the type string. A value that matches no case changes nothing after the
        // group is made visible.
        switch (PaymentManager.getInstance().getPaymentOptions().getSelectedPaymentType()) {
            case "cash": {
                // Every branch except "gpay" resets the icon to normal size, which undoes the
                // larger size the "gpay" branch may have set on an earlier refresh.
                setImageLayout(false);
                paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash_small, R.color.accent));
                paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_cash_small, R.color.secondary_accent_color));
                paymentName.setText(R.string.statistics_cash_text);
                paymentSubtitle.setText(null);
                paymentSubtitle.setVisibility(View.INVISIBLE);

                paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                break;
            }
            // For a card, the icon depends on the card in use, and the name and subtitle depend on
            // the client type.
            case "card": {
                setImageLayout(false);
                PaymentCard bankCard = getUsedBankCard();

                // For a recognised card brand, the active icon shows the drawable untinted and
                // only the inactive copy is tinted. Any other card, or no card at all, uses the
                // generic card icon in both tints.
                if (bankCard != null) {
                    if (bankCard.isVisa()) {
                        paymentIcon.setImageResource(R.drawable.ic_visa);
                        paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_visa, R.color.secondary_accent_color));
                    } else if (bankCard.isMasterCard()) {
                        paymentIcon.setImageResource(R.drawable.ic_mastercard);
                        paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_mastercard, R.color.secondary_accent_color));
                    } else {
                        paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.accent));
                        paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                    }
                } else {
                    paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.accent));
                    paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_bank_card, R.color.secondary_accent_color));
                }

                // Without client info, the name and subtitle keep their previous values, apart
                // from the card-number rule below.
                if (clientInfo != null) {
                    switch (clientInfo.getClientType()) {
                        case ENTITY:
                            paymentName.setText(R.string.activity_balance_item_client_type_entity);
                            if (bankCard != null) {
                                paymentSubtitle.setText(bankCard.getTitle());
                            } else {
                                paymentSubtitle.setText(null);
                            }
                            paymentSubtitle.setVisibility(View.VISIBLE);
                            break;
                        default:
                            // The family label is shown when a family card is in use, or when the
                            // client has a family and family mode is on. Otherwise the individual
                            // label is shown.
                            if (isFamilyCardUsed() || (hasFamilyAccount() && isFamilyModeEnabled())) {
                                paymentName.setText(R.string.nav_item_favorites_family_msg);
                            } else {
                                paymentName.setText(R.string.activity_balance_item_client_type_individual);
                            }
                            paymentSubtitle.setVisibility(View.VISIBLE);
                            if (bankCard != null) {
                                paymentSubtitle.setText(bankCard.getTitle());
                            } else {
                                paymentSubtitle.setText(null);
                            }
                            break;
                    }
                }

                // This check runs after the client-type switch, so when the setting hides card
                // numbers it overrides the card title written above.
                if (AppConfig.getInstance().isCardNumberHidden()) {
                    paymentSubtitle.setVisibility(View.INVISIBLE);
                    paymentSubtitle.setText(null);
                }

                paymentIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                paymentIconUnselected.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                break;
            }
            case "gpay": {
                // Only this branch enlarges the icon, and the center-crop scaling below fills the
                // larger frame. The inactive copy is drawn on a white background.
                setImageLayout(true);
                paymentIcon.setImageResource(R.drawable.ic_google_pay_mark_800_gray);

                Drawable gPayUnselectedDrawable = BitmapUtils.getTintedDrawableWithBackground(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.secondary_accent_color,
                        Color.parseColor("#FFFFFF")
                );

                paymentIconUnselected.setImageDrawable(gPayUnselectedDrawable);

                paymentName.setText("Google Pay");
                paymentSubtitle.setText(null);
                paymentSubtitle.setVisibility(View.INVISIBLE);

                paymentIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                paymentIconUnselected.setScaleType(ImageView.ScaleType.CENTER_CROP);

                break;
            }
            case "qr": {
                setImageLayout(false);
                paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_small, R.color.accent));
                paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_qr_small, R.color.secondary_accent_color));
                paymentName.setText(R.string.select_payment_options_qr_title);
                paymentSubtitle.setText(null);
                paymentSubtitle.setVisibility(View.INVISIBLE);

                paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconUnselected.setScaleType(ImageView.ScaleType.CENTER);
                break;
            }
            // Both cashless types share this branch. The icon depends on the account kind, and the
            // subtitle shows the account description.
            case "cashless_n_cash":
            case "cashless": {
                setImageLayout(false);

                // When the account is neither business nor individual, or there is no client info,
                // both icons keep the drawables left from the last refresh.
                if (isBusinessAccount()) {
                    paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.accent));
                    paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_acc_business_large, R.color.secondary_accent_color));
                } else if (isIndividualAccount()) {
                    paymentIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.accent));
                    paymentIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_individual, R.color.secondary_accent_color));
                }

                if (clientInfo != null) {
                    paymentSubtitle.setText(clientInfo.getAccountDescription());
                    paymentSubtitle.setVisibility(View.VISIBLE);

                    switch (clientInfo.getClientType()) {
                        case ENTITY:
                            paymentName.setText(R.string.activity_balance_item_client_type_entity);
                            break;
                        default: {
                            // The family label is shown for a family member, or for a family owner
                            // while family mode is on. Other non-entity clients get the individual
                            // label.
                            if ((clientInfo.isFamilyOwner() && isFamilyModeEnabled()) || clientInfo.isFamily()) {
                                paymentName.setText(R.string.nav_item_favorites_family_msg);
                            } else {
                                paymentName.setText(R.string.activity_balance_item_client_type_individual);
                            }
                            break;
                        }
                    }
                } else {
                    // Without client info, the subtitle holds the individual label, and the name
                    // and the subtitle's visibility stay as they were.
                    paymentSubtitle.setText(R.string.activity_balance_item_client_type_individual);
                }

                paymentIcon.setScaleType(ImageView.ScaleType.CENTER);
                paymentIconUnselected.setScaleType(ImageView.ScaleType.CENTER);

                break;
            }
        }
    }

    /**
     * Fills the requirements tab. When requirements are absent, or fewer than two features are on,
     * the label, icons and counter are cleared and the group is made invisible. Otherwise the
     * label and icons are restored, and the counter shows how many requirements the selected crew
     * type has.
     */
    private void updateRequirementsView() {
        if (!CrewRepository.getInstance().hasRequirements() || hasFewerThanTwoFeatures()) {
            requirementsCounter.setText(null);
            requirementsLabel.setText(null);
            requirementsIcon.setImageDrawable(null);
            requirementsIconUnselected.setImageDrawable(null);
            requirementsGroup.setVisibility(View.INVISIBLE);
            requirementsCounter.setVisibility(View.INVISIBLE);

            return;
        }

        requirementsLabel.setText(R.string.requirements_views_list_title);
        requirementsIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.accent));
        requirementsIconUnselected.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_requirements, R.color.secondary_accent_color));
        requirementsGroup.setVisibility(View.VISIBLE);

        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();

        // Without a selected crew type, the method returns after showing the tab, and the counter
        // keeps its text and visibility from the last refresh.
        if (crewType == null) {
            return;
        }

        List<Requirement> requirements = CrewRepository.getInstance().getRequirements(crewType);

        if (requirements == null || requirements.isEmpty()) {
            requirementsCounter.setVisibility(View.INVISIBLE);
            requirementsCounter.setText(null);
        } else {
            // The counter shows the list size; for example, three requirements display "3". The
            // background is tinted again each time before the badge is shown.
            String count = String.valueOf(requirements.size());

            requirementsCounter.setText(count);
            tintCounterBackground();
            requirementsCounter.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the accent-tinted active icon and the secondary-tinted inactive icon for the pre-order
     * tab. Both bindViews and updatePreOrderView call this method.
     */
    private void setPreOrderIcons() {
        preOrderIcon.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.accent));
        preOrderIconUnselected.setImageDrawable(
                BitmapUtils.getTintedDrawable(R.drawable.ic_pre_order, R.color.secondary_accent_color));
    }

    /**
     * Fills the pre-order tab from the current order form. When the order is not prepaid, or fewer
     * than two features are on, the date, flight number and label are cleared and the group is
     * made invisible.
     */
    private void updatePreOrderView() {
        OrderManager orderManager = OrderManager.getInstance();

        if (!orderManager.isOrderPrepaid() || hasFewerThanTwoFeatures()) {
            dateTime.setText(null);
            flightNumber.setText(null);
            preOrderLabel.setText(null);
            dateTime.setVisibility(View.INVISIBLE);
            preOrderGroup.setVisibility(View.INVISIBLE);

            return;
        }

        preOrderLabel.setText(R.string.requirements_views_pre_order_time);
        setPreOrderIcons();

        OrderForm orderForm = orderManager.getOrderForm();

        // Only an explicit TRUE counts as immediate. False or null is treated as a scheduled
        // order, and the order time is shown.
        if (!Boolean.TRUE.equals(orderForm.isImmediate())) {
            Date date = orderForm.getOrderTime();
            // The date is formatted as day.month hours:minutes; for example, 5 March at 14:07
            // becomes "05.03 14:07".
            String string = DateFormatter.getInstance().format(date, "dd.MM HH:mm");
            dateTime.setText(string);

            dateTime.setVisibility(View.VISIBLE);

            // The flight number is shown only when the rating flag is on and the form has a
            // non-empty flight number. Otherwise it is cleared and hidden.
            if (orderManager.isRatingEnabled() && !TextUtils.isEmpty(orderForm.getFlightNumber())) {
                flightNumber.setText(orderForm.getFlightNumber());
                flightNumber.setVisibility(View.VISIBLE);
            } else {
                flightNumber.setText(null);
                flightNumber.setVisibility(View.INVISIBLE);
            }
        } else {
            dateTime.setText(null);
            dateTime.setVisibility(View.INVISIBLE);

            flightNumber.setText(null);
            flightNumber.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sizes the active payment icon to the icon_size dimension, or to 1.4 times that size when
     * isBigImage is true. For example, with a 40 px dimension the big size is 56 px. The local
     * height shadows the field of the same name, so the minimum height is not touched here.
     */
    private void setImageLayout(boolean isBigImage) {
        int width, height;
        ViewGroup.MarginLayoutParams params;

        params = (ViewGroup.MarginLayoutParams) paymentIcon.getLayoutParams();

        height = (int) (getResources().getDimension(R.dimen.icon_size) * (isBigImage ? 1.4f : 1.0));
        params.height = height;

        width = (int) (getResources().getDimension(R.dimen.icon_size) * (isBigImage ? 1.4f : 1.0));
        params.width = width;

        // A large icon gets the small top margin and a normal icon gets the medium one, which
        // offsets the extra size.
        params.topMargin = isBigImage ? (int) getResources().getDimension(R.dimen.small_margin) : (int) getResources().getDimension(R.dimen.medium_margin);
        paymentIcon.setLayoutParams(params);
        // Only the active icon's layout params change; the inactive icon is just asked to lay out
        // again.
        paymentIcon.requestLayout();
        paymentIconUnselected.requestLayout();
    }

    /**
     * Skips everything while the view is not shown; Android's isShown requires this view and all
     * its ancestors to be visible and attached. The guidelines and the minimum height are applied
     * before the tab contents.
     */
    @Override
    public void refreshMenu() {
        if (!isShown()) {
            return;
        }

        // This order matters. The update*View calls run after updateTabGuidelines and can override
        // the group visibility it set, for example turning gone into invisible.
        updateTabGuidelines();
        applyMinHeight();

        updatePaymentView();
        updateRequirementsView();
        updatePreOrderView();
    }

    /**
     * Returns true when at least two of the three feature flags are on. The check for all three is
     * also met by each pairwise check after it, so the result is the same as the negation of
     * hasFewerThanTwoFeatures.
     */
    public boolean hasAtLeastTwoFeatures() {
        boolean paymentTabExisted = PaymentManager.getInstance().isPaymentEnabled();
        boolean requirementTabExisted = CrewRepository.getInstance().hasRequirements();
        boolean preOrderTabExisted = OrderManager.getInstance().isOrderPrepaid();

        if (paymentTabExisted && requirementTabExisted && preOrderTabExisted) {
            return true;
        } else if (paymentTabExisted && requirementTabExisted) {
            return true;
        } else if (requirementTabExisted && preOrderTabExisted) {
            return true;
        } else if (paymentTabExisted && preOrderTabExisted) {
            return true;
        }

        return false;
    }

    /**
     * Counts the enabled features and returns true for zero or one. Each update*View method uses
     * it to clear its tab when the strip would show a single feature.
     */
    public boolean hasFewerThanTwoFeatures() {
        boolean paymentTabExisted = PaymentManager.getInstance().isPaymentEnabled();
        boolean requirementTabExisted = CrewRepository.getInstance().hasRequirements();
        boolean preOrderTabExisted = OrderManager.getInstance().isOrderPrepaid();

        int count = 0;

        if (paymentTabExisted) {
            count++;
        }

        if (requirementTabExisted) {
            count++;
        }

        if (preOrderTabExisted) {
            count++;
        }

        return count < 2;
    }

    @Override
    public void onClick(View v) {
        // Each tab id is sent to its own callback. Ids of other views fall through without effect.
        switch (v.getId()) {
            case R.id.payment_type_tab_view: {
                if (listener != null) {
                    listener.onPaymentTabClick();
                }
                break;
            }
            case R.id.requirements_tab_view: {
                if (listener != null) {
                    listener.onRequirementsTabClick();
                }
                break;
            }
            case R.id.pre_order_time_tab_view: {
                if (listener != null) {
                    listener.onPreOrderTabClick();
                }
                break;
            }
        }
    }

    /**
     * This only stores the value; it takes effect on the next refreshMenu through applyMinHeight.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setListener(TabsListener listener) {
        this.listener = listener;
    }

    /**
     * Maps a tab id to slot order: 1 puts payment first, 0 puts requirements first, and any other
     * value puts pre-order first. When the order is not prepaid, every pre-order slot is null,
     * including the selected slot in the default case.
     */
    private TabViews buildTabViews(final int selectedViewId) {
        boolean isPreOrderPrepaid = OrderManager.getInstance().isOrderPrepaid();

        switch (selectedViewId) {
            // Payment is selected, and requirements and pre-order are inactive.
            case 1:
                return new TabViews(paymentTab, requirementsTab, isPreOrderPrepaid ? preOrderTab : null,
                        paymentName, requirementsLabel, isPreOrderPrepaid ? preOrderLabel : null, paymentIcon,
                        requirementsIcon, isPreOrderPrepaid ? preOrderIcon : null, paymentIconUnselected,
                        requirementsIconUnselected, isPreOrderPrepaid ? preOrderIconUnselected : null);
            // Requirements are selected, and payment and pre-order are inactive.
            case 0:
                return new TabViews(requirementsTab, paymentTab, isPreOrderPrepaid ? preOrderTab : null,
                        requirementsLabel, paymentName, isPreOrderPrepaid ? preOrderLabel : null, requirementsIcon,
                        paymentIcon, isPreOrderPrepaid ? preOrderIcon : null, requirementsIconUnselected,
                        paymentIconUnselected, isPreOrderPrepaid ? preOrderIconUnselected : null);
            // Pre-order is selected, and requirements and payment are inactive.
            default:
                return new TabViews(isPreOrderPrepaid ? preOrderTab : null, requirementsTab, paymentTab,
                        isPreOrderPrepaid ? preOrderLabel : null, requirementsLabel, paymentName, isPreOrderPrepaid ? preOrderIcon : null,
                        requirementsIcon, paymentIcon, isPreOrderPrepaid ? preOrderIconUnselected : null,
                        requirementsIconUnselected,
                        paymentIconUnselected);
        }

    }
    /**
     * Index 0 prefers the requirements tab and falls back to payment, or returns without change
     * when neither is on. Index 1 prefers payment and falls back to pre-order. Index 2 selects
     * pre-order only when the order is prepaid. Any other index does nothing. The change is always
     * animated.
     */
    public void setSelectedTab(int index) {
        boolean paymentTabExisted = PaymentManager.getInstance().isPaymentEnabled();
        boolean requirementTabExisted = CrewRepository.getInstance().hasRequirements();
        boolean preOrderTabExisted = OrderManager.getInstance().isOrderPrepaid();

        TabViews tabViews = null;

        switch (index) {
            case 0: {
                if (requirementTabExisted) {
                    tabViews = buildTabViews(0);
                } else if (paymentTabExisted) {
                    tabViews = buildTabViews(1);
                } else {
                    return;
                }

                break;
            }
            case 1: {
                if (paymentTabExisted) {
                    tabViews = buildTabViews(1);
                } else {
                    // When payment is off, the pre-order ordering is used whether or not the order
                    // is prepaid, so its selected slot is null when the order is not prepaid.
                    tabViews = buildTabViews(2);
                }

                break;
            }
            case 2: {
                if (preOrderTabExisted) {
                    tabViews = buildTabViews(2);
                } else {
                    return;
                }

                break;
            }
            default:
                return;
        }

        updateTabColors(tabViews, true);
    }

    /**
     * Each of these helpers reads the client info again on every call and returns false when it is
     * null.
     */
    private boolean isBusinessAccount() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isBusiness();
    }

    private boolean isIndividualAccount() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isIndividual();
    }

    private boolean hasFamilyAccount() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.hasFamily();
    }

    /**
     * Unlike the other helpers, this one depends only on the client manager's family flag and not
     * on the client info.
     */
    private boolean isFamilyModeEnabled() {
        return ClientManager.getInstance().isFamilyEnabled();
    }

    /**
     * True only for a family member whose client info holds a non-null family card id.
     */
    private boolean isFamilyCardUsed() {
        ClientInfo clientInfo = ClientManager.getInstance().getClientInfo();
        return clientInfo != null && clientInfo.isFamily() && clientInfo.getFamilyCardId() != null;
    }
}

/*
 * Shows a rating screen for a finished order: the user picks 0 to 5 stars, toggles feedback chips,
 * attaches photos and can put the assigned driver on a black or favourite list. onViewCreated
 * binds the views and builds the chip and photo lists, and onResume installs the rating listener
 * and restores the comment text. Each star change runs through applyRatingSelection, which clears
 * stored feedback when the star group changes, rebuilds the chips, shows or hides the list button
 * and saves the rating. Selected feedback and the rating live in the OrderManager singleton, and
 * photos live in FeedbackPhotoStore as two parallel lists of names and paths. setOrderItem and
 * setListType belong before the view is created, and the photo methods need the adapter that
 * onViewCreated makes.
 */
package app.orderfeedback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import orders.OrderManager;

import dialogs.AddDriverToBlackDialog;
import dialogs.AddDriverToWhiteDialog;

import photos.FeedbackPhotoStore;
import analytics.Analytics;
import screen.ScreenUtils;
import lf.CrewRepository;
import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import settings.AppSettings;
import crew.Crew;
import choices.OrderChoice;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.adapters.FinishOrderChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.PhotosAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;

import base.BaseFragment;

/**
 * Registered with its PhotosAdapter in setupPhotosList, so photo taps and remove requests come
 * back through onPhotoClicked and onPhotoRemoveRequested.
 */
public class OrderFeedbackFragment extends BaseFragment implements PhotosAdapter.PhotosListener {
    /**
     * Whole-star value last taken from the bar, where 0 means no stars; setupChoiceList,
     * setupRatingState and updateCommentText read it, and applyRatingSelection saves it to
     * OrderManager.
     */
    private int rating = 0;
    /**
     * Compared only against "black", "favourite" and "usual"; stays null until setListType or
     * loadListType sets it.
     */
    private String listType;
    /**
     * Star value of the previous applyRatingSelection call, -1 before the first one; it decides
     * whether stored feedback is cleared when the user moves to another star group.
     */
    private int lastRating = -1;
    /**
     * Once true, setupRatingState no longer replaces the comment with the default prompt.
     */
    private boolean ratingChanged;
    /**
     * While false, the choice list's touch listener claims any drag in progress and its empty
     * onTouchEvent ignores it; applyRatingSelection sets it true on every rating.
     */
    private boolean choiceLocked;
    /**
     * Star value of the latest applyRatingSelection call, -1 after reset; onChoiceClicked rebuilds
     * the fixed choices for this value.
     */
    private int pendingRating = -1;
    /**
     * When set, rating touches, chip toggles, comment requests and the list button do nothing.
     */
    private boolean readOnly;
    private OrdersHistoryItem orderItem;
    private FeedbackListener listener;
    private PhotosAdapter photosAdapter;
    private FinishOrderChoiceAdapter choiceAdapter;

    private RatingBar ratingBar;
    private TextView commentText;
    private TextView actionButton;
    private RecyclerView choiceRecycler;
    private TextView addPhotoButton;
    private RecyclerView selectedPhotosRecycler;
    private LinkToOtherOptionView commentLink;
    private Button sendCommentButton;

    /**
     * Choice titles are string resource ids; each known title maps to its icon, and any other
     * title gives 0, which is passed on as the item's icon id.
     */
    private int iconForChoice(int textResId) {
        return switch (textResId) {
            case R.string.finish_order_choice_0_bad_msg ->
                    R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_0_good_msg ->
                    R.drawable.ic_good_driving;
            case R.string.finish_order_choice_1_bad_msg ->
                    R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_1_good_msg ->
                    R.drawable.ic_good_driver;
            case R.string.finish_order_choice_2_bad_msg ->
                    R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_2_good_msg ->
                    R.drawable.ic_good_salon;
            case R.string.finish_order_choice_3_bad_msg ->
                    R.drawable.ic_bad_music;
            case R.string.finish_order_choice_3_good_msg ->
                    R.drawable.ic_good_music;
            default -> 0;
        };
    }

    /**
     * Pairs name i with path i from the store's two lists. If either list is null or their sizes
     * differ, the result is empty, so no photos are shown. Entries with a null or empty name or
     * path are skipped, so names [a, "", c] with paths [p1, p2, p3] give (a, p1) and (c, p3).
     */
    private List<Pair<String, String>> getFeedbackPairs() {
        List<String> desc = FeedbackPhotoStore.getInstance().getPhotoNames();
        List<String> images = FeedbackPhotoStore.getInstance().getPhotoPaths();
        List<Pair<String, String>> out = new ArrayList<>();
        if (desc == null || images == null || desc.size() != images.size()) return out;

        int count = images.size();
        for (int i = 0; i < count; i++) {
            String name = desc.get(i);
            String path = images.get(i);
            if (name != null && !name.isEmpty() && path != null && !path.isEmpty()) {
                out.add(new Pair<>(name, path));
            }
        }
        return out;
    }

    // 0-2 stars share one set of choices, 3 stars has its own, 4-5 stars share another
    private List<OrderChoice> getChoicesForRating(int rating) {
        return switch (rating) {
            case 0, 1, 2 -> OrderManager.getInstance().getBadChoices();
            case 3 -> OrderManager.getInstance().getNeutralChoices();
            case 4, 5 -> OrderManager.getInstance().getGoodChoices();
            // Any value outside 0 to 5, such as the -1 that pendingRating holds after reset,
            // yields null, which toChoiceItems passes through as null.
            default -> null;
        };
    }

    /**
     * Uses the crew type of the order's assigned crew, or the currently selected type when the
     * order has none. It keeps only the requirements that the repository flags for this star
     * value, and a null list from the repository becomes an empty one so that callers can test
     * isEmpty.
     */
    private List<Requirement> getRequirementsForRating(int rating) {
        CrewType crewType = (orderItem != null && orderItem.getAssignedCrew() != null)
                ? CrewTypeManager.getInstance().getCrewType(orderItem.getAssignedCrew().getCrewTypeId())
                : CrewTypeManager.getInstance().getSelectedType();

        List<Requirement> attrs = CrewRepository.getInstance()
                .getRequirements(crewType);

        if (attrs == null) { return new ArrayList<>(); }

        List<Requirement> filtered = new ArrayList<>();
        Requirement.Rating requirementRating = Requirement.Rating.fromInteger(rating);

        for (Requirement attr : attrs) {
            if (attr == null) continue;
            if (attr.isUseAttrForRating(requirementRating)) filtered.add(attr);
        }
        return filtered;
    }

    /**
     * Returns the store paths that are not in the filter, so paths [p1, p2, p3] with filter [p2]
     * give [p1, p3]. A null or empty filter gives an empty list, which marks no photo as
     * unselected.
     */
    private List<String> getUnselectedPhotos(List<String> selectionFilter) {
        List<String> out = new ArrayList<>();
        List<String> allImages = FeedbackPhotoStore.getInstance().getPhotoPaths();

        if (selectionFilter == null || selectionFilter.isEmpty() || allImages == null || allImages.isEmpty()) { return out; }

        for (String p : allImages) {
            if (p == null || p.isEmpty()) continue;
            if (selectionFilter.contains(p)) continue;
            out.add(p);
        }
        return out;
    }

    private void hideAddPhotoViews() {
        addPhotoButton.setVisibility(View.GONE);
        selectedPhotosRecycler.setVisibility(View.GONE);
    }

    /**
     * A tap goes to onAddPhotoClick, which asks the listener to add a photo.
     */
    private void setupAddPhotoButton() {
        addPhotoButton.setText(R.string.order_statistics_add_photo);
        addPhotoButton.setOnClickListener(this::onAddPhotoClick);
    }

    private void loadListType() {
        // "usual" is used when the order has no assigned crew. A list type set earlier (the
        // crew's, or the one the user chose) stays when the view is made again.
        if (listType == null || getCrew() == null) {
            listType = getCrew() != null ? getCrew().getListType() : "usual";
        }
    }

    /**
     * Builds the chip adapter for the current rating in one of two modes: requirement attributes
     * when OrderManager enables requirement feedback, and the fixed bad, neutral or good choices
     * otherwise.
     */
    private void setupChoiceList() {
        choiceAdapter = new FinishOrderChoiceAdapter();

        boolean hasChoices;
        List<FinishOrderChoiceAdapter.ChoiceItem> items;
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isRequirementsFeedbackEnabled()) {
            // Reuses the requirement list held by OrderManager when its stored rating matches this
            // one, so selections survive the view being made again; otherwise it loads fresh
            // requirements for the rating. The result is then written back as the current list.
            List<Requirement> selected = (orderManager.getFeedbackRating() == rating && orderManager.getFeedbackRequirements(true) != null)
                    ? orderManager.getFeedbackRequirements(true)
                    : getRequirementsForRating(rating);
            if (selected == null) { selected = new ArrayList<>(); }
            hasChoices = !selected.isEmpty();
            orderManager.setFeedbackRequirements(selected, true);
            items = toRequirementItems(selected);
        } else {
            List<OrderChoice> choices = getChoicesForRating(rating);
            // In choice mode the list stays hidden at 0 stars even when choices exist.
            hasChoices = !choices.isEmpty() && rating != 0;
            items = toChoiceItems(choices);
        }

        choiceAdapter.setItems(items);
        // onActionClick reads this tag to decide between the black list and the favourite list.
        actionButton.setTag(rating);
        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(lm);
        // INVISIBLE keeps the list's space in the layout, so the views below do not move when
        // chips appear later.
        choiceRecycler.setVisibility(hasChoices ? View.VISIBLE : View.INVISIBLE);
        choiceAdapter.setNeutralRatingMode(rating == 3);
        choiceAdapter.refresh();
        choiceAdapter.setOnItemClickListener(pos -> onChoiceClicked(orderManager, pos));

        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only a drag in progress is considered; taps always reach the chips.
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) { return !choiceLocked; }
                return false;
            }
        });
    }

    private void setupCommentLink() {
        commentLink.setTitle(R.string.order_comment_title);
        commentLink.setSubtitle(null);
        commentLink.setIcon(BitmapUtils.getDrawable(R.drawable.ic_user_comment));
        commentLink.getClickable().setOnClickListener(this::onCommentClick);
    }

    /**
     * The button uses the referral-code label, and a tap only forwards to the listener's
     * onReferralCheckRequested.
     */
    private void setupSendButton() {
        sendCommentButton.setText(R.string.fragment_referral_code_checked_button);
        sendCommentButton.setOnClickListener(this::onReferralClick);
    }

    /**
     * Starts collapsed at scale 0 and GONE; animateView later scales it to 1 over 250 ms.
     */
    private void setupActionButton() {
        actionButton.setScaleX(0);
        actionButton.setScaleY(0);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(this::onActionClick);
    }

    /**
     * Must run before the other setup methods, since all of them use these fields.
     */
    private void bindViews(View root) {
        ratingBar = root.findViewById(R.id.finish_order_rating);
        commentText = root.findViewById(R.id.finish_order_rating_comment);
        actionButton = root.findViewById(R.id.universal_button);
        choiceRecycler = root.findViewById(R.id.choice_recycler);
        addPhotoButton = root.findViewById(R.id.order_statistics_add_photo);
        selectedPhotosRecycler = root.findViewById(R.id.order_statistics_selected_photos);
        sendCommentButton = root.findViewById(R.id.finish_order_comment_send);
        commentLink = root.findViewById(R.id.finish_order_comment_link);
    }

    /**
     * Posted by reset so the bar shows rating 0 once the message queue reaches it.
     */
    private void applyRating() { ratingBar.setRating(rating); }

    /**
     * A null path with isAdd true tells the listener to start adding a photo; the analytics event
     * is logged only when a listener exists.
     */
    private void onAddPhotoClick(View v) {
        if (listener == null) return;
        listener.onPhotoAction(null, true);
        trackAddPhoto();
    }

    /**
     * Toggles the tapped chip's selection in OrderManager and redraws the chips from the stored
     * state.
     */
    private void onChoiceClicked(OrderManager orderManager, int position) {
        if (readOnly) return;

        if (orderManager.isRequirementsFeedbackEnabled()) {
            // In requirement mode the position is taken as an index into OrderManager's stored
            // requirement list; the flag is flipped and written back.
            List<Requirement> list = orderManager.getFeedbackRequirements(true);
            if (list == null || list.size() <= position) return;
            Requirement attr = list.get(position);
            if (attr == null) return;
            attr.setSelectedFeedback(!attr.isSelectedFeedback());
            orderManager.updateFeedbackRequirement(attr, true);
            choiceAdapter.setItems(toRequirementItems(list));
        } else {
            List<FinishOrderChoiceAdapter.ChoiceItem> items = choiceAdapter.getItems();
            if (items == null || items.size() < position) return;

            FinishOrderChoiceAdapter.ChoiceItem choice = items.get(position);
            // In choice mode a fresh OrderChoice with the same title is used, and OrderManager's
            // hasFeedbackChoice decides whether it is added or removed.
            OrderChoice orderChoice = new OrderChoice(choice.getTitle());

            if (orderManager.hasFeedbackChoice(orderChoice, true)) {
                orderChoice.setSelected(false);
                orderManager.removeFeedbackChoice(orderChoice, true);
            } else {
                orderChoice.setSelected(true);
                orderManager.addFeedbackChoice(orderChoice, true);
            }

            // The items are rebuilt for the star value of the latest selection, so their selected
            // marks come from the updated stored choices.
            List<OrderChoice> choices = getChoicesForRating(pendingRating);
            choiceAdapter.setItems(toChoiceItems(choices));
        }

        choiceAdapter.refresh();
    }

    private void onCommentClick(View v) {
        if (listener != null && !readOnly) listener.onCommentRequested(orderItem);
    }

    private void onReferralClick(View v) {
        if (listener != null) listener.onReferralCheckRequested();
    }

    /**
     * With 1 or 2 stars the button works on the black list, and with 4 or 5 on the favourite list.
     * If the driver is not yet in that list, a confirm dialog runs the toggle; if the driver is
     * already there, the toggle runs at once and returns listType to "usual". For example, tag 2
     * with listType "usual" opens the dialog, and confirming sets "black". Tags 0 and 3 do
     * nothing.
     */
    private void onActionClick(View v) {
        if (readOnly) return;
        Object tag = v.getTag();
        if (tag == null) return;

        try {
            // The tag is stored as an Integer, so toString gives its digits; a tag that is not
            // numeric raises NumberFormatException, which goes to ErrorHandlers.
            switch (Integer.parseInt(tag.toString())) {
                case 1:
                case 2:
                    if (!listType.equals("black")) showAddBlackDialog();
                    else toggleBlack();
                    break;
                case 4:
                case 5:
                    if (!listType.equals("favourite")) showAddWhiteDialog();
                    else toggleFavourite();
                    break;
                default:
                    break;
            }
        } catch (NumberFormatException e) {
            ErrorHandlers.getInstance().handle(e);
        }
    }

    /**
     * Posted by updateCommentText so the bar is set from rating after the current pass has
     * finished.
     */
    private void applyRatingDeferred() {
        ratingBar.setRating(rating);
    }

    /**
     * Used when neither the black list nor favourites is enabled, so the comment only switches
     * between good (4 or more) and bad text. A fractional value is rounded up, so 3.5 becomes 4
     * stars.
     */
    private void onLowRatingChanged(RatingBar bar, float value, boolean fromUser) {
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();
        if (rating >= 4) commentText.setText(AppSettings.getInstance().getGoodRatingComment());
        else commentText.setText(AppSettings.getInstance().getBadRatingComment());

        applyRatingSelection((int) value);
    }

    /**
     * Used when either list feature is enabled. At 5 stars it adds the favourite comment on a new
     * line when favourites are on and the driver is already in the favourite list.
     */
    private void onHighRatingChanged(RatingBar bar, float value, boolean fromUser) {
        ratingChanged = true;
        bar.setRating((float) Math.ceil(value));
        rating = (int) bar.getRating();

        int star = (int) value;
        if (star == 5) {
            String msg = AppSettings.getInstance().getGoodRatingComment();
            if (AppSettings.getInstance().isFavouritesEnabled() && listType.equals("favourite")) { msg += "\n" + AppSettings.getInstance().getFavouriteComment(); }
            commentText.setText(msg);
        } else if (star == 4) commentText.setText(AppSettings.getInstance().getGoodRatingComment());
        else if (star < 4) commentText.setText(AppSettings.getInstance().getBadRatingComment());

        applyRatingSelection((int) value);
    }

    private static void hideView(View v) { v.setVisibility(View.GONE); }

    private void scrollChoiceTo(int target) { choiceRecycler.smoothScrollBy(target, 0); }

    /**
     * In read-only mode every touch is consumed, so the bar cannot change. Down, and up with a
     * nonzero rating, switch to the selected drawable; up at 0 stars reverts to the unselected
     * one. Other actions pass through untouched. Returning false lets the RatingBar still handle
     * the event itself.
     */
    private boolean onRatingTouch(View v, MotionEvent e) {
        if (readOnly) return true;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if (ratingBar.getRating() == 0) {
                    setUnselectedRatingBar();
                    return false;
                }
                break;
            default:
                return false;
        }
        setSelectedRatingBar();
        return false;
    }

    private void hideChoiceList() { choiceRecycler.setVisibility(View.INVISIBLE); }

    private void scrollPhotosToEnd(List<Pair<String, String>> items) {
        // An empty list is skipped, since its last index would be -1.
        if (selectedPhotosRecycler != null && items.size() >= 1) { selectedPhotosRecycler.smoothScrollToPosition(items.size() - 1); }
    }

    /**
     * Called from onResume after setupRatingState, so this text replaces the default prompt that
     * setupRatingState may have set. It also marks ratingChanged so the prompt is not restored
     * later.
     */
    private void updateCommentText() {
        ratingChanged = true;
        ratingBar.post(this::applyRatingDeferred);

        if (rating == 0) {
            commentText.setText(R.string.finish_order_rating_comment);
        } else if (rating == 5) {
            String msg = AppSettings.getInstance().getGoodRatingComment();
            if (AppSettings.getInstance().isFavouritesEnabled() && listType.equals("favourite")) { msg += "\n" + AppSettings.getInstance().getFavouriteComment(); }
            commentText.setText(msg);
        } else if (rating == 4) commentText.setText(AppSettings.getInstance().getGoodRatingComment());
        else if (rating < 4) commentText.setText(AppSettings.getInstance().getBadRatingComment());
    }

    /**
     * Picks the rating listener from the settings: the plain one when both list features are off,
     * and the one with favourite text otherwise. The photo row is hidden only when the store has
     * no photos and no star is set. Finally the list button matching the current rating is shown.
     */
    private void setupRatingState() {
        if (!ratingChanged) commentText.setText(R.string.finish_order_rating_comment);
        if (!AppSettings.getInstance().isBlackListEnabled() && !AppSettings.getInstance().isFavouritesEnabled()) ratingBar.setOnRatingBarChangeListener(this::onLowRatingChanged);
        else
        if (AppSettings.getInstance().isBlackListEnabled() || AppSettings.getInstance().isFavouritesEnabled()) ratingBar.setOnRatingBarChangeListener(this::onHighRatingChanged);

        FeedbackPhotoStore store = FeedbackPhotoStore.getInstance();
        if ((store.getPhotoPaths() == null || store.getPhotoPaths().isEmpty()) && rating <= 0) hideAddPhotoViews();
        else showFeedbackViews();

        // Stars 1 and 2 show the black-list button and 4 and 5 the favourite button, each only
        // when its feature is on; 0 and 3 hide it.
        switch (rating) {
            case 1:
            case 2:
                if (!AppSettings.getInstance().isBlackListEnabled()) break;
                setBlackButton();
                animateView(actionButton, true);
                break;
            case 4:
            case 5:
                if (!AppSettings.getInstance().isFavouritesEnabled()) break;
                setFavouriteButton();
                animateView(actionButton, true);
                break;
            case 0:
            case 3:
                actionButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void trackAddPhoto() { Analytics.getInstance().logEvent("on_add_photo", new Bundle()); }

    /**
     * When hiding, the view stays visible while it scales down over 250 ms and becomes GONE only
     * when the animation ends.
     */
    private void animateView(View v, boolean show) {
        if (show) {
            v.setVisibility(View.VISIBLE);
            v.animate().scaleX(1).scaleY(1).setDuration(250);
        } else {
            v.animate().scaleX(0).scaleY(0).setDuration(250).withEndAction(() -> hideView(v));
        }
    }

    /**
     * Used at 3 stars to nudge the chip row sideways and hint that more chips follow. For 1 to 8
     * items it computes the screen width minus the item widths and two margins, and stops at the
     * first count whose overflow is more than half an item. If even 8 items fit, nothing scrolls.
     * The scroll is the smaller of the overflow and half an item. With screen 1080, item 300 and
     * margin 20: 3 items leave 140, 4 items overflow by 160, which is more than 150, so the row
     * scrolls 150 after 100 ms.
     */
    private void fitChoiceScroll() {
        int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        int margin = (int) getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth();

        int shortage = 0;
        for (int items = 1; items <= 8; items++) {
            int total = (itemWidth * items) + (margin * 2);
            shortage = screenWidth - total;
            if (shortage < 0 && Math.abs(shortage) > itemWidth * 0.5) break;
        }
        if (shortage >= 0) return;

        // After a break the overflow always exceeds half an item, so the scroll is half an item;
        // only when the loop runs through all 8 items with a smaller overflow is the overflow
        // itself used.
        int target = (int) (Math.abs(shortage) > itemWidth * 0.5 ? itemWidth * 0.5 : Math.abs(shortage));
        new Handler().postDelayed(() -> scrollChoiceTo(target), 100);
    }

    /**
     * Draws the favourite button in its done state (accent text, tinted icon) when listType is
     * "favourite", and in its add state otherwise.
     */
    private void setFavouriteButton() {
        Context context = getContext();

        if (listType.equals("favourite")) {
            actionButton.setText(R.string.finish_order_add_crew_button_positive_done_text);
            if (context != null) actionButton.setTextColor(ContextCompat.getColor(context, R.color.accent));

            Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_favorite_list_done, R.color.favorite_heart_color);
            if (icon != null) {
                icon = scaleDrawable(icon);
                actionButton.setCompoundDrawables(null, icon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_favorite_list);
            if (icon != null) {
                icon = scaleDrawable(icon);
                actionButton.setCompoundDrawables(null, icon, null, null);
            }
            if (context != null) actionButton.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
            actionButton.setText(R.string.finish_order_add_crew_button_positive_text);
        }
    }

    /**
     * Same two states as setFavouriteButton, but for the black list and with no tint on the icon.
     */
    private void setBlackButton() {
        Context context = getContext();

        if (listType.equals("black")) {
            actionButton.setText(R.string.finish_order_add_crew_button_negative_done_text);
            if (context != null) actionButton.setTextColor(ContextCompat.getColor(context, R.color.accent));

            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list_done);
            if (icon != null) {
                icon = scaleDrawable(icon);
                actionButton.setCompoundDrawables(null, icon, null, null);
            }
        } else {
            Drawable icon = BitmapUtils.getDrawable(R.drawable.ic_black_list);
            if (icon != null) {
                icon = scaleDrawable(icon);
                actionButton.setCompoundDrawables(null, icon, null, null);
            }
            actionButton.setText(R.string.finish_order_add_crew_button_negative_text);
            if (context != null) actionButton.setTextColor(ContextCompat.getColor(context, R.color.toolbar_title_text_color));
        }
    }

    /**
     * stackFromEnd and the scroll to the last index keep the newest photos in view.
     */
    private void setupPhotosList() {
        List<Pair<String, String>> items = getFeedbackPairs();
        photosAdapter = new PhotosAdapter();
        photosAdapter.setItems(items);

        selectedPhotosRecycler.setAdapter(photosAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        lm.setStackFromEnd(true);
        selectedPhotosRecycler.setLayoutManager(lm);
        photosAdapter.setListener(this);
        photosAdapter.refresh();
        selectedPhotosRecycler.scrollToPosition(items.size() - 1);
    }

    /**
     * setCompoundDrawables draws a drawable at its current bounds, so bounds are set here: width
     * from one dimension, a top offset from another and a bottom of 1.3 times the width. For
     * example, width 40 with top 8 gives bounds 0, 8, 40, 52.
     */
    private Drawable scaleDrawable(Drawable drawable) {
        if (drawable == null) return null;
        int width = (int) getResources().getDimension(R.dimen.extra_medium_margin);
        int top = (int) getResources().getDimension(R.dimen.small_margin);
        drawable.setBounds(0, top, width, (int) (width * 1.3));
        return drawable;
    }

    private void setupRatingTouch() { ratingBar.setOnTouchListener(this::onRatingTouch); }

    /**
     * The tiled drawable repeats the star image across the bar.
     */
    private void setSelectedRatingBar() {
        Context context = getContext();
        if (context != null) ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.selected_rating_bar));
    }

    /**
     * Also runs as the black-list dialog's confirm action; it flips between "black" and "usual"
     * and redraws the button.
     */
    private void toggleBlack() {
        if (!listType.equals("black")) listType = "black";
        else listType = "usual";
        setBlackButton();
    }

    private void setUnselectedRatingBar() {
        Context context = getContext();
        if (context != null) ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(context, R.drawable.unselected_rating_bar));
    }

    /**
     * Also runs as the favourite dialog's confirm action; it flips between "favourite" and "usual"
     * and redraws the button.
     */
    private void toggleFavourite() {
        if (!listType.equals("favourite")) listType = "favourite";
        else listType = "usual";
        setFavouriteButton();
    }

    /**
     * When the photo feature is off, visibility is left as it was.
     */
    private void showFeedbackViews() {
        if (OrderManager.getInstance().isFeedbackPhotosEnabled()) {
            addPhotoButton.setVisibility(View.VISIBLE);
            selectedPhotosRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog is shown only when the context is an AppCompatActivity; otherwise the tap has no
     * effect.
     */
    private void showAddBlackDialog() {
        AddDriverToBlackDialog dialog = new AddDriverToBlackDialog();
        dialog.setOnConfirmListener(this::toggleBlack);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_BLACK_DIALOG_TAG");
        }
    }

    /**
     * Null in gives null out. Each choice is marked selected when OrderManager's stored choices
     * contain it, which rests on OrderChoice equality.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> toChoiceItems(List<OrderChoice> choices) {
        if (choices == null) return null;

        List<OrderChoice> selected = OrderManager.getInstance().getFeedbackChoices(true);
        List<FinishOrderChoiceAdapter.ChoiceItem> list = new ArrayList<>();

        for (OrderChoice choice : choices) {
            if (choice == null) continue;
            FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(iconForChoice(choice.getTitle()), choice.getTitle());
            item.setSelected(selected != null && selected.contains(choice));
            list.add(item);
        }
        return list;
    }

    private void showAddWhiteDialog() {
        AddDriverToWhiteDialog dialog = new AddDriverToWhiteDialog();
        dialog.setOnConfirmListener(this::toggleFavourite);
        if (getContext() instanceof AppCompatActivity) {
            dialog.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "ADD_DRIVER_TO_WHITE_DIALOG_TAG");
        }
    }

    /**
     * Null in gives null out, and each item takes its selected mark from the requirement's own
     * flag.
     */
    private List<FinishOrderChoiceAdapter.ChoiceItem> toRequirementItems(List<Requirement> attrs) {
        if (attrs == null) return null;

        List<FinishOrderChoiceAdapter.ChoiceItem> list = new ArrayList<>();
        for (Requirement attr : attrs) {
            if (attr == null) continue;
            FinishOrderChoiceAdapter.ChoiceItem item = new FinishOrderChoiceAdapter.ChoiceItem(Requirement.getImageForFeedback(attr), attr.getName());
            item.setSelected(attr.isSelectedFeedback());
            list.add(item);
        }
        return list;
    }

    /**
     * Runs on every star change: it updates the bar look, the chips, the list button and the photo
     * row, then saves the rating.
     */
    private void applyRatingSelection(int value) {
        pendingRating = value;
        OrderManager orderManager = OrderManager.getInstance();
        // The tag is refreshed only when a list feature is on; otherwise the value set in
        // setupChoiceList stays.
        if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) actionButton.setTag(Integer.valueOf(value));

        boolean lowerstars;
        switch (value) {
            case 0:
                setUnselectedRatingBar();
                // Stored feedback is cleared when moving to 0 from anything else, including the
                // first selection after reset, when lastRating is -1.
                lowerstars = lastRating != 0;
                if (lowerstars) orderManager.resetFeedback(true);

                choiceLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                // At 0 stars the chips fade in only in requirement mode with requirements for 0;
                // otherwise they fade out over 200 ms and end INVISIBLE.
                if (!getRequirementsForRating(0).isEmpty() && orderManager.isRequirementsFeedbackEnabled()) {
                    if (choiceRecycler.getVisibility() != View.VISIBLE) {
                        choiceRecycler.setAlpha(0.0f);
                        choiceRecycler.setVisibility(View.VISIBLE);
                        choiceRecycler.animate().alpha(1.0f).setDuration(200).start();
                    }
                } else if (choiceRecycler.getVisibility() != View.INVISIBLE) {
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(0.0f).setDuration(200).withEndAction(this::hideChoiceList).start();
                }

                if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) animateView(actionButton, false);

                // With no 0-star requirements, stored photos are cleared as well as hidden.
                if (getRequirementsForRating(0).isEmpty()) {
                    hideAddPhotoViews();
                    FeedbackPhotoStore.getInstance().clear();
                }

                if (FeedbackPhotoStore.getInstance().getPhotoPaths() == null || FeedbackPhotoStore.getInstance().getPhotoPaths().isEmpty()) {
                    hideAddPhotoViews();
                    break;
                }
                showFeedbackViews();
                break;

            case 1:
            case 2:
                setSelectedRatingBar();
                // Stars 1 and 2 share the bad set with 0, so feedback is cleared only when coming
                // from above 2; going from 1 to 2 or from 0 to 1 keeps it.
                lowerstars = lastRating > 2;
                if (lowerstars) orderManager.resetFeedback(true);

                choiceLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0.0f);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1.0f).setDuration(200).start();
                }

                if (AppSettings.getInstance().isBlackListEnabled()) {
                    setBlackButton();
                    animateView(actionButton, true);
                }
                showFeedbackViews();
                break;

            case 3:
                setSelectedRatingBar();
                // Feedback is cleared whenever the previous value was not 3.
                lowerstars = lastRating != 3;
                if (lowerstars) orderManager.resetFeedback(true);

                choiceLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0.0f);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1.0f).setDuration(200).start();
                }

                if (AppSettings.getInstance().isFavouritesEnabled() || AppSettings.getInstance().isBlackListEnabled()) animateView(actionButton, false);

                showFeedbackViews();
                fitChoiceScroll();
                break;

            case 4:
            case 5:
                setSelectedRatingBar();
                // Feedback is cleared when coming from below 4, including -1; going from 5 to 4
                // keeps it.
                lowerstars = lastRating < 4;
                if (lowerstars) orderManager.resetFeedback(true);

                choiceLocked = true;
                choiceRecycler.smoothScrollToPosition(0);

                if (choiceRecycler.getVisibility() != View.VISIBLE) {
                    choiceRecycler.setAlpha(0.0f);
                    choiceRecycler.setVisibility(View.VISIBLE);
                    choiceRecycler.animate().alpha(1.0f).setDuration(200).start();
                }

                if (AppSettings.getInstance().isFavouritesEnabled()) {
                    setFavouriteButton();
                    animateView(actionButton, true);
                }
                showFeedbackViews();
                break;
        }

        // Rebuilds the chips for the new value. In requirement mode the freshly loaded list is
        // also stored in OrderManager, and onChoiceClicked later toggles entries of that list.
        if (OrderManager.getInstance().isRequirementsFeedbackEnabled()) {
            List<Requirement> selectedList = getRequirementsForRating(value);
            choiceAdapter.setItems(toRequirementItems(selectedList));
            orderManager.setFeedbackRequirements(selectedList, true);
        } else {
            choiceAdapter.setItems(toChoiceItems(getChoicesForRating(value)));
        }

        // Recorded only after the reset checks above, which compare against the previous value.
        lastRating = pendingRating;
        choiceAdapter.setNeutralRatingMode(value == 3);
        choiceAdapter.refresh();
        // The stored rating is what setupChoiceList compares against to decide whether stored
        // requirements can be reused.
        OrderManager.getInstance().setFeedbackRating(rating);
    }

    //public api
    public void setUploadedPhotos(List<String> selectionFilter) {
        if (photosAdapter != null) {
            List<Pair<String, String>> items = getFeedbackPairs();
            photosAdapter.setItems(items);
            photosAdapter.setUnselectedPhotos(getUnselectedPhotos(selectionFilter));
            photosAdapter.refresh();
            new Handler().postDelayed(() -> scrollPhotosToEnd(items), 500);
        }
    }

    public OrdersHistoryItem getOrderItem() {
        return orderItem;
    }

    /**
     * Hands the selection to the adapter, then reloads with an empty filter so no photo is marked
     * unselected.
     */
    public void setPhotos(List<String> photos) {
        if (photosAdapter != null) {
            photosAdapter.setSelectedPhotos(photos);
            setUploadedPhotos(new ArrayList<>());
        }
    }

    public String getListType() {
        return listType;
    }

    public int getRating() {
        return rating;
    }

    @Override
    public void onPhotoRemoveRequested(int position) {
        if (position < FeedbackPhotoStore.getInstance().getPhotoPaths().size()) {
            FeedbackPhotoStore.getInstance().removePhoto(position);
            List<String> desc = FeedbackPhotoStore.getInstance().getPhotoNames();
            photosAdapter.setItems(getFeedbackPairs());
            photosAdapter.notifyItemRemoved(position);
            photosAdapter.notifyItemRangeChanged(position, desc.size());
        }
    }

    public void setOrderItem(OrdersHistoryItem orderItem) {
        this.orderItem = orderItem;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * While the photos go to the server, none can be removed.
     */
    public void setPhotosUploading(boolean uploading) {
        // photosAdapter is created in onViewCreated, so this must be called after the view exists.
        photosAdapter.setRemovable(!uploading);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history_feedback, container, false);
    }

    @Override
    public void onResume() {
        // setupRatingState runs before updateCommentText, so the text for the current rating is
        // what finally shows.
        super.onResume();
        if (listener != null) listener.onScreenResumed();
        setupRatingState();
        updateCommentText();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // bindViews comes first because every later step uses the bound views, and setupChoiceList
        // reads rating, which the setters may have set.
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupCommentLink();
        setupSendButton();
        setupActionButton();
        setupChoiceList();
        loadListType();
        setupRatingTouch();
        setupAddPhotoButton();
        setupPhotosList();
    }

    public void setFeedbackListener(FeedbackListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the rating state and the order but leaves listType and OrderManager's stored feedback
     * as they are; the bar is updated through a post.
     */
    public void reset() {
        rating = 0;
        pendingRating = -1;
        lastRating = -1;
        orderItem = null;
        ratingBar.post(this::applyRating);
    }

    public Crew getCrew() {
        return (orderItem != null) ? orderItem.getAssignedCrew() : null;
    }

    /**
     * A null or empty title restores the default; the call is ignored before the views are bound.
     */
    public void setCommentTitle(String textTitle) {
        if (commentLink != null) {
            if (TextUtils.isEmpty(textTitle)) commentLink.setTitle(R.string.order_comment_title);
            else commentLink.setTitle(textTitle);
        }
    }

    @Override
    public void onPhotoClicked(int position) {
        List<String> images = FeedbackPhotoStore.getInstance().getPhotoPaths();
        if (position >= images.size()) return;

        String path = images.get(position);
        if (path == null || path.isEmpty()) return;

        File file = new File(path);
        if (listener != null && file.exists() && file.canRead()) { listener.onPhotoAction(path, false); }
    }

    /**
     * Implemented by the host: it adds or shows photos, opens the comment editor, hears about
     * resume and runs the referral check.
     */
    public interface FeedbackListener {
        void onPhotoAction(String imagePath, boolean isAdd);

        void onCommentRequested(OrdersHistoryItem orderItem);

        void onScreenResumed();

        void onReferralCheckRequested();
    }
}

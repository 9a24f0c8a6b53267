/*
 * Fills a crew card from one Crew: mark, number, driver names and photo, crew image, rating, seat
 * count, favourite icon and the driver phone line. What it shows depends on AppSettings, AppConfig
 * and the current order in OrderManager. setAvailableCrew stores the crew and runs refresh, which
 * calls the update steps in a fixed order. Image and name work is delegated to a CrewPhotoLoader
 * that setDataSource creates; until then those steps skip their loader calls. Two PublishSubjects
 * mark when the driver photo and the crew image are done, and getCrewInfoLoadSubject merges them
 * so a parent can wait for both.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import config.AppConfig;

import crew.Crew;

import helpers.NumberFormats;
import helpers.NumberUtils;
import formatters.OrderFormatter;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import java.util.Locale;

import orders.OrderManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.activities.OrdersHistoryActivity;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import settings.AppSettings;

public class CrewInfoView extends BaseView {

    /**
     * Null until setDataSource is called. Each step that uses it checks for null and skips its
     * loader work.
     */
    private CrewInfoAdapter.CrewPhotoLoader crewBinder;
    private CompositeDisposable dataSource;
    private Crew crew;
    private ViewGroup root;
    private TextView crewMark;
    private TextView crewNumber;
    private TextView crewEstimate;
    private ImageView sittingPositionIcon;
    private TextView sittingPositionValue;
    private ImageView ratingStar;
    private TextView rating;
    private ImageView favoriteIcon;
    private ImageView crewImage;
    private ImageView driverPhoto;
    private ProgressBar driverPhotoProgress;
    private ProgressBar crewImageProgress;
    private TextView driverNameFirst;
    private TextView driverNameSecond;
    private TextView driverNameThird;
    /**
     * Completed when the driver photo step finishes. resetLoadSubjects replaces it, because a
     * subject that has completed cannot signal again.
     */
    private PublishSubject<Void> photoLoadEnd = PublishSubject.create();
    private PublishSubject<Void> crewImageLoadEnd = PublishSubject.create();
    private View clickableArea;
    private View crewInfoSpace;
    /**
     * When this is false, the async loaders receive null instead of a subject, and the base64
     * branches return before completing. Only the icon branches that need no download still
     * complete the subjects.
     */
    private boolean subscribeLoadEnd = true;

    public CrewInfoView(Context context) {
        super(context);
        bindViews();
    }

    public CrewInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindViews();
    }

    /**
     * True only when the driver photo and the crew image are both switched off in settings and the
     * crew has no icon path. A null crew counts as having no icon.
     */
    private boolean isEmptyCrewState() {
        boolean isDriverPhotoEnabled = AppSettings.getInstance().isDriverPhotoEnabled();
        boolean isCrewImageEnabled = AppSettings.getInstance().isCrewImageEnabled();
        boolean hasCrewIcon = crew != null && !TextUtils.isEmpty(crew.getIconPath());

        return !isDriverPhotoEnabled && !isCrewImageEnabled && !hasCrewIcon;
    }

    private void bindViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view, this, true);

        root = findViewById(R.id.root);
        crewMark = findViewById(R.id.crew_mark);
        crewNumber = findViewById(R.id.crew_number);
        crewEstimate = findViewById(R.id.crew_estimate);
        sittingPositionIcon = findViewById(R.id.sitting_position);
        sittingPositionValue = findViewById(R.id.sitting_position_value);
        ratingStar = findViewById(R.id.available_crew_rating_star);
        rating = findViewById(R.id.available_crew_rating);
        favoriteIcon = findViewById(R.id.crew_favorite);
        crewImage = findViewById(R.id.crew_info_image);
        driverPhoto = findViewById(R.id.driver_photo);
        driverPhotoProgress = findViewById(R.id.driver_photo_load_wait_bar);
        driverNameFirst = findViewById(R.id.driver_name_0);
        driverNameSecond = findViewById(R.id.driver_name_1);
        driverNameThird = findViewById(R.id.driver_name_2);
        crewImageProgress = findViewById(R.id.crew_info_wait_bar);
        clickableArea = findViewById(R.id.clickable_area);
        crewInfoSpace = findViewById(R.id.crew_info_space);
    }

    /**
     * Any current source counts as an assigned crew, even when there is no current order.
     * Otherwise the current order must carry a crew.
     */
    private boolean hasAssignedCrew() {
        if (OrderManager.getInstance().getCurrentSource() != null) {
            return true;
        }
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder != null && currentOrder.getCrew() != null;
    }

    /**
     * Having no current order also counts as not being a pre-order.
     */
    private boolean isNotPreOrder() {
        Order currentOrder = OrderManager.getInstance().getCurrentOrder();
        return currentOrder == null || !currentOrder.isPreOrderAccepted();
    }

    private void showCrewMark(String crewMark) {
        this.crewMark.setText(crewMark);
        this.crewMark.setVisibility(VISIBLE);
    }

    /**
     * The result depends on the crew photo string: null or empty loads asynchronously, the literal
     * "No photo" shows the crew type icon, and any other value is decoded as base64. With crew
     * images switched off in settings, only the type icon or nothing is shown.
     */
    private void updateCrewImage() {
        if (crew != null) {
            if (AppSettings.getInstance().isCrewImageEnabled()) {
                crewImage.setVisibility(VISIBLE);
                // An empty photo is fetched by the loader. The progress bar stays visible until
                // the loader handles it.
                if (crew.getCrewPhoto() == null || crew.getCrewPhoto().isEmpty()) {
                    crewImageProgress.setVisibility(VISIBLE);
                    if (crewBinder != null) {
                        // With crew info hidden in config, loadPhoto is given no subject, so
                        // nothing here completes crewImageLoadEnd on this path.
                        if (AppConfig.getInstance().isCrewInfoHidden()) {
                            crewBinder.loadPhoto(crew, crewImage, crewImageProgress);
                        } else {
                            crewBinder.loadPhotoWithCallback(crew, crewImage, crewImageProgress, subscribeLoadEnd ? crewImageLoadEnd : null);
                        }
                    }
                    // Returns before the onComplete at the end, because completion on this path is
                    // left to the loader callback.
                    return;
                } else if (!crew.getCrewPhoto().equalsIgnoreCase("No photo")) {
                    crewImageProgress.setVisibility(GONE);
                    if (crewBinder == null) return;
                    crewBinder.loadBase64Image(crew.getCrewPhoto(), crewImage, crew);
                    // With signalling off, returning here skips crewImageLoadEnd.onComplete.
                    if (!subscribeLoadEnd) return;
                } else {
                    // The "No photo" marker shows the crew type icon and always reaches
                    // onComplete, whatever subscribeLoadEnd is.
                    crewImageProgress.setVisibility(GONE);
                    if (crewBinder == null) return;
                    crewBinder.showCrewTypeIcon(crewImage, crew.getCrewTypeId());
                    crewImage.setVisibility(VISIBLE);
                }
            } else {
                // Without a loader the method returns before onComplete, so a parent waiting on
                // the merged subject keeps waiting.
                if (crewBinder == null) return;
                // With images switched off and no crew icon, the image is hidden and its drawable
                // cleared. Otherwise the crew type icon is shown.
                if (isEmptyCrewState()) {
                    crewImage.setVisibility(GONE);
                    crewImage.setImageDrawable(null);
                } else {
                    crewBinder.showCrewTypeIcon(crewImage, crew.getCrewTypeId());
                    crewImage.setVisibility(VISIBLE);
                }
            }
            crewImageLoadEnd.onComplete();
        } else {
            // With no crew the image is cleared, but crewImageLoadEnd is not completed.
            crewImageProgress.setVisibility(GONE);
            crewImage.setImageDrawable(null);
        }
    }

    /**
     * Follows the same pattern as updateCrewImage: an empty driver photo is fetched
     * asynchronously, and completion is left to the loader; a non-empty one is decoded as base64.
     * When driver photos are switched off in settings, no loader is needed and photoLoadEnd always
     * completes.
     */
    private void updateDriverPhoto() {
        if (crew != null) {
            if (AppSettings.getInstance().isDriverPhotoEnabled()) {
                driverPhoto.setVisibility(VISIBLE);
                String photo = crew.getDriverPhoto();
                // The loader receives photoLoadEnd only while signalling is on. The return skips
                // the onComplete below in both cases.
                if (TextUtils.isEmpty(photo)) {
                    if (crewBinder != null) {
                        crewBinder.loadUserPhotoAsync(driverPhoto, crew, driverPhotoProgress, subscribeLoadEnd ? photoLoadEnd : null);
                    }
                    return;
                } else {
                    if (crewBinder == null) return;
                    crewBinder.loadPhotoFromBase64(driverPhoto, photo, driverPhotoProgress, crew);
                    if (!subscribeLoadEnd) return;
                }

            } else {
                // With driver photos switched off, a crew that has an icon path gets the generic
                // driver icon tinted with the profile icon colour. Otherwise the photo view is
                // hidden.
                if (TextUtils.isEmpty(crew.getIconPath())) {
                    driverPhoto.setImageDrawable(null);
                    driverPhoto.setVisibility(GONE);
                } else {
                    driverPhoto.setImageDrawable(BitmapUtils.getTintedDrawable(Crew.getDriverIcon(), R.color.auth_view_user_profile_icon_color));
                    driverPhoto.setVisibility(VISIBLE);
                }
            }
            photoLoadEnd.onComplete();
        }
    }

    /**
     * The string checked is the cleaned driver phone, and "0.0" is treated the same as an empty
     * value. The line is also hidden for an accepted pre-order, while OrderManager reports
     * history, and inside OrdersHistoryActivity.
     */
    private boolean shouldShowEstimate(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber)
                && !phoneNumber.equals("0.0")
                && isNotPreOrder()
                && !OrderManager.getInstance().isInHistory()
                && !(getContext() instanceof OrdersHistoryActivity);
    }

    private void updateBackground() {
        boolean isBundleFragment = getContext() instanceof OrdersHistoryActivity;

        // Clicks are disabled inside OrdersHistoryActivity, or when a crew is shown while a
        // current order exists.
        boolean isLocked = isBundleFragment || (crew != null && OrderManager.getInstance().getCurrentOrder() != null);
        clickableArea.setEnabled(!isLocked);

        int margin = (int) getResources().getDimension(R.dimen.crew_image_margin);
        // The history screen uses a white background and the smaller micro_margin on top only.
        // Elsewhere crew_image_margin is used on all four sides over the card drawable.
        if (getContext() instanceof OrdersHistoryActivity) {
            root.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));

            int verticalMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            root.setPadding(margin, verticalMargin, margin, margin);
        } else {
            root.setBackgroundResource(R.drawable.crew_info_background);
            root.setPadding(margin, margin, margin, margin);
        }
    }

    private void updateCrewMark() {
        if (crew != null) {
            // Null parts become empty strings, but the two separating spaces always stay. For
            // example, prefix "A", number "123" and a null suffix give "A 123 " with a trailing
            // space.
            String mark = String.format("%1$s %2$s %3$s", crew.getMarkPrefix() != null ? crew.getMarkPrefix() : "", crew.getMarkNumber() != null ? crew.getMarkNumber() : "", crew.getMarkSuffix() != null ? crew.getMarkSuffix() : "");
            if (!TextUtils.isEmpty(mark)) {
                // The new mark is posted only when it differs from the text already shown, so
                // refreshes with the same crew do not queue repeated updates.
                if (!crewMark.getText().toString().equals(mark)) {
                    crewMark.post(() -> showCrewMark(mark));
                }
            } else {
                crewMark.setText(null);
                crewMark.setVisibility(INVISIBLE);
            }
        }
    }

    private void updateCrewNumber() {
        if (crew != null) {
            // An empty crew number is set as null, which clears any number left from an earlier
            // crew.
            crewNumber.setText(!TextUtils.isEmpty(crew.getCrewNumber()) ? crew.getCrewNumber() : null);
        }
    }

    /**
     * In the empty crew state all three name lines are hidden. Otherwise the loader fills them,
     * and only while both a crew and a loader exist.
     */
    private void updateDriverNames() {
        if (!isEmptyCrewState()) {
            if (crew != null) {
                if (crewBinder != null) {
                    crewBinder.bindLines(crew, driverNameFirst, driverNameSecond, driverNameThird);
                }
            }
        } else {
            driverNameFirst.setVisibility(GONE);
            driverNameSecond.setVisibility(GONE);
            driverNameThird.setVisibility(GONE);
        }
    }

    private void updateFavorite() {
        if (crew != null) {
            favoriteIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_favorite, R.color.accent));
            favoriteIcon.setVisibility(AppSettings.getInstance().isFavouritesEnabled() && crew.isFavorite() ? VISIBLE : GONE);
        }
    }

    /**
     * With no crew, or with crew info hidden in config, the rating, seat, and favourite views are
     * hidden. The phone line's left margin is then zeroed so it does not keep the gap those views
     * left.
     */
    private void updateRating() {
        if (crew == null || AppConfig.getInstance().isCrewInfoHidden()) {
            ratingStar.setVisibility(GONE);
            rating.setVisibility(GONE);
            sittingPositionValue.setVisibility(GONE);
            sittingPositionIcon.setVisibility(GONE);
            favoriteIcon.setVisibility(GONE);

            MarginLayoutParams params = (MarginLayoutParams) crewEstimate.getLayoutParams();
            params.leftMargin = 0;

            crewEstimate.setLayoutParams(params);
            crewEstimate.requestLayout();
        } else {
            if (crewBinder != null) {
                crewBinder.showRating(crew, ratingStar);
                crewBinder.bindStatus(crew, rating);

                // Reads the seat icon visibility that updateSittingPosition set earlier in
                // refresh. The star's left margin is dropped when there is no seat icon in front
                // of it.
                if (sittingPositionIcon.getVisibility() != View.VISIBLE) {
                    MarginLayoutParams marginLayoutParams = (MarginLayoutParams) ratingStar.getLayoutParams();
                    marginLayoutParams.leftMargin = 0;
                    ratingStar.setLayoutParams(marginLayoutParams);
                }
            }
            // Seats and the favourite icon are updated here only on the shown path; the hidden
            // path above hides them directly.
            updateSittingPosition();
            updateFavorite();
        }
    }

    private void updateSittingPosition() {
        if (crew != null && crew.getSeatCount() > 0) {
            sittingPositionIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_sitting_pos));
            // Locale.US keeps ASCII digits, so a seat count of 4 reads "x 4". A count of zero or
            // less hides the icon and the value.
            sittingPositionValue.setText(String.format(Locale.US, "x %1$d", crew.getSeatCount()));
            sittingPositionIcon.setVisibility(VISIBLE);
            sittingPositionValue.setVisibility(VISIBLE);
        } else {
            sittingPositionIcon.setVisibility(GONE);
            sittingPositionValue.setText(null);
            sittingPositionValue.setVisibility(GONE);
        }
    }

    private void updateEstimate() {
        if (crew != null) {
            // The driver phone is cleaned before the checks, so the "0.0" and empty tests apply to
            // the cleaned form.
            String phone = NumberFormats.cleanNumber(crew.getDriverPhone());
            if (shouldShowEstimate(phone)) {
                String formattedPhone = NumberFormats.formatNumber(NumberUtils.parseNumber(phone));
                String crewEstimateStr = crewBinder != null ? crewBinder.formatTime(crew) : "";
                // Without an assigned crew, the loader's time text is appended after the phone.
                // When there is no loader that text is "", which leaves a trailing space.
                if (!hasAssignedCrew()) {
                    crewEstimate.setText(String.format("%1$s %2$s", formattedPhone, crewEstimateStr));
                } else {
                    crewEstimate.setText(formattedPhone);
                }
                crewEstimate.setVisibility(VISIBLE);
            } else {
                crewEstimate.setText(null);
                // INVISIBLE keeps the line's space, so the card's height does not change when the
                // phone is hidden.
                crewEstimate.setVisibility(INVISIBLE);
            }
        }
    }

    private void setSpaceVisible(boolean visible) {
        crewInfoSpace.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * The steps run in order: updateSittingPosition must come before updateRating, which reads the
     * seat icon visibility. The name and image steps read the crew and settings again on every
     * call.
     */
    @Override
    public void refresh() {
        if (crew != null) {
            updateCrewMark();
            updateCrewNumber();
            updateDriverNames();
            updateDriverPhoto();
            updateCrewImage();
            updateBackground();
            updateSittingPosition();
            updateRating();
            updateEstimate();

            // The spacer is shown only in the empty crew state, taking the place of the hidden
            // images and names.
            setSpaceVisible(isEmptyCrewState());
        } else {
            // With no crew, this clears Glide's in-memory image cache and leaves the views as they
            // were.
            Glide.get(TaxophoneApplication.instance()).clearMemory();
        }
    }

    /**
     * Maps an order status string to display text and returns null for a null or unmatched status.
     * For "in_queue" with a queue time and for "crew_assigned", the pattern receives two strings:
     * the elapsed-time label, empty when the order hides time, and the time. With "%s %s" and
     * hidden time, the result starts with a space.
     */
    public String resolveStatusText(String orderState, Order order, String pattern) {
        String statusText = null;
        if (orderState != null) {
            switch (orderState) {
                case "waiting_confirm":
                case "driver_refused":
                    statusText = getContext().getString(R.string.available_crews_status_checking_availability);
                    break;
                case "new":
                    // A "new" order that can be edited picks between accepted pre-order time,
                    // availability check, or auto search. One that cannot be edited shows the
                    // suggested-crew text if details can be opened, and auto search otherwise.
                    if (OrderManager.getInstance().canEditOrder()) {
                        if (order != null && order.isPreOrderAccepted()) {
                            String preOrderTime = OrderFormatter.formatPreOrderTime(order, true);
                            statusText = getContext().getString(R.string.pre_order_accepted_message, preOrderTime);
                            break;
                        } else if (order != null && order.getCrew() != null) {
                            statusText = getContext().getString(R.string.available_crews_status_checking_availability);
                            break;
                        } else {
                            statusText = getResources().getString(R.string.order_list_state_auto_search);
                            break;
                        }
                    } else if (OrderManager.getInstance().canOpenOrderDetails()) {
                        statusText = getResources().getString(R.string.suggested_crew_msg);
                        break;
                    } else {
                        statusText = getResources().getString(R.string.order_list_state_auto_search);
                        break;
                    }
                case "in_queue":
                    if (order != null) {
                        if (order.hasQueueTime()) {
                            statusText = String.format(pattern, !order.isTimeHidden() ? getContext().getString(R.string.available_crews_status_elapsed_time) : "", order.getArrivalTimeText());
                            break;
                        } else {
                            statusText = getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                            break;
                        }
                    } else {
                        statusText = getContext().getString(R.string.available_crews_time_to_arrive_now_2);
                        break;
                    }
                case "crew_assigned":
                    if (order != null) {
                        statusText = String.format(pattern, !order.isTimeHidden() ? getContext().getString(R.string.available_crews_status_elapsed_time) : "", order.getTimeToArrive());
                    } else {
                        statusText = getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                    }
                    break;
                case "moving_to_source_address":
                    statusText = getContext().getString(R.string.on_order_status_moving_to_source_address);
                    break;
                case "crew_at_place":
                    statusText = getContext().getString(R.string.available_crews_status_crew_arrived_to_departure_address);
                    break;
                case "client_inside":
                    statusText = getContext().getString(R.string.available_crews_status_on_the_way);
                    break;
                default:
                    break;
            }
        }
        return statusText;
    }

    /**
     * Only the first call has any effect. Once the loader exists, later calls keep the first
     * CompositeDisposable and loader.
     */
    public void setDataSource(
            CompositeDisposable requestSubscriber
    ) {
        if (crewBinder == null) {
            this.dataSource = requestSubscriber;
            this.crewBinder = new CrewInfoAdapter.CrewPhotoLoader(requestSubscriber, getContext());
        }
    }

    /**
     * Checks only the three name lines and the two images. The mark, number, rating and phone line
     * are not considered.
     */
    public boolean isAllHidden() {
        return driverNameFirst.getVisibility() == GONE
                && driverNameSecond.getVisibility() == GONE
                && driverNameThird.getVisibility() == GONE
                && driverPhoto.getVisibility() == GONE
                && crewImage.getVisibility() == GONE;
    }

    public void disposeDataSource() {
        if (dataSource != null && !dataSource.isDisposed()) {
            dataSource.dispose();
        }
    }

    /**
     * Replaces both subjects, so anyone still subscribed to the old ones gets no further signals.
     * A parent must call getCrewInfoLoadSubject again after this.
     */
    public void resetLoadSubjects() {
        photoLoadEnd = PublishSubject.create();
        crewImageLoadEnd = PublishSubject.create();
    }

    public Crew getAvailableCrew() {
        return crew;
    }

    /**
     * The merged Completable completes only when both subjects have completed. A subject that is
     * already complete completes a new subscriber at once.
     */
    public Completable getCrewInfoLoadSubject() {
        return Completable.mergeArray(photoLoadEnd.ignoreElements(), crewImageLoadEnd.ignoreElements());
    }

    /**
     * The new crew is drawn at once, because refresh runs synchronously on the caller's thread.
     */
    public void setAvailableCrew(Crew crew) {
        this.crew = crew;
        refresh();
    }

    public void setSubscribeLoadEnd(boolean subscribeLoadEnd) {
        this.subscribeLoadEnd = subscribeLoadEnd;
    }
}

/*
 * Draws a skeleton of the crew card. The mark, number and phone placeholders are always tinted.
 * The driver photo, crew image and three name lines are either tinted or hidden, depending on app
 * settings. The choice is made once, at construction; refresh does nothing, so a later settings
 * change does not alter an existing view.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation_utils.AnimationUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import settings.AppSettings;

public class CrewInfoViewPlaceholder extends BaseView {

    private TextView crewMarkPlaceholder;
    private TextView crewNumberPlaceholder;
    private TextView crewEstimatePlaceholder;
    private ImageView driverPhotoPlaceholder;
    private ImageView crewImagePlaceholder;
    private TextView driverNameFirstPlaceholder;
    private TextView driverNameSecondPlaceholder;
    private TextView driverNameThirdPlaceholder;

    public CrewInfoViewPlaceholder(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateAndBind();
    }

    /**
     * True only when the driver photo, the crew image and the placeholder-hidden setting are all
     * switched off. For example, with all three off, the image and name skeletons are hidden; with
     * any one of them on, they are tinted instead.
     */
    private boolean shouldShowPlaceholders() {
        boolean isDriverPhotoEnabled = AppSettings.getInstance().isDriverPhotoEnabled();
        boolean isCrewImageEnabled = AppSettings.getInstance().isCrewImageEnabled();
        boolean isPlaceholderHidden = AppSettings.getInstance().isPlaceholderHidden();
        return !isDriverPhotoEnabled && !isCrewImageEnabled && !isPlaceholderHidden;
    }

    private void inflateAndBind() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_selected_crew_info_view_placeholder, this, true);
        bindViews();
        // Placeholders are applied after binding because they use the bound fields. The ids match
        // CrewInfoView's layout, so both cards line up.
        applyPlaceholders();
    }

    private void bindViews() {
        crewMarkPlaceholder = findViewById(R.id.crew_mark);
        crewNumberPlaceholder = findViewById(R.id.crew_number);
        crewEstimatePlaceholder = findViewById(R.id.crew_estimate);
        crewImagePlaceholder = findViewById(R.id.crew_info_image);
        driverPhotoPlaceholder = findViewById(R.id.driver_photo);
        driverNameFirstPlaceholder = findViewById(R.id.driver_name_0);
        driverNameSecondPlaceholder = findViewById(R.id.driver_name_1);
        driverNameThirdPlaceholder = findViewById(R.id.driver_name_2);
    }

    private void applyPlaceholders() {
        // The settings are read again on each call to shouldShowPlaceholders. The two checks in
        // this method therefore agree only if the settings do not change between them.
        if (!shouldShowPlaceholders()) {
            AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toImagePlaceholder(driverPhotoPlaceholder), R.color.placeholder_color);
            AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toImagePlaceholder(crewImagePlaceholder), R.color.placeholder_color);
        } else {
            driverPhotoPlaceholder.setVisibility(GONE);
            crewImagePlaceholder.setVisibility(GONE);
        }

        // These three text placeholders are tinted whatever the settings, because the real card
        // always has a mark, a number and a phone line slot.
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(crewMarkPlaceholder), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(crewNumberPlaceholder), R.color.placeholder_color);
        AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(crewEstimatePlaceholder), R.color.placeholder_color);

        if (!shouldShowPlaceholders()) {
            AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(driverNameFirstPlaceholder), R.color.placeholder_color);
            AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(driverNameSecondPlaceholder), R.color.placeholder_color);
            AnimationUtils.setPlaceholderColor(getContext(), AnimationUtils.toTextPlaceholder(driverNameThirdPlaceholder), R.color.placeholder_color);
        } else {
            driverNameFirstPlaceholder.setVisibility(GONE);
            driverNameSecondPlaceholder.setVisibility(GONE);
            driverNameThirdPlaceholder.setVisibility(GONE);
        }
    }

    /**
     * The skeleton is fixed after construction, so there is nothing to redraw.
     */
    @Override
    protected void refresh() {

    }
}

/*
 * Builds an alert dialog for one road event, titled and showing its point's latitude and longitude
 * through a formatted string resource, with an OK button that only closes it.
 */
package rh;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import pf.RoadEventItem;
import ru.zenrenix.taxophone.R;
import sh.BaseDialogFragment;

/**
 * Shows a road event that was tapped on the map: where it is.
 */
public class RoadEventDialog extends BaseDialogFragment {
    /**
     * setItem has to be called before the dialog is created, since onCreateDialog reads this
     * item's point.
     */
    private RoadEventItem m_item;

    public void setItem(RoadEventItem item) {
        m_item = item;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_title)
                .setMessage(getString(R.string.point_coordinates, m_item.getPoint().getLatitude(), m_item.getPoint().getLongitude()))
                .setPositiveButton(R.string.app_ok, null)
                .create();
    }
}

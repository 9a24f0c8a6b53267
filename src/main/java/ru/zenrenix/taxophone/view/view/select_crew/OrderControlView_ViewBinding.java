/*
 * Wires OrderControlView's fields to views inside a given source view. The constructor looks up
 * each id and assigns the result straight into the target's fields, so those fields must be
 * visible to this package. Every lookup is required, so a layout that lacks one of these ids, or
 * holds a view of the wrong class there, makes construction throw before the later fields are set.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class OrderControlView_ViewBinding implements Unbinder {
    public OrderControlView_ViewBinding(OrderControlView target, View source) {
        // findRequiredViewAsType also casts the found view to the given class; the quoted text
        // names the field in the exception message when the id is absent or the class differs.
        target.root = Utils.findRequiredViewAsType(source, R.id.root, "field 'root'", ConstraintLayout.class);
        // findRequiredView returns a plain View, so fields such as topDivider and flapView need no
        // cast and accept any view class in the layout.
        target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
        target.driverCallButton = Utils.findRequiredViewAsType(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
        target.accelerationButton = Utils.findRequiredViewAsType(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
        target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
        target.msgCount = Utils.findRequiredViewAsType(source, R.id.msg_count, "field 'msgCount'", TextView.class);
        target.clientComingButton = Utils.findRequiredViewAsType(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
        target.guidelineStart = Utils.findRequiredViewAsType(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
        target.guidelineEnd = Utils.findRequiredViewAsType(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
        target.statusView = Utils.findRequiredViewAsType(source, R.id.order_status, "field 'statusView'", TextView.class);
        target.placeholder = Utils.findRequiredViewAsType(source, R.id.placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
        target.flapView = Utils.findRequiredView(source, R.id.flap, "field 'flapView'");
    }

    /**
     * Nothing is released here; the target keeps its view references after unbind.
     */
    @Override
    public void unbind() {
    }
}

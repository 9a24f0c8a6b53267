package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import w0.a_2;

/**
 * Assigns the target's fields directly. Every bound field therefore has to be at least
 * package-visible in OrderControlView, which sits in the same package.
 */
public final class OrderControlView_ViewBinding implements Unbinder {
    /**
     * Field names and view ids do not always match: guidelineStart and guidelineEnd come from
     * guideline_0 and guideline_1, cancelButton from order_cancel_button, and statusView from
     * order_status. Renaming an id in the layout means updating the line here.
     */
    public OrderControlView_ViewBinding(OrderControlView target, View source) {
        target.root = a_2.c(source, R.id.root, "field 'root'", ConstraintLayout.class);
        target.topDivider = a_2.b(source, R.id.top_divider, "field 'topDivider'");
        target.cancelButton = a_2.c(source, R.id.order_cancel_button, "field 'cancelButton'", ConstraintLayout.class);
        target.driverCallButton = a_2.c(source, R.id.driver_call_button, "field 'driverCallButton'", ConstraintLayout.class);
        target.accelerationButton = a_2.c(source, R.id.acceleration_button, "field 'accelerationButton'", ConstraintLayout.class);
        target.chatButton = a_2.c(source, R.id.chat_button, "field 'chatButton'", ConstraintLayout.class);
        target.msgCount = a_2.c(source, R.id.msg_count, "field 'msgCount'", TextView.class);
        target.clientComingButton = a_2.c(source, R.id.client_coming_button, "field 'clientComingButton'", ConstraintLayout.class);
        target.guidelineStart = a_2.c(source, R.id.guideline_0, "field 'guidelineStart'", Guideline.class);
        target.guidelineEnd = a_2.c(source, R.id.guideline_1, "field 'guidelineEnd'", Guideline.class);
        target.statusView = a_2.c(source, R.id.order_status, "field 'statusView'", TextView.class);
        target.placeholder = a_2.c(source, R.id.placeholder, "field 'placeholder'", BottomsPlaceholderView.class);
        target.flapView = a_2.b(source, R.id.flap, "field 'flapView'");
    }

    /**
     * Bound fields are not cleared here. The target keeps its view references after unbinding.
     */
    @Override
    public void unbind() {
    }
}

/*
 * Shows the support phone and email of the current city and acts on them. refresh and each click
 * handler read the city again from SettingsHolder each time they run. A tap therefore uses the
 * city current at that moment, even if the shown text is from an earlier refresh. Each contact's
 * link and its divider are always shown or hidden together.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import dialer.PhoneDialer;
import model.City;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import settings.SettingsHolder;

/**
 * Support's contacts from the current city's settings: a call to its phone and a mail to its
 * address, each shown only when the city gives it.
 */
public class FeedbacksView extends BaseView {
    TextView callTextView;
    View callDivider;
    TextView mailTextView;
    View mailDivider;

    public FeedbacksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_feedbacks, this);
        ButterKnife.bind(this);
        // The phone number is read when the link is tapped, not when it was set.
        callTextView.setOnClickListener(v -> PhoneDialer.call(getContext(), city().getPhone()));
        // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme, with the
        // subject taken from resources.
        mailTextView.setOnClickListener(v -> getContext().startActivity(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + city().getEmail()))
                        .putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.feedback_mail_subject))));
    }

    private static City city() {
        return SettingsHolder.getInstance().getCurrentCity();
    }

    @Override
    protected void refresh() {
        show(callTextView, callDivider, getContext().getString(R.string.feedback_call), city().getPhone());
        show(mailTextView, mailDivider, getContext().getString(R.string.feedback_mail), city().getEmail());
    }

    private static void show(TextView link, View divider, String title, String contact) {
        // TextUtils.isEmpty treats null and empty the same, so either hides the link and its
        // divider, leaving no blank row or stray separator. The text is still set but not seen.
        int visibility = TextUtils.isEmpty(contact) ? GONE : VISIBLE;
        link.setVisibility(visibility);
        divider.setVisibility(visibility);
        link.setText(title + "\n" + contact);
    }
}

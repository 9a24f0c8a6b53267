/*
 * Opens the support screen. start launches it with no extras, and onCreate gives the base
 * activity's standard layout the title string and a new FeedbacksView.
 */
package ru.zenrenix.taxophone.ui.feedbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * Support: calling or mailing it (FeedbacksView).
 */
public class FeedbacksActivity extends BaseActivity {
    TopBarView topBarView;
    ViewGroup container;

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbacksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view gets null attributes because it is built in code, not inflated from XML.
        setStandardContent(R.string.feedback_title, new FeedbacksView(this, null));
    }
}

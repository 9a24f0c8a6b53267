package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The user's referral code to share (SharingView), over the screen that opened it; closing it
 * tells that screen.
 */
public class SharingActivity extends BaseActivity {
    private static final String EXTRA_TYPE = "type";

    /**
     * Where the sharing was offered.
     */
    public enum Type {
        MENU,
        ORDER_FINISH
    }

    ImageView closeImageView;
    ViewGroup container;

    /**
     * Opens the sharing; onClose, when given, runs once it closes.
     */
    public static void start(Context context, Type type, Runnable onClose) {
        startWithOnClose(context, new Intent(context, SharingActivity.class).putExtra(EXTRA_TYPE, type), onClose);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);
        ButterKnife.bind(this);
        closeImageView.setOnClickListener(v -> finish());
        container.addView(new SharingView(this, null, (Type) getIntent().getSerializableExtra(EXTRA_TYPE)));
    }
}

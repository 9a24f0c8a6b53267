/*
 * Shows the referral data for the user whose token AuthManager holds. refresh requests it through
 * ApiClient.request, and on the main thread show copies the code, the terms and four value and
 * label pairs into the views, then enables the share button. The button sends a plain-text
 * ACTION_SEND through a chooser, with the code placed into the sharing_message string.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import api.ApiClient;
import auth.AuthManager;
import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The signed-in user's referral code with the four lines of what it brought, as the server gives
 * them, and the code shared through another app.
 */
public class SharingView extends BaseView {
    Button shareButton;
    TextView titleTextView;
    TextView codeTextView;
    TextView codeHintTextView;
    TextView lineFirstValueTextView;
    TextView lineFirstLabelTextView;
    TextView lineSecondValueTextView;
    TextView lineSecondLabelTextView;
    TextView lineThirdValueTextView;
    TextView lineThirdLabelTextView;
    TextView lineFourValueTextView;
    TextView lineFourLabelTextView;
    TextView sharingMoreTextView;

    public SharingView(Context context, AttributeSet attrs, SharingActivity.Type type) {
        super(context, attrs);
        inflate(context, R.layout.view_sharing, this);
        ButterKnife.bind(this);
        // ORDER_FINISH gets its own title; MENU and a null type both fall back to the ordinary
        // one.
        titleTextView.setText(type == SharingActivity.Type.ORDER_FINISH
                ? R.string.sharing_title_order_finish
                : R.string.sharing_title);
        // Stays disabled until show succeeds, so the shared text is built from a loaded code;
        // after a failed request it stays off.
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(v -> getContext().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, getContext().getString(R.string.sharing_message, codeTextView.getText())),
                getContext().getString(R.string.sharing_share))));
    }

    /**
     * Loads the code; a failure shows the server's reason in its place.
     */
    @Override
    protected void refresh() {
        String token = AuthManager.getInstance().getToken();
        addDisposable(ApiClient.request(() -> ApiClient.getInstance().getSharing(token))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> codeHintTextView.setText(error.getMessage())));
    }

    private void show(JsonObject sharing) {
        codeTextView.setText(sharing.get("code").getAsString());
        sharingMoreTextView.setText(sharing.get("terms").getAsString());
        // "lines" must hold at least four objects, each with a string "value" and "label"; only
        // the first four are read.
        JsonArray lines = sharing.getAsJsonArray("lines");
        TextView[] values = {lineFirstValueTextView, lineSecondValueTextView, lineThirdValueTextView, lineFourValueTextView};
        TextView[] labels = {lineFirstLabelTextView, lineSecondLabelTextView, lineThirdLabelTextView, lineFourLabelTextView};
        for (int i = 0; i < values.length; i++) {
            values[i].setText(lines.get(i).getAsJsonObject().get("value").getAsString());
            labels[i].setText(lines.get(i).getAsJsonObject().get("label").getAsString());
        }
        shareButton.setEnabled(true);
    }
}

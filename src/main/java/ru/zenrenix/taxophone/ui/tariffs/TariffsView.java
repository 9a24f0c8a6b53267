/*
 * Requests the current city's tariffs from SettingsHolder through ApiClient. On the main thread,
 * show picks one of two views: the web view when the answer's "html" is non-empty, otherwise the
 * text view with its "text".
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import api.ApiClient;
import butterknife.ButterKnife;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import settings.SettingsHolder;

/**
 * The current city's tariffs as the server gives them: a text, or a web page.
 */
public class TariffsView extends BaseView {
    TextView tariffsTextView;
    WebView tariffsWebView;

    public TariffsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_tariffs, this);
        ButterKnife.bind(this);
    }

    /**
     * Loads the tariffs; a failure shows the server's reason in place of the text.
     */
    @Override
    protected void refresh() {
        // A current city must be set before refresh runs; its id selects the tariffs.
        int cityId = SettingsHolder.getInstance().getCurrentCity().getId();
        addDisposable(ApiClient.request(() -> ApiClient.getInstance().getTariffs(cityId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, error -> {
                    tariffsWebView.setVisibility(GONE);
                    tariffsTextView.setText(error.getMessage());
                }));
    }

    private void show(JsonObject tariffs) {
        String html = tariffs.get("html").getAsString();
        // An empty "html" string selects text mode. Both visibilities come from the same test, so
        // exactly one view shows.
        tariffsTextView.setVisibility(html.isEmpty() ? VISIBLE : GONE);
        tariffsWebView.setVisibility(html.isEmpty() ? GONE : VISIBLE);
        if (html.isEmpty()) {
            tariffsTextView.setText(tariffs.get("text").getAsString());
        } else {
            // With a null base URL, relative links in the page resolve against about:blank.
            tariffsWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }
}

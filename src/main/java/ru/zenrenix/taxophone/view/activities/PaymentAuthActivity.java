package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import payment.PaymentManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The card's bank authorises a payment on its page (PaymentManager's auth URL); the page
 * going to the app's return address ends it, and the screen that started it checks the payment.
 */
public class PaymentAuthActivity extends BaseActivity {
    /** Where the bank's page goes once the payment is authorised. */
    public static final String RETURN_URL = "taxophone://payment/done";
    private static final int REQUEST_PAYMENT_AUTH = 525;

    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, PaymentAuthActivity.class), REQUEST_PAYMENT_AUTH);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (request.getUrl().toString().startsWith(RETURN_URL)) {
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                return false;
            }
        });
        setStandardContent(R.string.payment_auth_title, page);
        page.loadUrl(PaymentManager.getInstance().getAuthUrl());
    }
}

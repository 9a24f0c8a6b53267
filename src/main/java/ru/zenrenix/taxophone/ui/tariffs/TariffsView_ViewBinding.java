/*
 * Binds a text view and a web view from the tariffs layout into the view's fields.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class TariffsView_ViewBinding implements Unbinder {
    @Override
    public void unbind() {
        // Do nothing
    }

    /**
     * Both ids must exist under source with the stated types, or the library throws an exception
     * naming the quoted field.
     */
    public TariffsView_ViewBinding(TariffsView target, View source) {
        target.tariffsTextView = Utils.findRequiredViewAsType(source, R.id.tariffs_content, "field 'tariffsTextView'",
                TextView.class);
        target.tariffsWebView = Utils.findRequiredViewAsType(source, R.id.tariffs_web_view, "field 'tariffsWebView'",
                WebView.class);
    }
}

/*
 * Binds the tariffs screen's top bar and content container from the source view into the activity
 * in one constructor call. Unbind is empty, so this class never clears those references.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public final class TariffsActivity_ViewBinding implements Unbinder {
    public void unbind() {
    }

    public TariffsActivity_ViewBinding(TariffsActivity target, View source) {
        target.topBarView = Utils.findRequiredViewAsType(source, R.id.standard_top_bar, "field 'topBarView'",
                TopBarView.class);
        target.container = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'container'",
                ViewGroup.class);

    }
}

/*
 * Looks up the about view's privacy, user-data, demo, map-terms and version text views, plus two
 * divider views, by id and stores them in the target's fields; unbind leaves them in place.
 */
package ru.zenrenix.taxophone.ui.about;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AboutView_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AboutView_ViewBinding(AboutView target, View source) {
    // Lookups run in order, so a missing id stops binding at that point with the earlier fields
    // already set.
    target.privacyTextView = Utils.findRequiredViewAsType(source, R.id.about_view_privacy, "field 'privacyTextView'", TextView.class);
    target.userDataTextView = Utils.findRequiredViewAsType(source, R.id.about_view_user_data_change, "field 'userDataTextView'", TextView.class);
    target.demoTextView = Utils.findRequiredViewAsType(source, R.id.about_view_demo, "field 'demoTextView'", TextView.class);
    // Dividers use findRequiredView, which returns a plain View with no type cast, unlike the text
    // views around them.
    target.demoTextViewDivider = Utils.findRequiredView(source, R.id.about_view_demo_divider, "field 'demoTextViewDivider'");
    target.yandexMapTermsView = Utils.findRequiredViewAsType(source, R.id.about_view_map_terms, "field 'yandexMapTermsView'", TextView.class);
    target.yandexMapTermsDivider = Utils.findRequiredView(source, R.id.about_view_map_terms_divider, "field 'yandexMapTermsDivider'");
    target.versionTextView = Utils.findRequiredViewAsType(source, R.id.about_view_version, "field 'versionTextView'", TextView.class);
  }
}

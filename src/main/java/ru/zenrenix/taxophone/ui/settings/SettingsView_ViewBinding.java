/*
 * Binds the settings screen's city and language option views, with a separate clickable view for
 * each, and three TaxophoneCheckbox items for geolocation, push and mail settings.
 */
package ru.zenrenix.taxophone.ui.settings;

import android.view.View;

import butterknife.Unbinder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.TaxophoneCheckbox;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView;

import butterknife.internal.Utils;

public final class SettingsView_ViewBinding implements Unbinder {
  public SettingsView_ViewBinding(SettingsView target, View source) {
    target.changeCityView = Utils.findRequiredViewAsType(source, R.id.layout_settings_change_city, "field 'changeCityView'", LinkToOtherOptionView.class);
    // The clickable area is bound apart from the option view and untyped, so any view kind under
    // the id will do.
    target.changeCityClickable = Utils.findRequiredView(source, R.id.layout_settings_change_city_clickable, "field 'changeCityClickable'");
    target.changeLanguageView = Utils.findRequiredViewAsType(source, R.id.layout_settings_change_language, "field 'changeLanguageView'", LinkToOtherOptionView.class);
    target.changeLanguageClickable = Utils.findRequiredView(source, R.id.layout_settings_change_language_clickable, "field 'changeLanguageClickable'");
    // The geo location id binds to navigationItem. Each of the three checkbox ids fails at once if
    // its view is not a TaxophoneCheckbox, and the error names the field.
    target.navigationItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_geo_location, "field 'navigationItem'", TaxophoneCheckbox.class);
    target.pushInfoItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_push_info, "field 'pushInfoItem'", TaxophoneCheckbox.class);
    target.mailInfoItem = Utils.findRequiredViewAsType(source, R.id.layout_settings_mail_info, "field 'mailInfoItem'", TaxophoneCheckbox.class);
  }

  @Override
  public void unbind() {
  }
}

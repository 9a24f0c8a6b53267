/*
 * Binds every widget of the auth view by id from the source view into the target's fields in one
 * pass: the sign-in form, a four-digit code entry with its own on-screen keypad, a mail-confirmed
 * panel and the profile fields. Each lookup either returns the view, cast to the field's type
 * where one is given, or throws, so a layout lacking any of these ids fails in this constructor.
 * unbind does nothing, leaving all fields set.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;

import com.google.android.material.textfield.TextInputEditText;

import ru.zenrenix.taxophone.R;

import butterknife.internal.Utils;

public final class AuthView_ViewBinding implements Unbinder {
  @Override
  public void unbind() {
    // Do nothing
  }

  public AuthView_ViewBinding(AuthView target, View source) {
    // The root is typed as ConstraintLayout, so the view with the root id must be one.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root, "field 'rootLayout'", ConstraintLayout.class);
    // These are the name, phone and mail inputs of the sign-in form, followed by the start button,
    // the privacy checkbox and the frame for the privacy content.
    target.nameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_name_value, "field 'nameTextInput'", TextInputEditText.class);
    target.phoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_phone_value, "field 'phoneTextInput'", TextInputEditText.class);
    target.mailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_email_value, "field 'mailTextInput'", TextInputEditText.class);
    target.startAuthButton = Utils.findRequiredViewAsType(source, R.id.auth_view_start_auth, "field 'startAuthButton'", Button.class);
    target.acceptCheckBox = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_accept, "field 'acceptCheckBox'", AppCompatCheckBox.class);
    target.webViewFrame = Utils.findRequiredViewAsType(source, R.id.auth_view_privacy_content, "field 'webViewFrame'", FrameLayout.class);
    // A progress bar bound to the user-info load id.
    target.actionInProgress = Utils.findRequiredViewAsType(source, R.id.auth_view_user_info_load_progress, "field 'actionInProgress'", ProgressBar.class);
    // Four digit cells follow, numbered 0 to 3 in both field and id; each codeInputN pairs with
    // codeInputUnderlineN.
    target.codeInputHeader = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_header, "field 'codeInputHeader'", TextView.class);
    target.codeInput0 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_0, "field 'codeInput0'", TextView.class);
    target.codeInput1 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_1, "field 'codeInput1'", TextView.class);
    target.codeInput2 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_2, "field 'codeInput2'", TextView.class);
    target.codeInput3 = Utils.findRequiredViewAsType(source, R.id.auth_view_digit_3, "field 'codeInput3'", TextView.class);
    // The underlines are plain Views with no type check.
    target.codeInputUnderline0 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_0, "field 'codeInputUnderline0'");
    target.codeInputUnderline1 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_1, "field 'codeInputUnderline1'");
    target.codeInputUnderline2 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_2, "field 'codeInputUnderline2'");
    target.codeInputUnderline3 = Utils.findRequiredView(source, R.id.auth_view_digit_underline_3, "field 'codeInputUnderline3'");
    // Error text and next-code-request text for the code step.
    target.codeInputError = Utils.findRequiredViewAsType(source, R.id.auth_view_code_input_error, "field 'codeInputError'", TextView.class);
    target.codeNextRequest = Utils.findRequiredViewAsType(source, R.id.auth_view_next_code_request, "field 'codeNextRequest'", TextView.class);
    target.nextRequestButton = Utils.findRequiredViewAsType(source, R.id.auth_view_end_auth, "field 'nextRequestButton'", Button.class);
    // A plain View for the keyboard shadow, bound just before the keypad.
    target.keyboardShadowView = Utils.findRequiredView(source, R.id.auth_view_keyboard_shadow, "field 'keyboardShadowView'");
    // Keypad digits 0 to 9 are Buttons whose field number matches the id number.
    target.button0 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_0, "field 'button0'", Button.class);
    target.button1 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_1, "field 'button1'", Button.class);
    target.button2 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_2, "field 'button2'", Button.class);
    target.button3 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_3, "field 'button3'", Button.class);
    target.button4 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_4, "field 'button4'", Button.class);
    target.button5 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_5, "field 'button5'", Button.class);
    target.button6 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_6, "field 'button6'", Button.class);
    target.button7 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_7, "field 'button7'", Button.class);
    target.button8 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_8, "field 'button8'", Button.class);
    target.button9 = Utils.findRequiredViewAsType(source, R.id.auth_view_button_9, "field 'button9'", Button.class);
    // Enter and backspace are bound as ImageButtons, unlike the ten digit Buttons, so they need
    // their own type wherever the keys are handled.
    target.buttonEnter = Utils.findRequiredViewAsType(source, R.id.auth_view_button_enter, "field 'buttonEnter'", ImageButton.class);
    target.buttonBackSpace = Utils.findRequiredViewAsType(source, R.id.auth_view_button_bs, "field 'buttonBackSpace'", ImageButton.class);
    // Header, image and button of the mail-confirmed panel.
    target.mailConfirmedTitle = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_header, "field 'mailConfirmedTitle'", TextView.class);
    target.mailConfirmed = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_img, "field 'mailConfirmed'", ImageView.class);
    target.mailConfirmedButton = Utils.findRequiredViewAsType(source, R.id.auth_view_mail_confirmed_button, "field 'mailConfirmedButton'", Button.class);
    // The profile part starts here: the update button, the user icon, the rating text, and the
    // background view bound as shadowView.
    target.updateProfile = Utils.findRequiredViewAsType(source, R.id.auth_view_update_profile, "field 'updateProfile'", Button.class);
    target.profileImage = Utils.findRequiredViewAsType(source, R.id.auth_view_user_icon, "field 'profileImage'", ImageView.class);
    target.ratingView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_rating, "field 'ratingView'", TextView.class);
    target.shadowView = Utils.findRequiredView(source, R.id.auth_view_user_info_background, "field 'shadowView'");
    // Each profile field has one ImageView icon, in the order name, phone, mail, birthday,
    // matching the four inputs that follow.
    target.nameImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_icon, "field 'nameImageView'", ImageView.class);
    target.phoneImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_icon, "field 'phoneImageView'", ImageView.class);
    target.mailImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_icon, "field 'mailImageView'", ImageView.class);
    target.bDayImageView = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_icon, "field 'bDayImageView'", ImageView.class);
    // Profile inputs use ids separate from the sign-in inputs above, so, for example,
    // nameTextInput and profileNameTextInput are distinct views.
    target.profileNameTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_name_info_value, "field 'profileNameTextInput'", TextInputEditText.class);
    target.profilePhoneTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_phone_info_value, "field 'profilePhoneTextInput'", TextInputEditText.class);
    target.profileMailTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_mail_info_value, "field 'profileMailTextInput'", TextInputEditText.class);
    target.profileBDayTextInput = Utils.findRequiredViewAsType(source, R.id.auth_view_user_b_day_info_value, "field 'profileBDayTextInput'", TextInputEditText.class);
  }
}

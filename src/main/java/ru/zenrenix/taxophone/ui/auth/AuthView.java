/*
 * Drives sign-in and the profile inside one view with three panels, of which refresh shows just
 * one: the sign-in form while signed out and no code was requested, the code form after a code
 * request succeeds, and the profile once AuthManager reports sign-in. Each server call goes
 * through run, which shows progress, delivers results on the main thread and routes errors. The
 * code is typed on its own keypad into m_code and mirrored into four digit views. A self-reposting
 * Runnable counts down until a new code may be asked; detaching cancels it and all pending calls.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.textfield.TextInputEditText;

import auth.AuthManager;
import butterknife.ButterKnife;
import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Sign-in by phone: name, phone and e-mail, with consent to the privacy policy, ask for an SMS
 * code, and the code typed on the keypad signs in; a new code may be asked after the server's
 * delay. Signed in, the view shows the profile to edit and the e-mail's confirmation.
 */
public class AuthView extends BaseView {
    /**
     * Must match the four digit views in m_digits; typing stops and Enter does nothing until this
     * many digits are in.
     */
    private static final int CODE_LENGTH = 4;

    ConstraintLayout rootLayout;
    TextInputEditText nameTextInput;
    TextInputEditText phoneTextInput;
    TextInputEditText mailTextInput;
    Button startAuthButton;
    AppCompatCheckBox acceptCheckBox;
    FrameLayout webViewFrame;
    ProgressBar actionInProgress;
    TextView codeInputHeader;
    TextView codeInput0;
    TextView codeInput1;
    TextView codeInput2;
    TextView codeInput3;
    View codeInputUnderline0;
    View codeInputUnderline1;
    View codeInputUnderline2;
    View codeInputUnderline3;
    TextView codeInputError;
    TextView codeNextRequest;
    Button nextRequestButton;
    View keyboardShadowView;
    Button button0;
    Button button1;
    Button button2;
    Button button3;
    Button button4;
    Button button5;
    Button button6;
    Button button7;
    Button button8;
    Button button9;
    ImageButton buttonEnter;
    ImageButton buttonBackSpace;
    TextView mailConfirmedTitle;
    ImageView mailConfirmed;
    Button mailConfirmedButton;
    Button updateProfile;
    ImageView profileImage;
    TextView ratingView;
    View shadowView;
    ImageView nameImageView;
    ImageView phoneImageView;
    ImageView mailImageView;
    ImageView bDayImageView;
    TextInputEditText profileNameTextInput;
    TextInputEditText profilePhoneTextInput;
    TextInputEditText profileMailTextInput;
    TextInputEditText profileBDayTextInput;

    private final CompositeDisposable m_disposables = new CompositeDisposable();
    private final StringBuilder m_code = new StringBuilder();
    /**
     * One Runnable instance, so removeCallbacks can find and cancel the pending tick.
     */
    private final Runnable m_resendTick = this::showCodeResend;
    private View m_signInForm;
    private View m_codeForm;
    private View m_profile;
    private TextView[] m_digits;
    /**
     * Set once a code request succeeds; with the sign-in state it picks the panel refresh shows.
     */
    private boolean m_codeRequested;
    private Runnable m_onSignedIn;

    public AuthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_auth, this);
        ButterKnife.bind(this);
        m_signInForm = findViewById(R.id.auth_view_sign_in_form);
        m_codeForm = findViewById(R.id.auth_view_code_form);
        m_profile = findViewById(R.id.auth_view_profile);
        m_digits = new TextView[] {codeInput0, codeInput1, codeInput2, codeInput3};

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateStartButton();
            }
        };
        // Only name and phone are watched; the e-mail does not affect the start button, while the
        // checkbox has its own listener.
        nameTextInput.addTextChangedListener(watcher);
        phoneTextInput.addTextChangedListener(watcher);
        acceptCheckBox.setOnCheckedChangeListener((box, checked) -> updateStartButton());
        startAuthButton.setOnClickListener(v -> requestCode(text(phoneTextInput)));
        // Resending reads the phone from AuthManager's getCodePhone, not from the sign-in field.
        nextRequestButton.setOnClickListener(v -> requestCode(AuthManager.getInstance().getCodePhone()));
        Button[] keys = {button0, button1, button2, button3, button4, button5, button6, button7, button8, button9};
        for (int digit = 0; digit < keys.length; digit++) {
            // A fresh local per pass, so each key's lambda keeps its own digit; digit 7 gives '7'.
            char key = (char) ('0' + digit);
            keys[digit].setOnClickListener(v -> typeDigit(key));
        }
        buttonBackSpace.setOnClickListener(v -> eraseDigit());
        buttonEnter.setOnClickListener(v -> signIn());
        updateProfile.setOnClickListener(v -> saveProfile());
        mailConfirmedButton.setOnClickListener(v -> confirmEmail());
        // Sets the start button's state before any typing.
        updateStartButton();
    }

    /**
     * Runs after each sign-in.
     */
    public void setOnSignedInListener(Runnable listener) {
        m_onSignedIn = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (AuthManager.getInstance().isAuthorized()) {
            // When signed in, the profile is reloaded first and refresh then fills its fields.
            run(AuthManager.getInstance().loadProfile(), this::refresh);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposes pending calls so none updates views after detaching, and stops the countdown.
        m_disposables.clear();
        removeCallbacks(m_resendTick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void refresh() {
        AuthManager auth = AuthManager.getInstance();
        boolean signedIn = auth.isAuthorized();
        m_signInForm.setVisibility(!signedIn && !m_codeRequested ? VISIBLE : GONE);
        m_codeForm.setVisibility(!signedIn && m_codeRequested ? VISIBLE : GONE);
        m_profile.setVisibility(signedIn ? VISIBLE : GONE);
        if (signedIn) {
            ratingView.setText(getContext().getString(R.string.auth_rating, auth.getRating()));
            profileNameTextInput.setText(auth.getName());
            profilePhoneTextInput.setText(auth.getPhone());
            profileMailTextInput.setText(auth.getEmail());
            profileBDayTextInput.setText(auth.getBirthday());
            boolean confirmed = auth.isEmailConfirmed();
            mailConfirmedTitle.setText(confirmed ? R.string.auth_mail_confirmed : R.string.auth_mail_not_confirmed);
            // getEmail must not be null here; an empty e-mail hides the confirmation title and
            // button, and the button shows only for an unconfirmed address.
            mailConfirmedTitle.setVisibility(auth.getEmail().isEmpty() ? GONE : VISIBLE);
            mailConfirmed.setVisibility(confirmed ? VISIBLE : GONE);
            mailConfirmedButton.setVisibility(confirmed || auth.getEmail().isEmpty() ? GONE : VISIBLE);
        }
    }

    private void updateStartButton() {
        // Names of spaces alone count as empty, as text trims.
        startAuthButton.setEnabled(!text(nameTextInput).isEmpty() && acceptCheckBox.isChecked()
                && AuthManager.getInstance().isPhoneNumberValid(text(phoneTextInput)));
    }

    private void requestCode(String phone) {
        run(AuthManager.getInstance().requestCode(phone), () -> {
            // The flag goes up before refresh so the code form replaces the sign-in form; the old
            // code is cleared and the countdown restarts.
            m_codeRequested = true;
            m_code.setLength(0);
            showCode();
            codeInputHeader.setText(getContext().getString(R.string.auth_code_header, phone));
            showCodeResend();
            refresh();
        });
    }

    /**
     * Counts down to when a new code may be asked, then offers it.
     */
    private void showCodeResend() {
        // Drops any pending tick first, so at most one countdown runs.
        removeCallbacks(m_resendTick);
        long delay = AuthManager.getInstance().getCodeResendDelay();
        nextRequestButton.setEnabled(delay == 0);
        if (delay > 0) {
            // The delay is treated as milliseconds and rounded up to whole seconds: 2500 shows 3.
            // The next tick comes after a second, or sooner when less is left, so 400 shows 1 and
            // re-checks after 400 ms.
            codeNextRequest.setText(getContext().getString(R.string.auth_next_code_in, (delay + 999) / 1000));
            postDelayed(m_resendTick, Math.min(delay, 1000));
        } else {
            codeNextRequest.setText(R.string.auth_next_code_now);
        }
    }

    private void typeDigit(char digit) {
        // Keys past the fourth digit are ignored.
        if (m_code.length() < CODE_LENGTH) {
            m_code.append(digit);
            showCode();
        }
    }

    private void eraseDigit() {
        if (m_code.length() > 0) {
            m_code.setLength(m_code.length() - 1);
            showCode();
        }
    }

    private void showCode() {
        for (int i = 0; i < m_digits.length; i++) {
            m_digits[i].setText(i < m_code.length() ? String.valueOf(m_code.charAt(i)) : "");
        }
        // Any change to the code hides the last error.
        codeInputError.setVisibility(GONE);
    }

    private void signIn() {
        if (m_code.length() < CODE_LENGTH) {
            return;
        }
        // Sends the code with the name and e-mail from the sign-in form; on success refresh shows
        // the profile before the listener runs, which may finish the activity.
        run(AuthManager.getInstance().signIn(m_code.toString(), text(nameTextInput), text(mailTextInput)), () -> {
            refresh();
            if (m_onSignedIn != null) {
                m_onSignedIn.run();
            }
        });
    }

    private void saveProfile() {
        // The profile phone field is shown but not sent.
        run(AuthManager.getInstance().updateProfile(text(profileNameTextInput), text(profileMailTextInput),
                text(profileBDayTextInput)), () -> {
            refresh();
            Toast.makeText(getContext(), R.string.auth_profile_saved, Toast.LENGTH_SHORT).show();
        });
    }

    private void confirmEmail() {
        // The toast names the e-mail as AuthManager holds it after the call.
        run(AuthManager.getInstance().confirmEmail(), () -> Toast.makeText(getContext(),
                getContext().getString(R.string.auth_mail_link_sent, AuthManager.getInstance().getEmail()),
                Toast.LENGTH_LONG).show());
    }

    /**
     * Runs the call with the progress shown; a failure of the code's check shows under the code,
     * any other as a toast.
     */
    private void run(Completable call, Action onDone) {
        // Progress shows before subscribing, and doFinally hides it on success, error or disposal.
        actionInProgress.setVisibility(VISIBLE);
        m_disposables.add(call.observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> actionInProgress.setVisibility(GONE))
                .subscribe(onDone, error -> {
                    // Any failure while the code form shows, a resend included, wipes the typed
                    // code and shows the message under it.
                    if (m_codeForm.getVisibility() == VISIBLE) {
                        m_code.setLength(0);
                        showCode();
                        codeInputError.setText(error.getMessage());
                        codeInputError.setVisibility(VISIBLE);
                    } else {
                        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }));
    }

    private static String text(TextView view) {
        // Trimmed, so the checks and calls never see surrounding spaces.
        return view.getText().toString().trim();
    }
}

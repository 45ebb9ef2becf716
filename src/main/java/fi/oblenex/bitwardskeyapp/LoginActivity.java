/*
 * Login screen that checks connectivity and field contents, then calls the access service's login
 * and either opens HomeActivity or shows an error chosen by the failure code. onCreate obtains
 * loginClient and runs bindViews. bindViews wires the fields' floating labels and clears the error
 * text as the user types. onResume then fills texts and hints and sets popupUrl, which the terms
 * popup button reads. The back button moves the task to the background instead of leaving the
 * screen.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import app.res.OblenexService;
import app.res.ResourceException;
import app.auth.logic.ServiceLogic;

import fi.oblenex.service.common.ServiceModule;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.server.communication.ServerUrls;
import fi.stanley.stanleyapp.R;

public class LoginActivity extends AppCompatActivity implements ServiceModule {
    EditText emailField, passwordField;
    /**
     * popupUrl stays null until the first onResume; email and password hold the values read at the
     * last send attempt.
     */
    String email, password, popupUrl;
    TextInputLayout passwordWrapper;
    Context appContext;
    TextView passwordFocusText, emailFocusText, versionText, forgetPasswordLink, errorMessage;

    /**
     * Set in onCreate; while it is null, the send button does nothing after validation passes.
     */
    OblenexService loginClient;


    @Override
    public void onBackPressed() {
        // With false, moveTaskToBack only acts when this activity is the root of its task;
        // otherwise the press is ignored.
        moveTaskToBack(false);
    }


    // Triggers the popup for Terms and conditions
    public void onClickPopupBtn(View view) {
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflatedView
                = layoutInflater.inflate(R.layout.popup_window_for_tos, findViewById(R.id.popup_window_layout));
        final TermsPopupHandler termsPopupHandler = new TermsPopupHandler(this);
        // Fetches the terms text from popupUrl inside the click handler, then hands the inflated
        // layout and that text to a new TermsPopupHandler.
        termsPopupHandler.showTerms(inflatedView, ServiceLogic.fetchServerMessage(popupUrl));
    }

    // This method is a triggered on click of Send button
    public void onClickSendBtn(View view) {

        // Looked up again on every click, even though bindViews already set it.
        errorMessage = findViewById(R.id.errorMsg);
        KeyAppUtil util = new KeyAppUtil();
        if (util.isOnline(this)) {
            email = emailField.getText().toString();
            // Validation stops at the first problem: an empty email is reported before the
            // password is checked.
            if (TextUtils.isEmpty(email)) {
                errorMessage.setVisibility(View.VISIBLE);
                errorMessage.setText(getString(R.string.please_fill_email));
                return;
            } else {
                password = passwordField.getText().toString();

                if (TextUtils.isEmpty(password)) {
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(getString(R.string.fill_password));
                    return;

                } else {
                    // A click while an authentication is still pending does nothing, so two logins
                    // cannot overlap.
                    if (loginClient != null && !loginClient.isAuthenticationPending()) { // loginClient.isAuthenticationPending() == false
                        // Hides the keyboard first, so the progress dialog and any later error
                        // text are not covered.
                        View focusedView = this.getCurrentFocus();
                        if (focusedView != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialogStyle);
                        builder.setIcon(R.mipmap.app_icon);
                        builder.setTitle(getString(R.string.app_name));
                        builder.setMessage(getString(R.string.logging_in));
                        // The user can dismiss this dialog with back, but that does not stop the
                        // login call; its callbacks still run.
                        builder.setCancelable(true);
                        final AlertDialog loggingInDialog = builder.create();
                        loggingInDialog.show();
                        // Button colours are applied after show(), because the dialog's button
                        // views only exist once it has been shown.
                        Button positiveButton = loggingInDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setTextColor(ContextCompat.getColor(appContext, R.color.alert_dialog_button_color));
                        Button negativeButton = loggingInDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        negativeButton.setTextColor(ContextCompat.getColor(appContext, R.color.alert_dialog_button_color));

                        try {
                            loginClient.login("", email, password, new OblenexService.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    loggingInDialog.dismiss();
                                    errorMessage.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    loggingInDialog.dismiss();
                                    switch (errorCode) {
                                        case 6: // wrong user name or password
                                            errorMessage.setVisibility(View.VISIBLE);
                                            errorMessage.setText(getString(R.string.username_password_incorrect));
                                            break;
                                        case 17: // server communication problems
                                        // 27 falls through into 17's handling: inline error text
                                        // plus a result dialog.
                                        case 27:
                                            errorMessage.setVisibility(View.VISIBLE);
                                            errorMessage.setText(getString(R.string.server_communication_error));
                                            KeyAppUtil.showResultDialog(LoginActivity.this, "SERVER_COMMUNICATION_ERROR");
                                            break;
                                        default:
                                            errorMessage.setVisibility(View.VISIBLE);
                                            errorMessage.setText(R.string.failed_to_login);
                                            break;
                                    }
                                }

                            });
                        } catch (ResourceException ex) {
                            // A ResourceException thrown by login itself skips the callbacks, so
                            // the dialog is dismissed and the generic failure shown here.
                            AppUtil.logError("LoginActivity", ex.getMessage(), ex);
                            loggingInDialog.dismiss();
                            errorMessage.setVisibility(View.VISIBLE);
                            errorMessage.setText(R.string.failed_to_login);
                        }
                    }
                }
            }
        } else {
            // Reached only when KeyAppUtil reports the device offline; no field is checked then.
            errorMessage.setText(getString(R.string.internet_not_available));
            errorMessage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The application context is kept for the ContextCompat colour lookups in onClickSendBtn.
        appContext = getApplicationContext();
        forgetPasswordLink = findViewById(R.id.passWebLInk);
        // LinkMovementMethod makes links in the text clickable; onResume sets it again after
        // replacing the text.
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        loginClient = KeyAppUtil.initAccessService(this);
        // Must run before the first onResume, which dereferences emailField and passwordWrapper.
        bindViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Portrait is requested again on every resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        versionText = findViewById(R.id.version);
        versionText.setText(KeyAppUtil.getVersion());

        // The non-production and production builds show different forgot-password texts.
        if (!KeyAppUtil.isProduction()) {
            forgetPasswordLink.setText(R.string.forget_password);
        } else {
            forgetPasswordLink.setText(R.string.forget_password_prod);
        }
        forgetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        String loginButtonText = getString(R.string.login_button_text);
        Button loginButton = findViewById(R.id.login_button);
        loginButton.setText(loginButtonText);
        emailField.setHint(getString(R.string.email_hint));
        // The password hint goes on the TextInputLayout wrapper, not the EditText, because the
        // wrapper draws the hint.
        passwordWrapper.setHint(getString(R.string.password_hint));
        // Reset on each resume; TermsPopupHandler receives the answer from this address.
        popupUrl = String.valueOf(ServerUrls.tosUrl);

    }

    /**
     * Each field has a text watcher that hides the error once the field becomes non-empty. Each
     * also has a focus listener that acts as a floating label: on focus the label above shows the
     * hint and the field's own hint is cleared. On blur, an empty field gets its hint back and the
     * label is emptied; a filled field keeps the label.
     */
    private void bindViews() {
        errorMessage = findViewById(R.id.errorMsg);
        emailField = findViewById(R.id.user_e_mail);
        emailFocusText = findViewById(R.id.user_e_mail_Focus);
        emailField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Only a non-empty field clears the error; deleting everything leaves the error
                // state as it was.
                if (s.length() != 0) {
                    errorMessage.setText("");
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        });
        emailField.setOnFocusChangeListener((v, hasFocus) -> {
            String email = emailField.getText().toString();
            if (hasFocus) {
                if (email.isEmpty()) {
                    emailFocusText.setText(getString(R.string.email_hint));
                    // Slides the label in from 40 px right and 50 px below its place over 80 ms;
                    // this runs only when the field gains focus while empty.
                    TranslateAnimation animate = new TranslateAnimation(40, 0, 50, 0);
                    animate.setDuration(80);
                    emailFocusText.setAnimation(animate);
                    emailField.setHint("");
                } else {
                    emailFocusText.setText(getString(R.string.email_hint));
                    emailField.setHint("");
                }
            } else {
                if (email.isEmpty()) {
                    emailFocusText.setText("");
                    emailField.setHint(getString(R.string.email_hint));
                } else {
                    emailFocusText.setText(getString(R.string.email_hint));
                    emailField.setHint("");
                }
            }
        });
        passwordField = findViewById(R.id.password);
        passwordWrapper = findViewById(R.id.passwordEdiTextWrapper);
        passwordFocusText = findViewById(R.id.passwordFocus);
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Same error-clearing rule as the email field.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() != 0) {
                    errorMessage.setText("");
                    errorMessage.setVisibility(View.INVISIBLE);
                }
            }
        });
        passwordField.setOnFocusChangeListener((v, hasFocus) -> { // used for reversing animations for password if focus change and password string is empty
            String password = passwordField.getText().toString();
            if (hasFocus) {
                if (password.isEmpty()) {
                    passwordFocusText.setText(getString(R.string.password_hint));
                    // Same 80 ms slide-in as the email label, run only when the password field
                    // gains focus while empty.
                    TranslateAnimation animate = new TranslateAnimation(40, 0, 50, 0);
                    animate.setDuration(80);
                    passwordFocusText.setAnimation(animate);
                    passwordWrapper.setHint("");
                } else {
                    passwordFocusText.setText(getString(R.string.password_hint));
                    passwordWrapper.setHint("");
                }
            } else {
                // Blur on an empty password brings the wrapper's hint back and empties the label
                // above.
                if (password.isEmpty()) {
                    passwordFocusText.setText("");
                    passwordWrapper.setHint(getString(R.string.password_hint));
                } else {
                    passwordFocusText.setText(getString(R.string.password_hint));
                    passwordWrapper.setHint("");
                }
            }
        });
    }

    public void popupWindowCloseButtonOnClick(View view) {
        // Closes whatever popup the static TermsPopupHandler state holds, not one tied to this
        // click.
        TermsPopupHandler.dismissPopup();
    }
}

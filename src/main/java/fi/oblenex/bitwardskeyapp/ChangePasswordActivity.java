/*
 * Lets the user change their password by typing the current password, a new one and a
 * confirmation. sendChangedPassword checks these in order before passing the old and new passwords
 * to the OblenexService from KeyAppUtil. onCreate must run first, because it binds the view fields
 * that both the focus listeners and sendChangedPassword read. Field problems show in
 * passwordError, and service results show as toasts.
 */
package fi.oblenex.bitwardskeyapp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.res.ResourceException;
import app.res.OblenexService;
import app.auth.logic.ServiceLogic;
import fi.oblenex.service.common.AppUtil;
import fi.oblenex.service.common.ServiceModule;
import fi.stanley.stanleyapp.R;

/**
 * Sets the user's password
 */
public class ChangePasswordActivity extends AppCompatActivity implements ServiceModule {
    /**
     * Each ...Focus label pairs with the EditText of the same prefix and shows that field's name
     * as a caption. passwordError is hidden at the start of each submit and shows one message when
     * a check fails.
     */
    TextView oldPasswordFocus, newPasswordFocus, confirmPasswordFocus, passwordError;
    EditText oldPassword, newPassword, confirmPassword;
    /**
     * Application context, used in the failure callback to look up the token-expired message.
     */
    Context appContext;

    /**
     * All three listeners follow the same rule with different strings. A field that is focused or
     * non-empty shows its caption and has an empty hint; an unfocused, empty field clears the
     * caption and restores the hint. So the field name is visible exactly once.
     */
    private void setupFocusListeners() {
        oldPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                String password = oldPassword.getText().toString();
                if(focus) {
                    if (password.isEmpty()) {
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        // The slide-in plays only when the field is empty on focus, because that
                        // is when the caption replaces the hint. It moves from 40 px right and 50
                        // px down to its place over 80 ms.
                        Animation animation = new TranslateAnimation(40f, 0f, 50f, 0f);
                        animation.setDuration(80);
                        oldPasswordFocus.setAnimation(animation);
                        oldPassword.setHint("");
                    } else {
                        oldPasswordFocus.setText(getString(R.string.password_hint));
                        oldPassword.setHint("");
                    }
                } else if (password.isEmpty()) {
                    oldPasswordFocus.setText("");
                    oldPassword.setHint(getString(R.string.password_hint));
                } else {
                    oldPasswordFocus.setText(getString(R.string.password_hint));
                    oldPassword.setHint("");
                }
            }
        });
        newPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                String password = newPassword.getText().toString();
                if(focus) {
                    if (password.isEmpty()) {
                        newPasswordFocus.setText(getString(R.string.new_password));
                        Animation animation = new TranslateAnimation(40f, 0f, 50f, 0f);
                        animation.setDuration(80);
                        newPasswordFocus.setAnimation(animation);
                        newPassword.setHint("");
                    } else {
                        newPasswordFocus.setText(getString(R.string.new_password));
                        newPassword.setHint("");
                    }
                } else if (password.isEmpty()) {
                    newPasswordFocus.setText("");
                    newPassword.setHint(getString(R.string.new_password));
                } else {
                    newPasswordFocus.setText(getString(R.string.new_password));
                    newPassword.setHint("");
                }
            }
        });
        confirmPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                String password = confirmPassword.getText().toString();
                if(focus) {
                    if (password.isEmpty()) {
                        confirmPasswordFocus.setText(getString(R.string.confirm_password));
                        Animation animation = new TranslateAnimation(40f, 0f, 50f, 0f);
                        animation.setDuration(80);
                        confirmPasswordFocus.setAnimation(animation);
                        confirmPassword.setHint("");
                    } else {
                        confirmPasswordFocus.setText(getString(R.string.confirm_password));
                        confirmPassword.setHint("");
                    }
                } else if (password.isEmpty()) {
                    confirmPasswordFocus.setText("");
                    confirmPassword.setHint(getString(R.string.confirm_password));
                } else {
                    confirmPasswordFocus.setText(getString(R.string.confirm_password));
                    confirmPassword.setHint("");
                }
            }
        });
    }

      /**
     * Uses to go back to setting page
     */
    public void backToSettingPage(View v) {
        // Closes this activity without sending anything typed.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        appContext = getApplicationContext();
        oldPasswordFocus = findViewById(R.id.old_password_focus);
        oldPassword = findViewById(R.id.old_password);
        newPasswordFocus = findViewById(R.id.new_password_focus);
        newPassword = findViewById(R.id.new_password);
        confirmPasswordFocus = findViewById(R.id.confirm_new_password_focus);
        confirmPassword = findViewById(R.id.confirm_new_password);
        passwordError = findViewById(R.id.password_error);

        // Listeners are attached only after every view is looked up, since each listener reads
        // both its field and its caption.
        setupFocusListeners();
    }

    /**
     * Sends the new password
     */
    public void sendChangedPassword(View v) {
        String oldPass = oldPassword.getText().toString();
        // An error from an earlier attempt is hidden first, so only the first failing check of
        // this attempt is shown.
        passwordError.setVisibility(View.INVISIBLE);
        // Checks run in order: current password filled, new and confirmation filled, both equal,
        // then ServiceLogic.isPasswordValid. The first failure stops the submit.
        if (!TextUtils.isEmpty(oldPass)) {
            String newPass = newPassword.getText().toString();
            final String newConfirmPass = confirmPassword.getText().toString();
            // For example, with current password "a", new "b" and an empty confirmation, this test
            // fails. The else-if below then sees newPass as non-empty, so the confirm-password
            // message is shown.
            if (!TextUtils.isEmpty(newPass) & !TextUtils.isEmpty(newConfirmPass)) {
                if (newPass.equals(newConfirmPass)) {
                    // Only the confirmation is tested, which is enough because it already equals
                    // newPass.
                    if(ServiceLogic.isPasswordValid(newConfirmPass)){
                        try {
                            // A ResourceException from the calls in this block is caught below and
                            // reported as a generic failure.
                            OblenexService userService = KeyAppUtil.initAccessService(this);

                            // The result arrives through the callback. The form is not cleared and
                            // the screen stays open in either case.
                            userService.changePassword(oldPass, newPass, new OblenexService.ResultCallback() {
                                @Override
                                public void onSuccess() {
                                    Toast.makeText(ChangePasswordActivity.this, "Successfully changed password.", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    // Error code 29 gets the auth_token_expired_login_again
                                    // message; any other code gets the generic failure toast.
                                    if (errorCode == 29)
                                        Toast.makeText(ChangePasswordActivity.this, appContext.getString(R.string.auth_token_expired_login_again), Toast.LENGTH_SHORT).show();
                                    else
                                    {
                                        Toast.makeText(ChangePasswordActivity.this, "Failed to change password.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } catch (ResourceException re) {
                            AppUtil.logError("ChangePasswordActivity", re.getMessage(), re);
                            Toast.makeText(ChangePasswordActivity.this, "Failed to change password.", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // A password that fails the rule check is reported through
                        // KeyAppUtil.showResultDialog with a result key, not in passwordError.
                        KeyAppUtil.showResultDialog(this, "RESULT_CHANGE_PASSWORD_MUST_CONTAIN_8_TO_16_CHARS_AND_1_UPER_CHAR_1_LOWER_CHAR");
                    }
                } else {
                    passwordError.setText(getString(R.string.password_do_not_match));
                    passwordError.setVisibility(View.VISIBLE);
                }
            } else if (newPass.isEmpty()){
                passwordError.setText(getString(R.string.fill_new_password));
                passwordError.setVisibility(View.VISIBLE);
            } else {
                passwordError.setText(getString(R.string.fill_confirm_password));
                passwordError.setVisibility(View.VISIBLE);
            }
        } else {
            passwordError.setText(getString(R.string.fill_password));
            passwordError.setVisibility(View.VISIBLE);
        }
    }
}

/*
 * Lets the signed-in user change their password. Each time the screen resumes it fetches the
 * password policy from the server into a field. The done button checks the three entered fields
 * against the password stored in preferences, against each other and against that policy,
 * gathering every failure into one error dialog. When nothing fails it posts the change, and on
 * success it overwrites the stored password and closes the screen.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.response.PasswordPolicyResponseModel;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.HashMap;

/**
 * Activity for Changing password of User
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * Set by getPasswordPolicies on success. It stays null until then, or after a failed first
     * fetch, and while it is null changePasswordRequest skips every policy rule.
     */
    private PasswordPolicyResponseModel.PasswordPolicy passwordPolicy;
    /**
     * One spinner is shared by the policy fetch and the change request, and each request's two
     * callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // Assigned before the spinner and requests are built, because they take this activity as
        // their context.
        activity = this;
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordRequest();
            }
        });
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        // The toolbar's navigation icon closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The policy is fetched again on every resume, so coming back to the screen picks up any
        // changed rules.
        getPasswordPolicies();
        super.onResume();
    }

    /**
     * Fetch the password policy set by the organization, used later to validate
     * the new password
     */
    private void getPasswordPolicies() {
        progressDialog.show();
        new DataRequest<>(activity,
                DataRequest.RequestType.GET_PASSWORD_POLICY, null,
                new ResponseCallback<PasswordPolicyResponseModel>() {
                    @Override
                    public void onSuccess(PasswordPolicyResponseModel result) {
                        // A later successful fetch replaces the policy used by the next
                        // validation.
                        passwordPolicy = result.getPasswordPolicy();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(String reason, Boolean retry) {
                        // A failed fetch leaves the previous policy in place, or null on the first
                        // run, so only the non-policy checks apply until a fetch succeeds.
                        Toaster.showLongToast(reason);
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * Send Change password request to the server
     */
    private void changePasswordRequest() {
        EditText currentPassword = findViewById(R.id.current_password);
        EditText newPassword = findViewById(R.id.new_password);
        EditText confirmPassword = findViewById(R.id.confirm_password);

        // All three inputs are trimmed, so " abc " is compared and sent as "abc".
        String currentPassString = currentPassword.getText().toString().trim();
        final String newPassString = newPassword.getText().toString().trim();
        String confirmPassString = confirmPassword.getText().toString().trim();

        // Collects one line per failed rule so the user sees every problem at once; a non-empty
        // buffer blocks the request.
        StringBuffer error = new StringBuffer();

        // All three fields must be non-empty after trimming; otherwise only the
        // all-fields-required error is reported.
        if (!TextUtils.isEmpty(currentPassString)
                && !TextUtils.isEmpty(newPassString)
                && !TextUtils.isEmpty(confirmPassString)) {

            // Checks against the copy saved in preferences under "Password", which a successful
            // change below overwrites.
            if (!currentPassString.contentEquals(new PrefsConfig().getString("Password"))) {
                error.append(getString(R.string.error_current_password) + "\n");
            }

            if (!newPassString.contentEquals(confirmPassString)) {
                error.append(getString(R.string.error_confirm_password) + "\n");
            }

            // Policy rules run only when the basic checks found nothing and a policy has loaded. A
            // wrong current password therefore produces just that one error and no policy
            // messages.
            if (error.length() <= 0 && passwordPolicy != null) {

                //validate the password length
                if (passwordPolicy.getPasswordLength() > newPassString.length()
                        || passwordPolicy.getPasswordLength() > confirmPassString.length()) {

                    //Add the policy error
                    error.append(getString(R.string.pass_policy_prefix) + " "
                            + String.format(getString(R.string.error_password_policy_1),
                            passwordPolicy.getPasswordLength()).toLowerCase() + "\n");
                }

                //validate the uppercase char
                if (passwordPolicy.isRequireUpperCase()
                        && (!StringUtil.isValid(newPassString, 1) || !StringUtil.isValid(confirmPassString, 1))) {

                    //Add the policy error
                    error.append(getString(R.string.pass_policy_prefix) + " "
                            + getString(R.string.error_password_policy_2).toLowerCase() + "\n");
                }

                //validate the lowercase char
                if (passwordPolicy.isRequireLowerCase()
                        && (!StringUtil.isValid(newPassString, 2) || !StringUtil.isValid(confirmPassString, 2))) {

                    //Add the error
                    error.append(getString(R.string.pass_policy_prefix) + " "
                            + getString(R.string.error_password_policy_3).toLowerCase() + "\n");
                }

                //validate at least one number
                if (passwordPolicy.isRequireNumber()
                        && (!StringUtil.isValid(newPassString, 3) || !StringUtil.isValid(confirmPassString, 3))) {

                    //Add the error
                    error.append(getString(R.string.pass_policy_prefix) + " "
                            + getString(R.string.error_password_policy_4).toLowerCase() + "\n");
                }

                //Validate at least one symbol
                if (passwordPolicy.isRequireSymbol()
                        && (!StringUtil.isValid(newPassString, 4) || !StringUtil.isValid(confirmPassString, 4))) {

                    //Add the error
                    error.append(getString(R.string.pass_policy_prefix) + " "
                            + getString(R.string.error_password_policy_5).toLowerCase() + "\n");
                }
            }

        } else {
            // Missing input produces only this message, with no other checks.
            error.append(getString(R.string.error_all_fields_required) + "\n");
        }

        if (error.length() > 0) {
            showErrorDialog(error.toString());
        } else {
            // The request body reads the user id from preferences as a long, next to the three
            // trimmed strings.
            HashMap<String, Object> params = new HashMap<>();
            params.put("UserId", new PrefsConfig().getLongValue("UserId"));
            params.put("OldPassword", currentPassString);
            params.put("NewPassword", newPassString);
            params.put("ConfirmPassword", confirmPassString);

            // Shown only when a request is actually sent; validation failures never show it.
            progressDialog.show();

            new DataRequest<>(activity, DataRequest.RequestType.CHANGE_PASSWORD, params,
                    new ResponseCallback<BaseModel>() {
                        @Override
                        public void onSuccess(BaseModel result) {
                            Toaster.showShortToast(result.getMessage().getMessageText());
                            // Updates the stored copy so the next change on this device is checked
                            // against the new password.
                            new PrefsConfig().setString("Password", newPassString);
                            progressDialog.dismiss();
                            // Closes only after a successful change; on failure the user stays on
                            // the screen with the fields kept.
                            finish();
                        }

                        @Override
                        public void onFailure(String reason, Boolean retry) {
                            // The stored password stays unchanged, so the old one is still the
                            // current password for a retry.
                            Toaster.showLongToast(reason);
                            progressDialog.dismiss();
                        }
                    });
        }
    }
}

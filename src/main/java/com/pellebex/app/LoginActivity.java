/*
 * Chooses how the app starts: Geotab deep-link login, going straight on with a stored session
 * token, or the sign-in form. Signing in chains two requests, LOGIN and then GET_IDENTITY, under
 * one spinner; the token from the first is stored before the second runs. Once the identity is
 * stored, openNextScreen picks the vehicle picker or the home screen and closes this screen.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pellebex.BuildConfig;
import com.pellebex.R;
import com.pellebex.app.utils.GeotabUserLogin;
import com.pellebex.app.utils.NetAddressUtils;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ViewUtils;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.response.IdentityResponseModel;
import com.pellebex.core.models.response.LoginResponseModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.HashMap;

/**
 * The launcher. A Geotab Drive deep link logs in through GeotabUserLogin; a user already signed
 * in goes straight on; otherwise the sign-in form is shown.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText email, password;
    private CheckBox rememberMe;
    private GeotabUserLogin geotabUserLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        rememberMe = findViewById(R.id.remember_me);
        // The form is filled before the launch branch below, so it is ready when neither branch
        // leaves this screen.
        PrefsConfig prefsConfig = new PrefsConfig();
        // Remembered credentials fill the form; the last user name is also who a Geotab deep link
        // is compared with when a trip is still running.
        if (prefsConfig.getBooleanValue("LOGIN_CREDENTIALS_PERSISTED")) {
            email.setText(prefsConfig.getString("Username"));
            password.setText(prefsConfig.getString("Password"));
            rememberMe.setChecked(true);
        }
        findViewById(R.id.email_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        findViewById(R.id.forgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        geotabUserLogin = new GeotabUserLogin();
        // The previous user is set before the intent is checked, so the check has someone to
        // compare against.
        geotabUserLogin.setPreviousUser(prefsConfig.getString("Username"));
        geotabUserLogin.checkIsGeotabUser(getIntent());
        // The Geotab flag is checked before the token, so a Geotab user never takes the
        // plain-token path; with neither, the form stays up.
        if (prefsConfig.getBooleanValue("IS_GEOTAB_USER")) {
            geotabUserLogin.initGeotabLogin(this);
        } else if (prefsConfig.getToken().length() > 0) {
            // Trip automation opens the launcher to start tracking; the connection screen acts
            // on this flag once the home screen is up.
            if (getIntent().getBooleanExtra("TRIP_AUTOMATION_ENABLED", false) && prefsConfig.getBooleanValue("VEHICLE_SELECTED"))
                prefsConfig.setBooleanValue("CONNECTION_ONLY_CALL", true);
            openNextScreen();
        }
    }

    private void attemptLogin() {
        ViewUtils.hideKeyBoard(this);
        // The user name is trimmed but the password is sent as typed, so spaces in a password are
        // kept.
        final String userName = email.getText().toString().trim();
        final String pass = password.getText().toString();
        if (userName.isEmpty() || pass.isEmpty()) {
            Toaster.showLongToast(getString(R.string.error_all_fields_required));
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("Username", userName);
        params.put("Password", pass);
        // The device key is the MAC address of the wlan0 interface.
        params.put("DeviceKey", NetAddressUtils.getMACAddress("wlan0"));
        params.put("ClientKey", new PrefsConfig().getString("ClientKey"));
        params.put("AppVersion", BuildConfig.VERSION_NAME);
        params.put("OSVersion", Build.VERSION.RELEASE);
        final ProgressDialog pDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(this);
        pDialog.show();
        new DataRequest<>(this, DataRequest.RequestType.LOGIN, params, new ResponseCallback<LoginResponseModel>() {
            @Override
            public void onSuccess(LoginResponseModel response) {
                PrefsConfig prefsConfig = new PrefsConfig();
                // The session token is stored first, because both updateFCMToken and the identity
                // request below run after it.
                prefsConfig.setToken(response.getData().getToken());
                // The password is stored on every successful login; only the remember-me flag and
                // the user name depend on the checkbox.
                prefsConfig.setString("Password", pass);
                if (rememberMe.isChecked()) {
                    prefsConfig.setBooleanValue("LOGIN_CREDENTIALS_PERSISTED", true);
                    prefsConfig.setString("Username", userName);
                } else {
                    prefsConfig.remove("LOGIN_CREDENTIALS_PERSISTED");
                    prefsConfig.remove("Username");
                }
                BaseActivityEvents.updateFCMToken(LoginActivity.this);
                // The spinner stays up across both requests; getIdentity dismisses it.
                getIdentity(pDialog);
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                pDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }

    /**
     * Stores the signed-in user, then moves on.
     */
    private void getIdentity(final ProgressDialog pDialog) {
        new DataRequest<>(this, DataRequest.RequestType.GET_IDENTITY, null, new ResponseCallback<IdentityResponseModel>() {
            @Override
            public void onSuccess(IdentityResponseModel response) {
                // Dismissed first, so neither the exception path nor the failure path leaves it
                // showing.
                pDialog.dismiss();
                try {
                    UserInfoModel user = response.getUserInfoModel();
                    PrefsConfig prefsConfig = new PrefsConfig();
                    prefsConfig.setLongValue("UserId", user.getUserId());
                    if (user.getServerVersion() != null)
                        prefsConfig.setString("ServerVersion", user.getServerVersion());
                    if (user.getSsidFormat() != null)
                        prefsConfig.setString("SSID_FORMAT", user.getSsidFormat());
                    UserRepo userRepo = new UserRepo(LoginActivity.this);
                    // All user rows are deleted before the insert, so the table holds only the
                    // signed-in user.
                    userRepo.deleteRow(null, null);
                    userRepo.insert(user);
                    openNextScreen();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If storing the identity fails, the token is cleared, so the next launch
                    // shows the form instead of going straight on.
                    new PrefsConfig().setToken("");
                    Toaster.showLongToast(e.toString());
                }
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                pDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }

    private void forgotPassword() {
        // Only the user name is needed; an empty one stops here with an error and sends nothing.
        ViewUtils.hideKeyBoard(this);
        String userName = email.getText().toString().trim();
        if (userName.isEmpty()) {
            Toaster.showLongToast(getString(R.string.error_empty_email));
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("Username", userName);
        final ProgressDialog pDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(this);
        pDialog.show();
        new DataRequest<>(this, DataRequest.RequestType.FORGOT_PASSWORD, params, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                pDialog.dismiss();
                // On success the server's own message text is shown.
                Toaster.showLongToast(response.getMessage().getMessageText());
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                pDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }

    /**
     * The vehicle picker, or the home screen when a vehicle is already selected.
     */
    private void openNextScreen() {
        if (new PrefsConfig().getBooleanValue("VEHICLE_SELECTED"))
            startActivity(new Intent(this, ZoneProActivity.class));
        else
            startActivity(new Intent(this, SelectVehicleActivity.class));
        finish();
    }
}

/*
 * Shows the terms to a Geotab user who arrives with a serialized login response and user name.
 * Accept sends the acceptance to the server, stores the flag and continues the Geotab login;
 * Decline logs the user out.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pellebex.R;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ZDHelper;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.response.GeotabLoginResponseModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

/**
 * Terms and conditions a Geotab Drive user accepts before the first use; accepting is sent to
 * the server, then the login continues as for a user who had accepted them already.
 */
public class EulaAgreementActivity extends AppCompatActivity {

    private GeotabLoginResponseModel.GeotabLoginResponse geoTabUser;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula_agreement);
        // Both extras come from the screen that opens this one; a missing extra leaves the field
        // null, which is then handed to ZDHelper unchanged.
        geoTabUser = (GeotabLoginResponseModel.GeotabLoginResponse) getIntent().getSerializableExtra("geo_tab_user");
        userName = getIntent().getStringExtra("Username");

        findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTermsConditions();
            }
        });
        findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decline runs the full logout, clearing the prefs and tables and returning to the
                // login screen.
                BaseActivityEvents.logOutUser(EulaAgreementActivity.this);
            }
        });
    }

    private void acceptTermsConditions() {
        final ProgressDialog pDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(this);
        pDialog.show();
        new DataRequest<>(this, DataRequest.RequestType.ACCEPT_TERMS_CONDITIONS, null, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel response) {
                // The accepted flag is stored before the login continues, so it stays set even if
                // that login step throws.
                new PrefsConfig().setBooleanValue("is_terms_conditions_accepted", true);
                try {
                    // The spinner is passed along still showing; here it is dismissed only on an
                    // exception, otherwise dismissing it is left to geoTabUserLogin.
                    ZDHelper.geoTabUserLogin(EulaAgreementActivity.this, geoTabUser, new UserRepo(EulaAgreementActivity.this), userName, pDialog);
                } catch (Exception e) {
                    pDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
                pDialog.dismiss();
                Toaster.showLongToast(message);
            }
        });
    }
}

/*
 * Fetches the driver's profile from the server on every resume, fills four text views, and copies
 * email, group and time zone into the locally stored user row for the profile's user id. A single
 * spinner, made in onCreate, is shown for each request and dismissed in the callbacks.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.ProfileModel;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.response.ProfileResponseModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.netio.DataRequest;

public class ProfileActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        activity = this;

        // The spinner is created once and reused by every getProfile call.
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The toolbar's add_driver item opens AddDriverActivity here (BaseActivity).
        menu.findItem(R.id.add_driver).setVisible(true);
        return true;
    }

    @Override
    protected void onResume() {

        // The request runs on every resume, so coming back from another screen refreshes the
        // profile.
        getProfile();

        super.onResume();
    }

    private void getProfile() {
        progressDialog.show();
        // GET_PROFILE is sent with no post data.
        new DataRequest<ProfileResponseModel>(activity, DataRequest.RequestType.GET_PROFILE, null, new ResponseCallback<ProfileResponseModel>() {
            @Override
            public void onSuccess(ProfileResponseModel profileResponseModel) {

                // Any exception in this block is only printed. Examples are a missing name or no
                // local user row for that id. Because dismiss() is the last statement inside the
                // try, the spinner then stays on screen.
                try {
                    ProfileModel profileModel = profileResponseModel.getProfileModel();
                    ((TextView)findViewById(R.id.driver_name)).setText(profileModel.getName().getFullName());
                    ((TextView)findViewById(R.id.email_id)).setText(profileModel.getEmail());
                    ((TextView)findViewById(R.id.group_text)).setText(profileModel.getGroup());
                    ((TextView)findViewById(R.id.timezone_text)).setText(profileModel.getTimeZone());

                    UserRepo userRepo = new UserRepo(activity);
                    // The row is looked up by the profile's user id, but the update below matches
                    // on the stored model's own user id.
                    UserInfoModel userInfoModel = userRepo.getRecord(null, "id=?", new String[]{String.valueOf(profileModel.getUserId())}, null);
                    userInfoModel.setEmailId(profileModel.getEmail());
                    userInfoModel.setGroup(profileModel.getGroup());
                    userInfoModel.setTimeZone(profileModel.getTimeZone());
                    userRepo.update(userInfoModel, "id=?", new String[]{String.valueOf(userInfoModel.getUserId())});
                    progressDialog.dismiss();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String message, Boolean connectionError) {
                Toaster.showLongToast(message);
                progressDialog.dismiss();
            }
        });
    }
}

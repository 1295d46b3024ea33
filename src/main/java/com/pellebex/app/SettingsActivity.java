/*
 * Shows account and app details: organization, distance unit, server version, app version and the
 * device time zone. It also offers buttons for checking for updates, changing the password and
 * reporting a bug. On every resume it asks the server for setting info and keeps the value under
 * the ZDDriveAndroidVersion alias in appVersion. When offline it stores the no-version-check text
 * there instead. The check-update button compares that value with the installed version code and
 * shows a dialog. Only when a newer version exists does that dialog offer to open the store
 * listing.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.response.GetSettingInfoResponseModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.util.TimeZone;

public class SettingsActivity extends BaseActivity implements  View.OnClickListener{
    /**
     * Null until a fetch finishes; it then holds either the server's version string or the
     * no-version-check text.
     */
    private String appVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        activity=this;
        try {
            // The user row is looked up by the stored UserId. Every step here shares one try
            // block, so an exception skips the remaining steps, including button listener
            // registration.
            UserInfoModel userInfoModel = (new UserRepo(activity)).getRecord(null, "id=?",
                    new String[]{String.valueOf(new PrefsConfig().getLongValue("UserId"))}, null);

            ((TextView) findViewById(R.id.company_text)).setText(userInfoModel.getOrganizationName());
            ((TextView) findViewById(R.id.unit_text)).setText(userInfoModel.getDistanceUnit());
            ((TextView) findViewById(R.id.server_ver_text)).setText(new PrefsConfig().getString("ServerVersion"));
            ((TextView) findViewById(R.id.app_ver_text)).setText(StringUtil.getAppVersion(activity));
            // The device's current default time zone is stored in the application each time this
            // screen is created, then shown by its ID.
            ZDDriverApplication.Companion.setTimezone(TimeZone.getDefault());
            ((TextView) findViewById(R.id.timezone_text)).setText(ZDDriverApplication.Companion.getTimezone().getID());

            findViewById(R.id.check_update).setOnClickListener(this);
            findViewById(R.id.change_password).setOnClickListener(this);
            findViewById(R.id.report_bug).setOnClickListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.check_update:
                // The message is chosen from three outcomes. A null or offline value gives the
                // no-check text. Otherwise the server value is parsed and compared with the
                // installed code: server "42" against installed 40 gives the update-available
                // text, and anything not greater gives the no-update text.
                showAppVersionPopuop(appVersion == null || appVersion.contentEquals(getString(R.string.no_ver_check_text))?getString(R.string.no_ver_check_text):
                        Integer.valueOf(appVersion)>StringUtil.getAppVersionCode(activity)
                        ?String.format(getString(R.string.app_update_available_text),getString(R.string.app_name)):String.format(getString(R.string.no_update_text),getString(R.string.app_name)));
                break;
            case R.id.change_password:
                Intent intent=new Intent(activity,ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.report_bug:
                Intent msgIntent=new Intent(activity,MessageComposeActivity.class);
                msgIntent.putExtra("IS_REPORT_BUG",true);
                startActivity(msgIntent);
                break;
        }
    }

    private void showAppVersionPopuop(String message){
        AlertDialogBuilder builder=new AlertDialogBuilder(activity);
        // Whether an update exists is recovered by comparing the message with the same formatted
        // text onClick used, which keeps dialog buttons in step with that choice.
        final boolean isUpdateAvailable=message.contentEquals(String.format(getString(R.string.app_update_available_text),getString(R.string.app_name)));
        builder.setMessage(message).
                show(new AlertDialogBuilder.EventListener() {
                    @Override
                    public void listenPositiveEvent(DialogInterface dialog) {
                        dialog.dismiss();
                        if (isUpdateAvailable){
                            try {
                        // The store app's URI is tried first; if no activity handles it, the web
                        // listing URL is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pellebex")));
                            }catch (ActivityNotFoundException e){
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pellebex")));
                        }
                        }
                    }

                    @Override
                    public void listenNegativeEvent(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        // With an update, the buttons become update and not now; otherwise there is only OK, and
        // the negative button of the shown dialog is hidden.
        if (isUpdateAvailable) {
            builder.setPositiveButtonText(getString(R.string.update_text));
            builder.setNegativeButtonText(getString(R.string.not_now_text));
        }else{
            builder.setPositiveButtonText(getString(R.string.ok_text));
            builder.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched on every resume so the version value is current when the driver returns to this
        // screen.
        getSettingInfo();
    }

    private void getSettingInfo(){
        // Offline, no request is made and the check-update button will report that no check was
        // possible.
        if (!NetConnections.INSTANCE.isConnected(activity)) {
            appVersion=getString(R.string.no_ver_check_text);
            return;
        }
        final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        progressDialog.show();
        new DataRequest<GetSettingInfoResponseModel>(activity,
                DataRequest.RequestType.GET_SETTING_INFO, null,
                new ResponseCallback<GetSettingInfoResponseModel>() {

                    @Override
                    public void onSuccess(GetSettingInfoResponseModel response) {
                        new PrefsConfig().setBooleanValue("REFRESH_SENT_MESSAGE_LIST",true);
                        progressDialog.dismiss();
                        // Every returned setting is scanned; if the alias appears more than once,
                        // the last value wins.
                        for (GetSettingInfoResponseModel.SettingInfo settingInfo:response.getSettingInfos())
                            if (settingInfo.getAlias().contentEquals("ZDDriveAndroidVersion"))
                                appVersion=settingInfo.getValue();
                    }

                    @Override
                    public void onFailure(String resultMessage, Boolean isNetworkFailure) {
                        // On failure appVersion keeps its previous value. If it was still null,
                        // the check-update button shows the no-check text.
                        progressDialog.dismiss();
                        Toaster.showLongToast(resultMessage);
                    }
                });

    }

}

/*
 * One screen serves two modes, chosen by the IS_REPORT_BUG intent extra: writing a message for the
 * vehicle or filing a bug report. The mode read in onCreate sets the hint, the toolbar title and
 * whether the send button calls sendMessage or sendBug. Both senders check connectivity, build a
 * post body from the trimmed text and the stored VehicleId, and show a spinner while a DataRequest
 * runs. On success the screen finishes; a sent message also sets REFRESH_SENT_MESSAGE_LIST so the
 * sent list can reload later.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.util.HashMap;

public class MessageComposeActivity extends BaseActivity {

    private EditText editText;
    /**
     * The mode flag defaults to false. It is set in onCreate before the hint is chosen and before
     * either send path can read it.
     */
    private boolean isReportBug = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose_message);

        activity = this;

        editText = findViewById(R.id.description);
        // The raw input type is set to plain text instead of the full input type. This lets the
        // keyboard offer a Done key while the field keeps the layout declared for it.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        if (getIntent() != null){
            // A missing extra means composing a message; the settings screen asks for bug-report
            // mode.
            isReportBug = getIntent().getBooleanExtra("IS_REPORT_BUG",false);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter shows the current length against 250, for example "12/250" after
                // twelve characters. It updates on every change, but 250 is only written into the
                // label here.
                String count_string = s.toString().length() + "/" + 250;
                ((TextView)findViewById(R.id.textCount)).setText(count_string);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The hint text depends on the mode, so the empty field tells the user whether a message
        // or a bug description is expected.
        if (!isReportBug) {
                ((EditText) findViewById(R.id.description)).setHint(R.string.message_hint_text);

        } else {

            ((EditText) findViewById(R.id.description)).setHint(R.string.desc_hint_text);

        }
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input counts as empty. For example, "   " trims to length 0, so
                // it gets a mode-specific error toast and no request is sent.
                if (editText.getText().toString().trim().length() > 0) {
                    if (isReportBug){
                        sendBug();
                    } else {
                        sendMessage();
                    }
                } else {
                    if (isReportBug) {
                        Toaster.showLongToast(getString(R.string.error_empty_desc));
                    } else {
                        Toaster.showLongToast(getString(R.string.error_empty_message));
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // The toolbar is set up on every resume: the navigation toggle is turned off, the
        // navigation button closes the screen, and the title follows the mode.
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setNavigationBarTitle(isReportBug ? R.string.report_bug_text : R.string.compose_text);

        super.onResume();
    }

    /**
     * Offline, only a short toast is shown and the typed text stays in the field. Online, the text
     * is posted with the VehicleId stored in preferences.
     */
    private void sendMessage() {
        if (!NetConnections.INSTANCE.isConnected(activity)){
            Toaster.showShortToast(getString(R.string.no_internet_connection));
        } else {

            HashMap<String, Object> postData = new HashMap<>();
            postData.put("Id", 0);
            postData.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
            postData.put("Text", editText.getText().toString().trim());

            // The spinner is dismissed in both callbacks, so it never outlives the request's
            // answer.
            final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
            progressDialog.show();

            new DataRequest<BaseModel>(activity, DataRequest.RequestType.SEND_MESSAGE, postData, new ResponseCallback<BaseModel>() {
                @Override
                public void onSuccess(BaseModel baseModel) {
                    // The flag is set before finish() so the sent list knows to reload when it is
                    // shown again.
                    new PrefsConfig().setBooleanValue("REFRESH_SENT_MESSAGE_LIST", true);
                    progressDialog.dismiss();
                    finish();
                }

                @Override
                public void onFailure(String message, Boolean connectionError) {
                    progressDialog.dismiss();
                    // On failure the screen stays open with its text intact, and the server's
                    // message is shown, so the user can simply tap send again.
                    Toaster.showLongToast(message);
                }
            });
        }
    }

    /**
     * The bug report sends the description plus the current UTC time, the app version and the OS
     * version. A success toast is shown before the screen closes.
     */
    private void sendBug(){
        if (!NetConnections.INSTANCE.isConnected(activity)){
            Toaster.showShortToast(getString(R.string.no_internet_connection));
        } else{
            HashMap<String, Object> postData = new HashMap<>();
            postData.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
            postData.put("Description", editText.getText().toString().trim());
            postData.put("CreatedDate", StringUtil.getCurrentTimeInUTC());
            postData.put("AppVersion", StringUtil.getAppVersion(activity));
            postData.put("OSVersion", StringUtil.getOSVersion());

            final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
            progressDialog.show();

            new DataRequest<BaseModel>(activity, DataRequest.RequestType.REPORT_BUG, postData, new ResponseCallback<BaseModel>() {
                @Override
                public void onSuccess(BaseModel baseModel) {
                    Toaster.showShortToast(getString(R.string.bug_report_success_text));
                    progressDialog.dismiss();
                    finish();
                }

                @Override
                public void onFailure(String message, Boolean connectionError) {
                    progressDialog.dismiss();
                    Toaster.showLongToast(message);
                }
            });
        }
    }
}

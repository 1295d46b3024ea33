/*
 * Collects a trailer name and description, sends them with the current vehicle id to the server,
 * and on success stores the returned trailer locally as selected before closing. The save action
 * is the shared add_driver menu item retitled with the save text. A progress dialog created in
 * onCreate is shown while the request runs and is dismissed in both the success and failure
 * callbacks.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.pellebex.R;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ViewUtils;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.response.CreateTrailerResponseModel;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.HashMap;

public class AddTrailerActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_trailer);
        activity = this;
        // The dialog is built once here and reused by every save attempt.
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The base menu is inflated first so the add_driver item exists before it is shown and
        // retitled.
        menu.findItem(R.id.add_driver).setVisible(true).setTitle(getString(R.string.save_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_driver) {
            ViewUtils.hideKeyBoard(activity);
            EditText nameText = (EditText) findViewById(R.id.trailer_name);
            EditText descText = (EditText) findViewById(R.id.description);
            // Input is trimmed, so a field holding only spaces, such as "   ", becomes "" and
            // fails the check below.
            String name = nameText.getText().toString().trim(), desc = descText.getText().toString().trim();
            // An empty error text means both fields passed; any other value holds the message to
            // show.
            String errorText = !TextUtils.isEmpty(name) && !TextUtils.isEmpty(desc) ? "" : getString(R.string.error_all_fields_required);
            if (errorText.length() > 0) {
                showErrorDialog(errorText);
                // Returning here stops the request from being sent when either field is empty.
                return false;
            }
            HashMap requestMap = new HashMap();
            // The vehicle id is read from preferences under the same "VehicleId" key the assets
            // screen uses to find the current vehicle.
            requestMap.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
            requestMap.put("Name", name);
            requestMap.put("Description", desc);
            // The dialog is shown before the request starts so that either callback can dismiss
            // it.
            progressDialog.show();
            new DataRequest<CreateTrailerResponseModel>(activity, DataRequest.RequestType.ADD_TRAILER, requestMap, new ResponseCallback<CreateTrailerResponseModel>() {
                @Override
                public void onSuccess(CreateTrailerResponseModel createTrailerResponseModel) {
                    try {
                        TrailerModel trailerModel = createTrailerResponseModel.getTrailerModel();
                        // Marking the trailer as selected makes it appear in the screens that load
                        // trailers with is_selected=1.
                        trailerModel.setSelected(true);
                        new TrailerRepo(activity).insert(trailerModel);
                        progressDialog.dismiss();
                        // The screen closes only after the local insert, so the screen that
                        // resumes next can reload the new trailer.
                        finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String s, Boolean aBoolean) {
                    // The failure message goes to the user as a toast, and the form stays open so
                    // the input can be resubmitted.
                    Toaster.showLongToast(s);
                    progressDialog.dismiss();
                }
            });
        }
        // The request runs in the background, so this returns right away while the callbacks
        // finish the work later.
        return super.onOptionsItemSelected(item);
    }
}

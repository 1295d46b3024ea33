/*
 * Lets the driver choose a vehicle in one of two ways: typing into an autocomplete box that
 * searches the local vehicle table, or tapping a row in a server-supplied list of nearby vehicles
 * sorted by distance. On each resume, if a vehicle was already chosen, the driver is asked whether
 * to keep it. Keeping it goes straight to ZoneProActivity. Declining it, or having no earlier
 * choice, empties the local vehicle table and reloads it from the server. The nearby list is then
 * requested for the current location. confirmVehicle sends the chosen vehicle to the server. On
 * success it resets trailer selection, clears the DVIR and defect-mapping tables, writes vehicle
 * and device details to preferences, stops the location service and moves on. One progressDialog
 * is shared by every request, and each callback path dismisses it.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.AlertDialogBuilder;
import com.pellebex.app.utils.Toaster;
import com.pellebex.app.utils.ViewUtils;
import com.pellebex.core.adapter.list.NearbyVehicleList;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.response.VehicleListResponseModel;
import com.pellebex.infra.db.repositories.AssetDefectsMappingRepo;
import com.pellebex.infra.db.repositories.DVIRReportRepo;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Implements View.OnClickListener so that rows of the nearby list can report taps back through
 * onClick.
 */
public class SelectVehicleActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created once in onCreate. It stays visible across the chained vehicle-list and nearby-list
     * requests and is dismissed only when that chain ends.
     */
    private ProgressDialog progressDialog;
    /**
     * Replaced on every keystroke with an adapter over a freshly filtered cursor; the previous
     * adapter's cursor is closed after the swap.
     */
    private SimpleCursorAdapter simpleCursorAdapter;
    AutoCompleteTextView vehicleList;
    private VehicleRepo vehicleRepo;
    /**
     * Starts empty so the nearby ListView has an adapter before the server answers;
     * getNearbyVehicleList later replaces it with the response list.
     */
    private ArrayList<VehicleModel> nearbyVehicles;
    private ListView nearbyVehicleList;
    /**
     * Kept as a field so onPause can dismiss the confirmation dialog that onResume shows.
     */
    private AlertDialogBuilder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_selection);
        activity=this;
        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
        vehicleList = (AutoCompleteTextView) findViewById(R.id.vehicle_list);
        vehicleRepo = new VehicleRepo(activity);
        nearbyVehicles=new ArrayList<VehicleModel>(0);

        // Started here so a location fix has time to arrive before getNearbyVehicleList needs it;
        // it is stopped only once a vehicle is confirmed.
        ZDDriverApplication.Companion.getAppContext().startLocationService();

        // SimpleCursorAdapter pairs field names and view ids by position and binds only as many as
        // there are view ids. So "name", "vin_number" and "serial_number" are paired and "id" is
        // not. The ViewBinder set in setAutoCompleteList does the actual binding.
        int[] toViewIds = new int[]{
                R.id.defect_type_item, R.id.defect_type_item_arrow, R.id.defect_type_item_arrow
        };

        // the names of the fields we will be populating
        String[] fromFieldNames = new String[]{"name", "vin_number", "serial_number", "id"};

        nearbyVehicleList= (ListView) findViewById(R.id.nearby_vehicle_list);

        vehicleList.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The old cursor is held until the new adapter is installed, so the dropdown never
                // points at a closed cursor.
                Cursor oldCursor = simpleCursorAdapter != null ? simpleCursorAdapter.getCursor() : null;
                simpleCursorAdapter = new SimpleCursorAdapter(SelectVehicleActivity.this.activity,
                        R.layout.defect_list_type_item, getVehicleCursor(s.toString()),
                        fromFieldNames, toViewIds, 0);
                // The ViewBinder must be reattached for every new adapter; without it the row tag
                // with the vehicle id would not be set.
                setAutoCompleteList();
                if (oldCursor != null)
                    oldCursor.close();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Suggestions appear from the first typed character.
        vehicleList.setThreshold(1);

        // An empty filter makes getVehicleCursor return every stored vehicle ordered by name.
        simpleCursorAdapter = new SimpleCursorAdapter(activity,
                R.layout.defect_list_type_item, getVehicleCursor(""),
                fromFieldNames, toViewIds, 0);
        setAutoCompleteList();
        vehicleList.setAdapter(simpleCursorAdapter);
        nearbyVehicleList.setAdapter(new NearbyVehicleList(activity,nearbyVehicles,SelectVehicleActivity.this));

        vehicleList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                        // The row's tag is the vehicle id the ViewBinder stored as a Long, and its
                        // first child is the name TextView.
                        RelativeLayout relativeLayout = (RelativeLayout) v;
                        vehicleList.setText(((TextView)(relativeLayout).getChildAt(0)).getText());
                        ViewUtils.hideKeyBoard(activity);
                        // Passes the tagged vehicle id and the shared spinner on to
                        // getVehicleDetail.
                        getVehicleDetail((Long) ((RelativeLayout) v).getTag(), progressDialog);
                    }
                });

    }

    private void setAutoCompleteList() {
        // The binder returns true for every view, so the adapter's default binding never runs.
        // Only defect_type_item gets text (the vehicle name), and its parent row is tagged with
        // the vehicle id that onItemClick reads back.
        simpleCursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (view.getId()) {
                    case R.id.defect_type_item:
                        ((TextView) view)
                                .setText(cursor.getString(cursor
                                        .getColumnIndex("name")));
                        ((RelativeLayout) view.getParent()).setTag(cursor.getLong(cursor
                                .getColumnIndex("id")));
                        return true;
                }
                return true;
            }
        });
        vehicleList.setAdapter(simpleCursorAdapter);
    }

    @Override
    protected void onResume() {
        // The toolbar's back arrow just closes this screen.
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        PrefsConfig prefsConfig=new PrefsConfig();
        // VEHICLE_SELECTED and VEHICLE_NAME are written by confirmVehicle, so this branch asks to
        // reuse the last confirmed vehicle.
        if (prefsConfig.getBooleanValue("VEHICLE_SELECTED")){
            dialogBuilder=new AlertDialogBuilder(activity);

            // The stored vehicle name is formatted into the first prompt string and the second
            // string is appended.
            String str=String.format(getString(R.string.vehicle_confirmation_prompt_text_1),prefsConfig.getString("VEHICLE_NAME"));
            str=str+getString(R.string.vehicle_confirmation_prompt_text_2);

            dialogBuilder.setMessage(str).
                    show(new AlertDialogBuilder.EventListener() {
                        @Override
                        public void listenPositiveEvent(DialogInterface dialog) {
                            dialog.dismiss();

                            // Keeping the earlier vehicle does the same final steps as a fresh
                            // confirmation, but without a server call.
                            ZDDriverApplication.Companion.getAppContext().stopLocationService();
                            new PrefsConfig().setBooleanValue("VEHICLE_SELECTED", true);
                            Intent intent = new Intent(activity, ZoneProActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void listenNegativeEvent(DialogInterface dialog) {
                            dialog.dismiss();
                            // Declining falls back to the same reload path used when no vehicle
                            // was chosen.
                            refreshVehicleList();
                        }
                    });
            dialogBuilder.setNegativeButtonText(getString(R.string.no_text));
            dialogBuilder.setPositiveButtonText(getString(R.string.yes_text));
        }else{
            refreshVehicleList();
        }
        super.onResume();
    }

    private void refreshVehicleList(){
        try {
            // Null selection deletes every row, so vehicles the server no longer returns drop out
            // of the autocomplete. Any failure here or in starting the request is only logged.
            vehicleRepo.deleteRow(null,null);
            getVehicleList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume builds a new dialog each time, so the one still showing is dismissed when the
        // screen leaves the foreground.
        if (dialogBuilder!=null && dialogBuilder.alertDialog!=null && dialogBuilder.alertDialog.isShowing())
        dialogBuilder.alertDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The add_driver item is made visible and retitled as logout; onOptionsItemSelected logs
        // the user out when it is tapped.
        android.view.MenuItem item = menu.findItem(R.id.add_driver);
        item.setVisible(true).setTitle(getString(R.string.logout_text));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.add_driver) {
            BaseActivityEvents.logOutUser(activity);

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends the chosen vehicle id to the server. Only after the server accepts it are local tables
     * and preferences switched over to the new vehicle.
     */
    public void confirmVehicle( final VehicleModel vehicleModel){
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("VehicleId", vehicleModel.getId());
        final ArrayList<TrailerModel> trailerModels=vehicleModel.getTrailerModels();

        // The SSID format is saved before the request because the success path builds
        // ASSOCIATED_ZONEPRO from the stored value.
        if (vehicleModel.getSsidFormat()!=null)
        new PrefsConfig().setString("SSID_FORMAT",vehicleModel.getSsidFormat());

        progressDialog.show();
        new DataRequest<BaseModel>(activity,
                DataRequest.RequestType.CONFIRM_VEHICLE, dataMap,
                new ResponseCallback<BaseModel>() {

                    @Override
                    public void onSuccess(BaseModel response) {
                        try {

                            TrailerRepo trailerRepo=new TrailerRepo(activity);
                            // The vehicle's own trailers are flagged as selected in memory; they
                            // are written after the blanket deselection below.
                            for(TrailerModel model:trailerModels)
                                model.setSelected(true);
                            (new DVIRReportRepo(activity)).deleteRow(null,null);
                            (new AssetDefectsMappingRepo(activity)).deleteRow(null,null);

                            // Every stored trailer is deselected and written first, then the
                            // vehicle's trailers are written second. Where the two sets overlap,
                            // the selected flag is the last one applied.
                            ArrayList<TrailerModel> trailerModels1=trailerRepo.getRecords(null,null,null,null);
                            for(TrailerModel model:trailerModels1)
                                model.setSelected(false);

                            trailerRepo.applyBatch(trailerRepo.constructOperation(trailerModels1));
                            trailerRepo.applyBatch(trailerRepo.constructOperation(trailerModels));

                            // The id is stored first and then read back to find the matching local
                            // row.
                            new PrefsConfig().setLongValue("VehicleId",vehicleModel.getId());

                            VehicleModel selectedVehicle=(new VehicleRepo(activity)).getRecord(null,"id=?",
                                    new String[]{String.valueOf(new PrefsConfig().getLongValue("VehicleId"))},null);
                            // The server's device serial and device id are copied onto the local
                            // vehicle row so later local reads see them.
                            selectedVehicle.setDeviceSerialNumber(vehicleModel.getDeviceSerialNumber());
                            selectedVehicle.setVehicleDeviceId(vehicleModel.getVehicleDeviceId());
                            vehicleRepo.update(selectedVehicle,"id=?",
                                    new String[]{String.valueOf(new PrefsConfig().getLongValue("VehicleId"))});
                            // Example: stored SSID_FORMAT "ZP-" and serial "123" give
                            // ASSOCIATED_ZONEPRO "ZP-123". A null or empty serial removes the key
                            // instead.
                            if (vehicleModel.getDeviceSerialNumber()!=null && vehicleModel.getDeviceSerialNumber().length()>0)
                                new PrefsConfig().setString("ASSOCIATED_ZONEPRO", new PrefsConfig().getString("SSID_FORMAT")+vehicleModel.getDeviceSerialNumber());
                            else
                                new PrefsConfig().remove("ASSOCIATED_ZONEPRO");
                            new PrefsConfig().setBooleanValue("ZoneProAssociated", vehicleModel.getDeviceSerialNumber()!=null && vehicleModel.getDeviceSerialNumber().length()>0);

                             // Only a positive device id is kept; zero or a negative value removes
                             // VehicleDeviceId.
                             if (vehicleModel.getVehicleDeviceId()>0)
                                 new PrefsConfig().setLongValue("VehicleDeviceId",vehicleModel.getVehicleDeviceId());
                             else
                                 new PrefsConfig().remove("VehicleDeviceId");

                            progressDialog.dismiss();
                            ZDDriverApplication.Companion.getAppContext().stopLocationService();
                            // These two values drive the reuse prompt in onResume on the next
                            // visit.
                            new PrefsConfig().setBooleanValue("VEHICLE_SELECTED", true);
                            new PrefsConfig().setString("VEHICLE_NAME", vehicleModel.getName());
                            Intent intent = new Intent(activity, ZoneProActivity.class);
                            startActivity(intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(String resultMessage, Boolean isNetworkFailure) {
                        Toaster.showLongToast(resultMessage);
                        progressDialog.dismiss();
                    }
                });
    }
    /**
     * Shows the spinner, fetches all vehicles and stores them locally, then chains into
     * getNearbyVehicleList, which dismisses the spinner.
     */
    private void getVehicleList() {
        progressDialog.show();

        new DataRequest<VehicleListResponseModel>(
                activity,
                DataRequest.RequestType.GET_VEHICLE_LIST,
                null,
                new ResponseCallback<VehicleListResponseModel>() {

                    @Override
                    public void onSuccess(VehicleListResponseModel response) {
                        try {
                            // Every vehicle is stamped with the logged-in user's id before being
                            // written.
                            ArrayList<VehicleModel> local = response.getVehicleModels();
                            final long userId = new PrefsConfig()
                                    .getLongValue("UserId");
                            for (VehicleModel vehicleModel : local) {
                                vehicleModel.setUserId(userId);
                            }

                            ArrayList<ContentProviderOperation> operationArrayList = vehicleRepo
                                    .constructOperation(local);
                            vehicleRepo.applyBatch(operationArrayList);

                            // With no location yet, the nearby request waits 5007 ms once. If
                            // there is still no fix then, getNearbyVehicleList shows a toast and
                            // stops.
                            if (ZDDriverApplication.Companion.getCurrentLocation()==null) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getNearbyVehicleList();
                                    }
                                }, 5007);
                            }else
                                getNearbyVehicleList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(String resultMessage, Boolean isNetworkFailure) {
                        Toaster.showLongToast(resultMessage);
                        progressDialog.dismiss();
                    }
                });
    }
    private void getNearbyVehicleList(){
        // Without a location fix no request is sent; the spinner is dismissed and the driver is
        // told.
        if (ZDDriverApplication.Companion.getCurrentLocation()==null){
            progressDialog.dismiss();
            Toaster.showShortToast(getString(R.string.no_current_location));
            return;
        }
        final HashMap<String,Object> dataMap=new HashMap<String, Object>();
        dataMap.put("Latitude",ZDDriverApplication.Companion.getCurrentLocation().getLatitude());
        dataMap.put("Longitude",ZDDriverApplication.Companion.getCurrentLocation().getLongitude());
        new DataRequest<VehicleListResponseModel>(
                activity,
                DataRequest.RequestType.GET_NEARBY_VEHICLE_LIST,
                dataMap,
                new ResponseCallback<VehicleListResponseModel>() {

                    @Override
                    public void onSuccess(VehicleListResponseModel response) {
                        try {
                            // The field now points at the response list, which is why a new
                            // adapter is built below instead of reusing the one from onCreate.
                            nearbyVehicles = response.getVehicleModels();
                            final long userId = new PrefsConfig()
                                    .getLongValue("UserId");
                            for (VehicleModel vehicleModel : nearbyVehicles) {
                                vehicleModel.setUserId(userId);
                            }
                            // Sorts by distance ascending, e.g. 300 and 50 become 50, 300.
                            // Long.compare avoids the overflow a subtraction could cause.
                            Collections.sort(nearbyVehicles, new Comparator<VehicleModel>() {
                                @Override
                                public int compare(VehicleModel lhs, VehicleModel rhs) {
                                    return Long.compare(lhs.getVehicleDistance(),rhs.getVehicleDistance());
                                }
                            });
                            nearbyVehicleList.setAdapter(new NearbyVehicleList(activity,nearbyVehicles,SelectVehicleActivity.this));

                            progressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(String resultMessage, Boolean isNetworkFailure) {
                        Toaster.showLongToast(resultMessage);
                        progressDialog.dismiss();
                    }
                });
    }

    /**
     * A null or blank name gives no filter, so all vehicles are returned ordered by name. Any
     * exception is logged and yields a null cursor.
     */
    private Cursor getVehicleCursor(String vehicleName) {
        Cursor cursor = null;
        try {

            String whereClause=null;
            String[] whereArgs=null;
            if (vehicleName != null && vehicleName.trim().length()>0) {

            // Terms are split on single spaces. Each term must match at least one of four columns,
            // and the terms are joined with AND. Example: "ford 12" gives two grouped clauses and
            // eight arguments, four of "%ford%" then four of "%12%". Double spaces produce an
            // empty term whose "%%" pattern matches any non-null column value.
            String []splittedName=vehicleName.split(" ");
            int index=0;
            whereClause="";
            // search terms are bound as arguments instead of being inlined into the SQL
            ArrayList<String> argList=new ArrayList<String>();
                for (String strLicence : splittedName) {
                    whereClause += "(name like ?" +
                            " OR serial_number like ?" +
                            " OR license_plate like ?" +
                            " OR vin_number like ?)";
                    String pattern = "%" + strLicence + "%";
                    for (int j = 0; j < 4; j++) {
                        argList.add(pattern);
                    }
                    // AND is appended only between terms, never after the last one.
                    if (index != splittedName.length - 1) {
                        whereClause += " AND ";
                    }
                    index++;
                }
            whereArgs=argList.toArray(new String[0]);
            }
            cursor = vehicleRepo.getRecordCursor(null, whereClause, whereArgs, "name");
            // The cursor is placed on its first row before the adapter receives it.
            if (cursor != null)
                cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public void onClick(View v) {
        // A nearby row is a RelativeLayout whose first child is a LinearLayout holding the name
        // TextView first. The row's view id is passed on as the vehicle id.
        LinearLayout relativeLayout = (LinearLayout)((RelativeLayout) v).getChildAt(0);
        vehicleList.setText(((TextView) relativeLayout.getChildAt(0)).getText());
        getVehicleDetail(v.getId(), progressDialog);

    }

}

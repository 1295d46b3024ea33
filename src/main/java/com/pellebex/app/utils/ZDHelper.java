/*
 * Writes the signed-in driver's vehicle and camera state to prefs and the database. setVehicleData
 * stores the camera prefs and then saves the vehicle row. geoTabUserLogin stores the user, fills
 * any gaps in the vehicle from the flat fields of the response, and passes it to setVehicleData.
 * It then marks the vehicle as selected and replaces the task with the trip screen. Both methods
 * build a fresh PrefsConfig each time, so they share state only through the stored prefs.
 */
package com.pellebex.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;

import com.pellebex.app.ZoneProActivity;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.response.GeotabLoginResponseModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import java.util.ArrayList;

public class ZDHelper {

    /**
     * Stores the vehicle's camera as SelectVehicleActivity.confirmVehicle does: the SSID format
     * when one is sent, the associated ZonePro (format + serial) and the vehicle device id.
     */
    public static void setVehicleData(Activity activity, VehicleModel vehicleModel) throws Exception {
        PrefsConfig prefsConfig = new PrefsConfig();
        // SSID_FORMAT is written before ASSOCIATED_ZONEPRO is built, because the association reads
        // it back. A vehicle without a format reuses whatever format was stored earlier.
        if (vehicleModel.getSsidFormat() != null)
            prefsConfig.setString("SSID_FORMAT", vehicleModel.getSsidFormat());

        // A null or empty serial counts as having no ZonePro. The old association is then removed,
        // so the previous vehicle's camera is not left linked.
        boolean hasZonePro = vehicleModel.getDeviceSerialNumber() != null && vehicleModel.getDeviceSerialNumber().length() > 0;
        if (hasZonePro)
            prefsConfig.setString("ASSOCIATED_ZONEPRO", prefsConfig.getString("SSID_FORMAT") + vehicleModel.getDeviceSerialNumber());
        else
            prefsConfig.remove("ASSOCIATED_ZONEPRO");
        prefsConfig.setBooleanValue("ZoneProAssociated", hasZonePro);

        // A zero or negative device id removes the key instead of storing it.
        if (vehicleModel.getVehicleDeviceId() > 0)
            prefsConfig.setLongValue("VehicleDeviceId", vehicleModel.getVehicleDeviceId());
        else
            prefsConfig.remove("VehicleDeviceId");

        VehicleRepo vehicleRepo = new VehicleRepo(activity);
        ArrayList<VehicleModel> vehicles = new ArrayList<>();
        vehicles.add(vehicleModel);
        // The repo's batch operation takes a list, so the single vehicle is wrapped in one before
        // being saved.
        vehicleRepo.applyBatch(vehicleRepo.constructOperation(vehicles));
    }

    /**
     * Signs in the driver Geotab Drive sent: stores the user, the session's vehicle and its camera,
     * then opens the trip screen.
     */
    public static void geoTabUserLogin(Activity activity, GeotabLoginResponseModel.GeotabLoginResponse response,
                                       UserRepo userRepo, String userName, ProgressDialog progressDialog) {
        try {
            PrefsConfig prefsConfig = new PrefsConfig();
            UserInfoModel user = response.getUserData();
            prefsConfig.setLongValue("UserId", user.getUserId());
            if (user.getServerVersion() != null)
                prefsConfig.setString("ServerVersion", user.getServerVersion());
            if (response.getSsidFormat() != null)
                prefsConfig.setString("SSID_FORMAT", response.getSsidFormat());
            if (userName != null)
                prefsConfig.setString("Username", userName);
            userRepo.deleteRow(null, null);
            userRepo.insert(user);

            VehicleModel vehicle = response.getVehicleData();
            // When the response has no vehicle object, one is built from the response's vehicle
            // id, ZonePro serial, device id and SSID format, owned by the user.
            if (vehicle == null)
                vehicle = new VehicleModel(response.getVehicleId(), user.getUserId(), null, null, true, null, null,
                        response.getZoneProSerialNumber(), response.getVehicleDeviceId(), null, response.getSsidFormat());
            // These checks fill only the missing fields, so values the vehicle data already had
            // win over the flat response fields.
            if (vehicle.getId() <= 0)
                vehicle.setId(response.getVehicleId());
            if (vehicle.getDeviceSerialNumber() == null)
                vehicle.setDeviceSerialNumber(response.getZoneProSerialNumber());
            if (vehicle.getVehicleDeviceId() <= 0)
                vehicle.setVehicleDeviceId(response.getVehicleDeviceId());
            // The vehicle is assigned to the signed-in user whatever user id it arrived with.
            vehicle.setUserId(user.getUserId());
            // setVehicleData can throw. Control then goes to the catch block, and the user prefs
            // written above stay in place.
            setVehicleData(activity, vehicle);
            prefsConfig.setLongValue("VehicleId", vehicle.getId());
            prefsConfig.setBooleanValue("VEHICLE_SELECTED", true);
            if (vehicle.getName() != null)
                prefsConfig.setString("VEHICLE_NAME", vehicle.getName());

            // The dialog is dismissed before the activity finishes, on both the success and the
            // failure path.
            progressDialog.dismiss();
            Intent intent = new Intent(activity, ZoneProActivity.class);
            intent.putExtra("IS_GEOTAB_USER", true);
            // NEW_TASK with CLEAR_TASK starts the trip screen in a fresh task, so Back cannot
            // return to the sign-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        } catch (Exception e) {
            progressDialog.dismiss();
            e.printStackTrace();
            // On any failure the token is set to an empty string and the exception text is shown
            // in a long toast.
            new PrefsConfig().setToken("");
            Toaster.showLongToast(e.toString());
        }
    }
}

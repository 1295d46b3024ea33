/*
 * Writes models through the repositories and reads them back, following the steps that screens and
 * services take. Models are built with setters or parsed by Gson from JSON, then stored through
 * insert, update, or applyBatch over the list from constructOperation. They are read back with
 * getRecord, getRecords, getDataRows, or helpers such as getLocationData and getTrips. The
 * database is reset before each test, so the row counts start empty. The last test checks that a
 * batch writing an existing id replaces the stored row, and that a batch with a failing insert
 * leaves nothing behind.
 */
package com.pellebex.infra.db;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;

import com.google.gson.Gson;
import com.pellebex.core.models.AssetDefectsMappingModel;
import com.pellebex.core.models.DVIRReportModel;
import com.pellebex.core.models.DefectModel;
import com.pellebex.core.models.DefectTypeModel;
import com.pellebex.core.models.SubDefectModel;
import com.pellebex.core.models.TrailerModel;
import com.pellebex.core.models.TripModel;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.core.models.VehicleLocationModel;
import com.pellebex.core.models.VehicleModel;
import com.pellebex.core.models.ZoneProModel;
import com.pellebex.core.models.response.DefectListResponseModel;
import com.pellebex.infra.db.repositories.AssetDefectsMappingRepo;
import com.pellebex.infra.db.repositories.DVIRReportRepo;
import com.pellebex.infra.db.repositories.DefectRepo;
import com.pellebex.infra.db.repositories.DefectTypeRepo;
import com.pellebex.infra.db.repositories.SubDefectRepo;
import com.pellebex.infra.db.repositories.TrailerRepo;
import com.pellebex.infra.db.repositories.TripRepo;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.db.repositories.VehicleLocationRepo;
import com.pellebex.infra.db.repositories.VehicleRepo;
import com.pellebex.infra.db.repositories.ZoneProRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The repositories through the content provider, as the screens and services use them.
 */
@RunWith(RobolectricTestRunner.class)
public class RepositoryRoundTripTest {

    /**
     * Gson builds the models from JSON literals, so the models' field mappings are exercised too.
     */
    private final Gson gson = new Gson();
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so counts such as getDataRows start from an empty database.
        TestDatabase.reset();
    }

    @Test
    public void userVehicleAndTrailersAsTheAssetsScreenStoresThem() throws Exception {
        UserRepo userRepo = new UserRepo(context);
        userRepo.insert(gson.fromJson("{\"UserId\":7,\"Name\":{\"FirstName\":\"Ann\",\"FullName\":\"Ann Lee\"},"
                + "\"emailId\":\"ann@fleet.test\",\"phoneNo\":\"555-0100\",\"DateFormat\":\"MM/dd/yyyy\","
                + "\"DateTimeFormat\":\"MM/dd/yyyy HH:mm\",\"LanguageShortName\":\"en\",\"OrganizationName\":\"Fleet\","
                + "\"RoleName\":\"Driver\",\"TimeFormat\":\"HH:mm\",\"TimeZoneId\":\"UTC\","
                + "\"IsTermsAndConditionAccepted\":true,\"IsForceChangePassword\":false}", UserInfoModel.class));
        // The arguments are columns, selection, selection arguments and sort order; null columns
        // and null sort are passed throughout.
        UserInfoModel user = userRepo.getRecord(null, "id=?", new String[]{"7"}, null);
        assertEquals("ann@fleet.test", user.getEmailId());
        assertEquals("555-0100", user.getPhoneNo());
        assertTrue(user.isTermsAndConditionAccepted());
        assertFalse(user.isForceChangePassword());

        // A trailer the driver had selected before, and one of the vehicle's already stored.
        TrailerRepo trailerRepo = new TrailerRepo(context);
        // Trailer 1 starts selected; trailer 2 has the description "old", which the vehicle's copy
        // replaces later.
        trailerRepo.applyBatch(trailerRepo.constructOperation(new ArrayList<>(Arrays.asList(
                new TrailerModel(1, "Tanker", "40 ft", true), new TrailerModel(2, "Flatbed", "old", false)))));

        // BaseActivity.openAssetsScreen: the vehicle, then every local trailer unselected, then
        // the vehicle's trailers selected.
        VehicleModel vehicle = gson.fromJson("{\"Id\":31,\"DriverId\":7,\"Name\":\"Truck 31\",\"LicensePlate\":\"AB-123\","
                + "\"Trailers\":[{\"TrailerId\":2,\"TrailerName\":\"Flatbed\",\"Description\":\"48 ft\"},"
                + "{\"TrailerId\":3,\"TrailerName\":\"Reefer\",\"Description\":\"53 ft\"}]}", VehicleModel.class);
        VehicleRepo vehicleRepo = new VehicleRepo(context);
        // insert is expected to return a positive value on success.
        assertTrue(vehicleRepo.insert(vehicle) > 0);
        ArrayList<TrailerModel> local = trailerRepo.getRecords(null, null, null, null);
        for (TrailerModel trailer : local) {
            trailer.setSelected(false);
        }
        for (TrailerModel trailer : vehicle.getTrailerModels()) {
            trailer.setSelected(true);
        }
        // All local trailers are written unselected first, so only the vehicle's trailers end up
        // selected after the next batch.
        trailerRepo.applyBatch(trailerRepo.constructOperation(local));
        // Trailer 2 already exists, so this batch updates it to "48 ft" and selected, and adds
        // trailer 3.
        trailerRepo.applyBatch(trailerRepo.constructOperation(vehicle.getTrailerModels()));

        VehicleModel stored = vehicleRepo.getRecord(null, "id=?", new String[]{"31"}, null);
        assertEquals("Truck 31", stored.getName());
        assertEquals("AB-123", stored.getLicensePlate());
        assertEquals(7, stored.getUserId());
        // Sorting by id gives trailer 2, then trailer 3.
        ArrayList<TrailerModel> selected = trailerRepo.getRecords(null, "is_selected=1", null, "id");
        assertEquals(2, selected.size());
        assertEquals("48 ft", selected.get(0).getDescription());
        assertEquals(3, selected.get(1).getId());
        // Three rows: trailer 1, unselected and unchanged, plus trailers 2 and 3.
        assertEquals(3, trailerRepo.getDataRows(null, null));
    }

    @Test
    public void dvirReportWithItsDefectsAsTheDvirScreenReadsThem() throws Exception {
        // One defect type (id 1) with one defect (id 10), which has two sub defects (ids 11 and
        // 12).
        DefectListResponseModel defectList = gson.fromJson("{\"Data\":[{\"Id\":1,\"Name\":\"Vehicle\",\"Alias\":\"VehicleDefects\","
                + "\"Defects\":[{\"Id\":10,\"Name\":\"Lights\",\"ParentId\":1,\"SubDefects\":["
                + "{\"Id\":11,\"Name\":\"Brake light\",\"ParentId\":10},{\"Id\":12,\"Name\":\"Turn signal\",\"ParentId\":10}]}]}]}",
                DefectListResponseModel.class);
        DefectTypeRepo typeRepo = new DefectTypeRepo(context);
        DefectRepo defectRepo = new DefectRepo(context);
        SubDefectRepo subDefectRepo = new SubDefectRepo(context);
        // Types, then defects, then sub defects, in the order the nested loops below reach them.
        typeRepo.applyBatch(typeRepo.constructOperation(defectList.getDefectTypeModels()));
        for (DefectTypeModel type : defectList.getDefectTypeModels()) {
            defectRepo.applyBatch(defectRepo.constructOperation(type.getDefectModels()));
            for (DefectModel defect : type.getDefectModels()) {
                subDefectRepo.applyBatch(subDefectRepo.constructOperation(defect.getSubDefectModels()));
            }
        }
        DVIRReportModel report = gson.fromJson("{\"Id\":500,\"VehicleId\":31,\"DriverRemark\":\"Brake light out\","
                + "\"CreatedById\":7,\"CreatedRemark\":\"Brake light out\",\"CreatedDate\":\"2024-05-01\","
                + "\"IsSafeToOperate\":false,\"LogType\":\"Pre-trip\",\"DriverId\":7}", DVIRReportModel.class);
        DVIRReportRepo reportRepo = new DVIRReportRepo(context);
        reportRepo.applyBatch(reportRepo.constructOperation(new ArrayList<>(Arrays.asList(report))));
        // The mapping keeps the picked sub defect ids as one comma-separated string.
        assertTrue(new AssetDefectsMappingRepo(context).insert(new AssetDefectsMappingModel(500, "11, 12")) > 0);

        // DVIRActivity.bindData
        DVIRReportModel stored = reportRepo.getRecord(null, "vehicle_id=?", new String[]{"31"}, null);
        assertEquals(500, stored.getReportId());
        assertFalse(stored.isSafeToOperate());
        // With IsSafeToOperate false, the stored report is expected to read back status 1 and
        // CreatedDate as its status date.
        assertEquals(1, stored.getReportStatus());
        assertEquals("2024-05-01", stored.getStatusDate());
        AssetDefectsMappingModel mapping = new AssetDefectsMappingRepo(context).getRecord(null, "report_id=?",
                new String[]{String.valueOf(stored.getReportId())}, null);
        // The stored string goes straight into the clause, giving "id IN (11, 12)", and sorting by
        // id fixes the order of the names.
        ArrayList<SubDefectModel> picked = subDefectRepo.getRecords(null, "id IN (" + mapping.getDefectsIds() + ")", null, "id");
        assertEquals("Brake light", picked.get(0).getName());
        assertEquals("Turn signal", picked.get(1).getName());
        // The type is found by its alias, and its id becomes the parent_id filter for its defects.
        long typeId = typeRepo.getRecord(null, "alias=?", new String[]{"VehicleDefects"}, null).getId();
        ArrayList<DefectModel> defects = defectRepo.getRecords(null, "parent_id=?", new String[]{String.valueOf(typeId)}, null);
        assertEquals("Lights", defects.get(0).getName());
        // The defect read back carries both of its sub defects.
        assertEquals(2, defects.get(0).getSubDefectModels().size());
    }

    @Test
    public void tripWithItsLocationsAsTheLocationServiceAndSyncUseThem() throws Exception {
        TripRepo tripRepo = new TripRepo(context);
        TripModel trip = new TripModel();
        trip.setTripId(900);
        trip.setUserId(7);
        trip.setVehicleId(31);
        trip.setVehicleDeviceId(5);
        trip.setTripStatus(1);
        trip.setUuid("trip-900");
        trip.setTripStatusDateTime("2024-05-01 08:00");
        trip.setStartDateTime("2024-05-01 08:00");
        trip.setToken("token");
        trip.setTimeZone("UTC");
        assertTrue(tripRepo.insert(trip) > 0);

        VehicleLocationRepo locationRepo = new VehicleLocationRepo(context);
        // Three locations with timestamps 1000, 2000 and 3000; only the first is marked synced.
        for (int i = 1; i <= 3; i++) {
            VehicleLocationModel location = new VehicleLocationModel();
            location.setLocationId(i);
            location.setUserId(7);
            location.setTripId(900);
            location.setVehicleId(31);
            location.setVehicleDeviceId(5);
            location.setLatitude(40.0 + i / 1000.0);
            location.setDistance(100);
            location.setTimestamp(1000L * i);
            location.setSynced(i == 1);
            location.setDate("2024-05-01 08:0" + i);
            location.setToken("token");
            location.setTimeZone("UTC");
            location.setCountryCode("US");
            location.setLocalToVehicleTime("08:0" + i);
            assertTrue(locationRepo.insert(location) > 0);
            // The location service adds each blip's distance to the trip.
            TripModel running = tripRepo.getRecord(null, "trip_id=?", new String[]{"900"}, null);
            running.setDistance(running.getDistance() + location.getDistance());
            tripRepo.update(running, "trip_id=?", new String[]{"900"});
        }

        // VehicleLocationSyncService: the unsynced locations of each trip, newest first.
        ArrayList<ArrayList<VehicleLocationModel>> unsynced = locationRepo.getLocationData();
        assertEquals(1, unsynced.size());
        assertEquals(3000L, unsynced.get(0).get(0).getTimestamp());
        assertEquals(2000L, unsynced.get(0).get(1).getTimestamp());
        assertEquals(2, unsynced.get(0).size());

        // UploadStatusActivity lists the user's ended trips.
        TripModel ended = tripRepo.getRecord(null, "trip_id=?", new String[]{"900"}, null);
        // The trip is given status 3 before getTrips, and the test expects the user's trip to be
        // listed after that.
        ended.setTripStatus(3);
        tripRepo.update(ended, "trip_id=?", new String[]{"900"});
        ArrayList<TripModel> trips = tripRepo.getTrips(7);
        assertEquals(1, trips.size());
        // 3 × 100 = 300 from the updates in the loop.
        assertEquals(300.0, trips.get(0).getDistance(), 0.001);
    }

    @Test
    public void batchUpsertUpdatesTheStoredRowAndAFailingBatchWritesNothing() throws Exception {
        ZoneProRepo repo = new ZoneProRepo(context);
        repo.applyBatch(repo.constructOperation(new ArrayList<>(Arrays.asList(
                new ZoneProModel(77, "Cab cam", 31, 5, "ZP-77", "00:11:22:33:44:55")))));
        // The same id, 77, a second time; the assertions expect one row that now carries the new
        // name.
        repo.applyBatch(repo.constructOperation(new ArrayList<>(Arrays.asList(
                new ZoneProModel(77, "Front cam", 31, 5, "ZP-77", "00:11:22:33:44:55")))));
        ArrayList<ZoneProModel> stored = repo.getRecords(null, null, null, null);
        assertEquals(1, stored.size());
        assertEquals("Front cam", stored.get(0).getName());

        // serial_number is NOT NULL: the second insert fails and takes the first one back.
        ArrayList<ContentProviderOperation> operations = repo.constructOperation(new ArrayList<>(Arrays.asList(
                new ZoneProModel(78, "Rear cam", 31, 5, "ZP-78", null), new ZoneProModel(79, "No serial", 31, 5, null, null))));
        try {
            // applyBatch is expected to throw OperationApplicationException; if it returns
            // normally, fail() ends the test.
            repo.applyBatch(operations);
            fail("a batch with a failing insert must not pass");
        } catch (OperationApplicationException expected) {
        }
        // Still only row 77, so row 78 from the same batch was not kept either.
        assertEquals(1, repo.getDataRows(null, null));
    }
}

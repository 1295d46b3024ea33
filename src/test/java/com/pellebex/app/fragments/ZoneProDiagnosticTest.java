package com.pellebex.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pellebex.R;
import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.ZoneProActivity;
import com.pellebex.core.enums.DiagnosticStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import dalladex.lib.RideMonitorHost;
import stubs.dashcam.Dashcam;

/** Dashcam diagnostics (J21) from the home screen's drawer, uploading to the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZDDriverApplication.class)
public class ZoneProDiagnosticTest {
    private Dashcam camera;
    private RideMonitorHost host;
    private ZoneProActivity activity;

    @Before
    public void connect() throws Exception {
        TestSession.connect();
        camera = new Dashcam(0);
        host = new RideMonitorHost();
        RideMonitorHost.pointCameraAt(camera.port());
    }

    @After
    public void release() throws Exception {
        host.release();
        camera.close();
    }

    @Test
    public void diagnosticsReachTheirUploadOnTheBackend() throws Exception {
        activity = Robolectric.buildActivity(ZoneProActivity.class, TestSession.confirmVehicle("driver1", "Driver@123", "Truck 101")).setup().get();
        ExpandableListView drawer = activity.findViewById(R.id.drawer_menu_list);
        int help = drawer.getExpandableListAdapter().getGroupCount() - 1;
        drawer.expandGroup(help);
        drawer.performItemClick(new View(activity), drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(help, 1)), 7);

        // The camera's light is off: no ZonePro found, reported ten seconds later
        answerLedPrompt(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.dia_end_toast_text), text(R.id.connection_status));
        List<JsonObject> uploads = awaitUploads(1);
        assertEquals(String.valueOf(DiagnosticStatus.NO_ZONEPRO_FOUND.getStatus()), uploads.get(0).get("StatusCodeId").getAsString());
        assertEquals("101", uploads.get(0).get("VehicleId").getAsString());

        // Light on: the diagnostic runs on the DriverMonitor, whose service refuses the licence,
        // so no check ticks and the camera is never asked
        activity.findViewById(R.id.restart_diagnostic).performClick();
        answerLedPrompt(DialogInterface.BUTTON_POSITIVE);
        host.bind();
        assertEquals("falsefalsefalse", checks());
        assertEquals(0, camera.connections());

        // What a licensed library reports: the checks tick, the files it kept are uploaded
        RideMonitorHost.play(-5001, 2);
        assertEquals("falsetruetrue", checks());
        RideMonitorHost.recordDiagnosticFile(activity, "diagnostic_cam_1.h264");
        RideMonitorHost.play(-6009, 1);
        assertEquals("truetruetrue", checks());
        uploads = awaitUploads(2);
        assertEquals(String.valueOf(DiagnosticStatus.CAMERA_WORKING_ALRIGHT.getStatus()), uploads.get(1).get("StatusCodeId").getAsString());
        assertEquals("diagnostic_cam_1.h264", uploads.get(1).getAsJsonArray("Files").get(0).getAsJsonObject().get("FileName").getAsString());
        try (SQLiteDatabase registry = SQLiteDatabase.openDatabase(
                new File(activity.getExternalFilesDir(null), "dalladex/video_list/videoDataDB_v0").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals(0, DatabaseUtils.queryNumEntries(registry, "videoDataDB_v0", "evnt_type LIKE 'diagnostic%'"));
        }
    }

    /** The diagnostics the backend received, once there are count of them (sent 10 s late) and the app has the answer. */
    private static List<JsonObject> awaitUploads(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10100));
        TestBackend.await(() -> TestBackend.server().records("Diagnostic").size() == count && TestBackend.answered());
        return TestBackend.server().records("Diagnostic");
    }

    private String checks() {
        return "" + ((CheckBox) activity.findViewById(R.id.ap_status)).isChecked() + ((CheckBox) activity.findViewById(R.id.vid_status)).isChecked()
                + ((CheckBox) activity.findViewById(R.id.wifi_dir_status)).isChecked();
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /**
     * The "is the camera's light on?" prompt, shown a little after the screen has the backend's
     * answer about its vehicle (which comes in real time, not in the looper's time).
     */
    private void answerLedPrompt(int button) {
        AlertDialog[] prompt = new AlertDialog[1];
        TestBackend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            if (latest != null && latest.isShowing()
                    && activity.getString(R.string.zonepro_led_popup).equals(shadowOf(latest).getMessage().toString())) prompt[0] = latest;
            return prompt[0] != null;
        });
        prompt[0].getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

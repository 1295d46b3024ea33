/*
 * Writes a Bundle into a Parcel and reads it back, as a binder transaction would, then checks the
 * client's values on the library's Parcelable types. ADASParams is copied with copyFrom before
 * parcelling, the way the monitor sends it. wifiConnectionModeInfoDetails is checked for flags and
 * string pairs that were set, and for those left at their defaults.
 */
package dalladex.lib;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The start message's Bundle as it crosses a binder: the ADAS settings and the dashcam connection
 * modes arrive with what the client set.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelTypesTest {

    private static Bundle roundTrip(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            // Rewinds to the start; without this, readBundle would read from the end of the
            // written data.
            parcel.setDataPosition(0);
            Bundle read = parcel.readBundle(ParcelTypesTest.class.getClassLoader());
            // Parcelable entries are unparcelled when first read, which needs a class loader that
            // can see the library's types.
            read.setClassLoader(ParcelTypesTest.class.getClassLoader());
            return read;
        } finally {
            // The Parcel goes back to the pool even when reading throws.
            parcel.recycle();
        }
    }

    @Test
    public void adasParamsKeepTheClientsSettings() {
        ADASParams params = new ADASParams();
        params.setUsePreviousCalibFlag(true);
        params.setTailgateVideo(false, (byte) 0);
        params.setLdwVideo(true, (byte) 1);
        params.applyThresholds(new float[] { 6, 5, 10, 80, 1, 20, 40, 2, 6 });
        params.thresholds[4] = 1;
        params.videoQuality = 0;
        // DriverMonitor.setADASParams copies the caller's object into the one it sends
        ADASParams held = new ADASParams();
        // Parcelling the copy rather than params means a field that copyFrom skips shows up as a
        // failed assertion below.
        held.copyFrom(params);
        Bundle bundle = new Bundle();
        bundle.putParcelable("ADASParams", held);

        ADASParams read = roundTrip(bundle).getParcelable("ADASParams");

        // setUsePreviousCalibFlag(true) reads back as calibrationSkipped true with calibrating
        // false.
        assertTrue(read.calibrationSkipped);
        assertFalse(read.calibrating);
        // The first argument of setTailgateVideo and setLdwVideo reads back directly as the
        // matching Disabled flag: false for tailgate, true for lane drift.
        assertFalse(read.tailgateVideoDisabled);
        assertEquals(0, read.tailgateVideoFlag);
        assertTrue(read.ldwVideoDisabled);
        assertEquals(6f, read.brakingThreshold, 0f);
        assertEquals(80f, read.speedThreshold, 0f);
        assertEquals(2f, read.tgSeverity, 0f);
        // 4 is not among the applied thresholds, so this value is derived by the ADASParams code
        // rather than copied straight from the array.
        assertEquals(4f, read.laneDriftSeverity, 0f);
        assertEquals(1f, read.thresholds[4], 0f);
        assertEquals(0, read.videoQuality);
        // tailgatePreEvent is never set by the test, so 5 is the value it keeps through copyFrom
        // and the parcel.
        assertEquals(5, read.tailgatePreEvent);
    }

    @Test
    public void connectionModesKeepWhatTheClientSet() {
        // The app's configureStartUpCredentials through DriverMonitor's setters
        wifiConnectionModeInfoDetails details = new wifiConnectionModeInfoDetails();
        // Every flag is a one-element array, so only index 0 is written and compared.
        details.apEnabled[0] = false; details.apSet[0] = true;
        details.wifiDirectEnabled[0] = true; details.wifiDirectSet[0] = true;
        details.wifiDirectDetails[0] = "DIRECT-cam"; details.wifiDirectDetails[1] = "secret";
        details.onlyWifiDirectEnabled[0] = true; details.onlyWifiDirectSet[0] = true;
        Bundle bundle = new Bundle();
        bundle.putParcelable("ConnectionModeDetails", details);

        wifiConnectionModeInfoDetails read = roundTrip(bundle).getParcelable("ConnectionModeDetails");

        assertFalse(read.apEnabled[0]);
        assertTrue(read.apSet[0]);
        assertTrue(read.wifiDirectEnabled[0]);
        assertTrue(read.onlyWifiDirectEnabled[0]);
        // Fields left untouched come back at their defaults: hotSpotSet false, and hotSpotDetails
        // as two nulls, which new String[2] matches.
        assertFalse(read.hotSpotSet[0]);
        assertArrayEquals(new String[] { "DIRECT-cam", "secret" }, read.wifiDirectDetails);
        assertArrayEquals(new String[2], read.hotSpotDetails);
    }
}

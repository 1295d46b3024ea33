package com.pellebex.infra.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pellebex.TestBackend;
import com.pellebex.TestSession;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.infra.prefs.PrefsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Vienna sign configuration of the country a trip's fixes are in (J26): vienna_config as
 * imported from raw/vienna_config when the location service starts, looked up by the country of
 * the fix (here the network's, as Geocoder finds no address) and sent to EventCaptureService.
 */
@RunWith(RobolectricTestRunner.class)
public class ViennaLookupTest {

    @Test
    public void fixInCountryGivesItsSignAndSpeedUnits() throws Exception {
        TestSession.connect();
        ZDDriverApplication.Companion.setCountryCode("");
        new PrefsConfig().setBooleanValue("isMonitoring", true);
        TripRun run = new TripRun();
        TelephonyManager telephony = (TelephonyManager) run.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkCountryIso("ca");
        ZDDriverApplication.Companion.getAppContext().startLocationService();
        run.startLocation();

        run.fix(TestSession.fix(45.42, -75.69));
        TestBackend.await(() -> "CA".equals(ZDDriverApplication.Companion.getCountryCode()));
        assertEquals(1, ZDDriverApplication.Companion.getViennaUnit());
        assertEquals(0, ZDDriverApplication.Companion.getSpeedUnit());
        Intent vienna = run.started(EventCaptureService.class);
        assertEquals(true, vienna.getBooleanExtra("CHANGE_VIENNA_CONFIG", false));

        shadowOf(telephony).setNetworkCountryIso("us");
        run.fix(TestSession.fix(42.99, -78.85));
        TestBackend.await(() -> "US".equals(ZDDriverApplication.Companion.getCountryCode()));
        assertEquals(1, ZDDriverApplication.Companion.getSpeedUnit());
    }
}

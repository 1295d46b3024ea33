package com.pellebex.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pellebex.app.ZDDriverApplication;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreZones() {
        TimeZone.setDefault(deviceZone);
        ZDDriverApplication.Companion.setTimezone(null);
    }

    /** The four password policy rules ChangePasswordActivity checks (1 upper, 2 lower, 3 digit, 4 symbol). */
    @Test
    public void passwordRules() {
        assertTrue(StringUtil.isValid("abcD", 1));
        assertFalse(StringUtil.isValid("abc1!", 1));
        assertTrue(StringUtil.isValid("ABCd", 2));
        assertFalse(StringUtil.isValid("ABC1!", 2));
        assertTrue(StringUtil.isValid("abc7", 3));
        assertFalse(StringUtil.isValid("abcD!", 3));
        assertTrue(StringUtil.isValid("abc#", 4));
        assertFalse(StringUtil.isValid("abcD1", 4));
    }

    /** Server dates are UTC and shown in the device's zone; a date that can't be read is shown as it came. */
    @Test
    public void serverDateShownInDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        assertEquals("03-15-2024 15:30:00", StringUtil.getFormattedDateTime("2024-03-15T10:00:00", "MM-dd-yyyy HH:mm:ss"));
        assertEquals("03-15-2024 15:30:00", StringUtil.getFormattedDateTime("2024-03-15T10:00:00.123Z", "MM-dd-yyyy HH:mm:ss"));
        assertEquals("yesterday", StringUtil.getFormattedDateTime("yesterday", "MM-dd-yyyy"));
        assertEquals("", StringUtil.getFormattedDateTime(null, "MM-dd-yyyy"));
    }

    /** The vehicle's local time follows the Vienna configuration's zone, else the device's; SDK media times become vehicle time. */
    @Test
    public void vehicleLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long instant = 1710496800000L; // 2024-03-15T10:00:00Z
        assertEquals("2024-03-15T10:00:00", StringUtil.getDate(instant));
        ZDDriverApplication.Companion.setTimezone(TimeZone.getTimeZone("America/New_York"));
        assertEquals("2024-03-15T06:00:00", StringUtil.getDate(instant));
        // The SDK writes its media time in the device zone (UTC here).
        assertEquals("2024-03-15T06:00:00", StringUtil.getLocalToVehicleTime("2024-03-15-10-00-00-000", 2));
    }
}

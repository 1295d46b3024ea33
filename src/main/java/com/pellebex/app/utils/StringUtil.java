package com.pellebex.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pellebex.app.ZDDriverApplication;
import com.pellebex.core.models.UserInfoModel;
import com.pellebex.infra.db.repositories.UserRepo;
import com.pellebex.infra.prefs.PrefsConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates travel as "yyyy-MM-dd'T'HH:mm:ss": in UTC to and from the server, in the vehicle's zone
 * for the vehicle local time. The SDK reports its media times as "yyyy-MM-dd-HH-mm-ss-SSS" in the
 * device zone.
 */
public class StringUtil {

    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String SDK_DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS";

    /**
     * A server (UTC) date shown in the device's zone with the given pattern. A date that can't be
     * read is shown as it came.
     */
    public static String getFormattedDateTime(String date, String pattern) {
        if (date == null) {
            return "";
        }
        try {
            SimpleDateFormat serverFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
            serverFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new SimpleDateFormat(pattern, Locale.getDefault()).format(serverFormat.parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static String getCurrentTimeInUTC() {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * The vehicle's local time of the instant: in the zone of the last Vienna configuration, else
     * the device's.
     */
    public static String getDate(long timeInMillis) {
        SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        TimeZone timeZone = ZDDriverApplication.Companion.getTimezone();
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(new Date(timeInMillis));
    }

    /**
     * The vehicle local time of a media file the SDK reported (mediaType 1 image, 2 video).
     */
    public static String getLocalToVehicleTime(String sdkTime, int mediaType) {
        try {
            Date date = new SimpleDateFormat(SDK_DATE_FORMAT, Locale.US).parse(sdkTime);
            return getDate(date.getTime());
        } catch (Exception e) {
            return getDate(System.currentTimeMillis());
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Password policy rules: 1 an upper-case letter, 2 a lower-case letter, 3 a digit, 4 a symbol
     * (anything but a letter or a digit).
     */
    public static boolean isValid(String text, int rule) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (rule) {
                case 1:
                    if (Character.isUpperCase(c)) return true;
                    break;
                case 2:
                    if (Character.isLowerCase(c)) return true;
                    break;
                case 3:
                    if (Character.isDigit(c)) return true;
                    break;
                case 4:
                    if (!Character.isLetterOrDigit(c)) return true;
                    break;
            }
        }
        return false;
    }

    /**
     * The distance followed by the signed-in user's distance unit.
     */
    public static String getDistanceUnit(Long distance) {
        String unit = null;
        try {
            UserInfoModel user = new UserRepo(ZDDriverApplication.Companion.getAppContext()).getRecord(null, "id=?",
                    new String[]{String.valueOf(new PrefsConfig().getLongValue("UserId"))}, null);
            if (user != null) {
                unit = user.getDistanceUnit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unit == null ? String.valueOf(distance) : distance + " " + unit;
    }
}

/*
 * Central table of string keys and a few numeric settings shared across the app, plus the app's
 * storage directory path. The String, int and double fields set from literals are compile-time
 * constants, which Java copies into each class that uses them, so reading them never loads this
 * class. Only reading APP_DIRECTORY runs the class initializer, and that initializer needs the
 * application context.
 */
package com.pellebex.core.constants;

import android.os.Environment;

import com.pellebex.R;
import com.pellebex.app.ZDDriverApplication;

import java.io.File;

/**
 * Holds only static fields; callers refer to AppConstants.X and never need an instance.
 */
public class AppConstants {
    /**
     * Built once, when the class is initialized. It joins the external storage root, a separator,
     * a leading dot and the app_name string with every space removed. For example, an app name of
     * "Zone Drive" on a root of /storage/emulated/0 gives /storage/emulated/0/.ZoneDrive.
     * getAppContext() must already return a context before the first read, because its result is
     * dereferenced here.
     */
    public static final String APP_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "."
            + ZDDriverApplication.Companion.getAppContext().getResources().getString(R.string.app_name).replace(" ", "");
    /**
     * Pref key of the fleet server's address; when unset, requests go to BuildConfig.BASE_URL.
     */
    public static final String SERVER_URL = "SERVER_URL";
    /**
     * Keys below are matched by exact string wherever they are written and read. Changing a value
     * orphans anything already stored or exchanged under the old string, while the Java field name
     * can be renamed freely.
     */
    public static final String IS_LOG_DELETED = "IsLogDeleted";
    /**
     * A directory name with a leading dot, which Unix-style file listings treat as hidden; it is a
     * bare name only, unlike APP_DIRECTORY, which is a full path.
     */
    public static final String PELLEBEX_LOG_DIRECTORY = ".ZDDrive";
    /**
     * The value LOCATION_CHANGED differs from the field name, so search for the value as well as
     * for LOCATION when tracing uses.
     */
    public static final String LOCATION = "LOCATION_CHANGED";
    public static final String MESSAGE = "MESSAGE";
    public static final String SESSION_ID = "sessionId";
    public static final String REFRESH_INBOX_MESSAGE_LIST = "REFRESH_INBOX_MESSAGE_LIST";
    public static final String REFRESH_SENT_MESSAGE_LIST = "REFRESH_SENT_MESSAGE_LIST";
    public static final String IS_INBOX_MESSAGE = "IS_INBOX_MESSAGE";
    public static final String MESSAGE_LIST = "MESSAGE_LIST";
    public static final String EVENT_TYPE_ID = "EventTypeId";
    public static final String VEHICLE_ID = "VehicleId";
    /**
     * KEY_ID ("id") and MESSAGE_ID ("Id") differ only by case, and String equality in Java is
     * case-sensitive, so they are separate keys.
     */
    public static final String KEY_ID = "id";
    public static final String USER_ID = "UserId";
    public static final String VEHICLE_DEVICE_ID = "VehicleDeviceId";
    public static final String LOCATION_DATE_TIME = "LocationDateTime";
    public static final String LATITUDE = "Latitude";
    public static final String LONGITUDE = "Longitude";
    public static final String ACCURACY = "Accuracy";
    public static final String ALTITUDE = "Altitude";
    public static final String SPEED = "Speed";
    public static final String DISTANCE = "Distance";
    public static final String MAC_ADDRESS = "MacAddress";
    public static final String DESCRIPTION = "Description";
    public static final String CREATED_DATE = "CreatedDate";
    public static final String TRIP_STATUS = "TripStatus";
    public static final String BEARING = "Bearing";
    public static final String STATUS_CODE = "StatusCodeId";
    public static final String IS_DATA_SYNCED = "isDataSynced";
    public static final String TRIP_DATE_TIME = "TripDateTime";
    public static final String IS_STREAMING_STARTED = "IS_STREAMING_STARTED";
    public static final String IS_STREAMING_INITIATED = "IS_STREAMING_INITIATED";
    public static final String IS_KILLED = "IS_KILLED";
    public static final String IS_MONITORING = "isMonitoring";
    public static final String IS_BOOKMARK_ENABLED = "isBookmarkEnabled";
    public static final String SDK_TRIP_ID = "SDK_TRIP_ID";
    public static final String IS_TERMS_CONDITIONS_ACCEPTED = "is_terms_conditions_accepted";
    public static final String EVENT_VALUE = "EventValue";
    public static final String RESUME_TRIP = "RESUME_TRIP";
    public static final String IS_RESUME_TRIP = "IS_RESUME_TRIP";
    public static final String EVENT_DATE_TIME = "EventDateTime";
    /**
     * TRIP_ID and TRIP_UUID carry the VehicleDevice prefix in their values only, so the strings
     * actually written are VehicleDeviceTripId and VehicleDeviceTripGuid.
     */
    public static final String TRIP_ID = "VehicleDeviceTripId";
    public static final String TRIP_UUID = "VehicleDeviceTripGuid";
    public static final String ZONEPRO_ASSOCIATED = "ZoneProAssociated";
    public static final String PERSON_ID = "PersonId";
    public static final String TRIP_STARTED = "TRIP_STARTED";
    public static final String IS_ENDING_TRIP = "IS_ENDING_TRIP";
    public static final String ENDED_TRIP_TIME = "ENDED_TRIP_TIME";
    public static final String ENDED_TRIP_UUID = "ENDED_TRIP_UUID";
    public static final String IS_VEHICLE = "isVehicle";
    public static final String IS_AUTO_TRIP_END_ALARM_SET = "IS_AUTO_TRIP_END_ALARM_SET";
    public static final String IS_IDLE_ALARM_SET = "IS_IDLE_ALARM_SET";
    public static final String NO_BEEP = "NO_BEEP";
    public static final String TRIP_AUTOMATION_COUNTER = "TRIP_AUTOMATION_COUNTER";
    public static final String LOG_DAY = "LOG_DAY";
    public static final String LOG_ID = "LogId";
    /**
     * FCM_TOKEN's value is ClientKey; nothing in the string itself mentions a token.
     */
    public static final String FCM_TOKEN = "ClientKey";
    public static final String NAME = "Name";
    public static final String USER_NAME = "Username";
    public static final String OLD_PASS = "OldPassword";
    public static final String NEW_PASS = "NewPassword";
    public static final String CONFIRM_PASS = "ConfirmPassword";
    public static final String PASSWORD = "Password";
    public static final String SPEED_UNIT_ID = "SpeedUnitId";
    public static final String IS_START_TRIP = "IsStartTrip";
    public static final String IS_FORCE_ASSOCIATE = "IsForceAssociate";
    public static final String KEY = "Key";
    public static final String EVENT_MEDIA = "eventMedia";
    public static final String EVENT_ID = "eventId";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String USER = "user";
    public static final String USER_SESSION = "UserSession";
    public static final String APP_USER_SOURCE = "AppUserSource";
    /**
     * An int rather than a key; its unit is decided by whatever code consumes it.
     */
    public static final int ZONE_PRO_SEARCH_TIMEOUT = 60;
    public static final String ZONE_PRO_SERACH_CALL = "ZONE_PRO_SERACH_CALL";
    public static final String TIMEOUT_CALL = "TIMEOUT_CALL";
    public static final String UPLOAD_DEVICE_LOG_PENDING = "UPLOAD_DEVICE_LOG_PENDING";
    public static final String ZONEPRO_SDK_VERSION = "ZoneProSdkVersion";
    public static final String MESSAGE_ID = "Id";
    public static final String VEHICLE_LOCAL_TIME = "VehicleLocalTime";
    public static final String DEVICE_IMEI = "DeviceImei";
    public static final String DEVICE_KEY = "DeviceKey";
    public static final String APP_VERSION = "AppVersion";
    public static final String OS_VERSION = "OSVersion";
    public static final String SERVER_VERSION = "ServerVersion";
    public static final String TEXT = "Text";
    public static final String GEO_TAB_USER = "geo_tab_user";
    /**
     * STREAM_CONNECTION_TIMEOUT and CONNECTION_TIMEOUT are plain ints with no unit in their names.
     * As compile-time constants, a changed value takes effect only in classes recompiled against
     * it.
     */
    public static final int STREAM_CONNECTION_TIMEOUT = 21;
    public static final int CONNECTION_TIMEOUT = 91;
    public static final String IS_CONNECTION_ABORTED = "IS_CONNECTION_ABORTED";
    public static final String VEHICLE_SELECTED = "VEHICLE_SELECTED";
    public static final String GEOTAB_USER_BOOKMARK_CALL = "GEOTAB_USER_BOOKMARK_CALL";
    public static final String BOOKMARK_EVENT = "BOOKMARK_EVENT";
    public static final String TRIP_AUTOMATION_ENABLED = "TRIP_AUTOMATION_ENABLED";
    public static final String AUTO_TRIP_END_ENABLED = "AUTO_TRIP_END_ENABLED";
    public static final String AUTO_TRIP_ASSOCIATION_POPUP_ENABLED = "AUTO_TRIP_ASSOCIATION_POPUP_ENABLED";
    public static final String TRIP_AUTOMATION_START_SPEED = "TRIP_AUTOMATION_START_SPEED";
    public static final String TRIP_AUTOMATION_END_SPEED = "TRIP_AUTOMATION_END_SPEED";
    public static final String TRIP_AUTOMATION_END_TIME = "TRIP_AUTOMATION_END_TIME";
    public static final String TOKEN = "TOKEN";
    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String LOGIN_CREDENTIALS_PERSISTED = "LOGIN_CREDENTIALS_PERSISTED";
    public static final String CONNECTION_INITIATED = "CONNECTION_INITIATED";
    public static final String BEGIN_TRIP_INITIATED = "BEGIN_TRIP_INITIATED";
    public static final String STOP_TRIP_INITIATED = "STOP_TRIP_INITIATED";
    public static final String MEDIA_PROCESS_INITIATION = "MEDIA_PROCESS_INITIATION";
    public static final String VEHICLE_NAME = "VEHICLE_NAME";
    public static final String SEARCHING_FOR_ZONE_PRO_ALARM = "SEARCHING_FOR_ZONE_PRO_ALARM";
    public static final String TRIP_AUTOMATION_INSTANCE_TIME = "TRIP_AUTOMATION_INSTANCE_TIME";
    public static final String IS_DAY_LIGHT_SAVING = "IsDayLightSaving";
    public static final String TIMEZONE = "TIMEZONE";
    public static final String TTS_COMPLETE = "TTS_COMPLETE";
    public static final String ASSOCIATED_ZONEPRO = "ASSOCIATED_ZONEPRO";
    public static final String WAS_KILLED = "WAS_KILLED";
    public static final String LOGIN_TIME = "LOGIN_TIME";
    /**
     * VIENNA_UNIT stores under the string SPEED_UNIT, which is not the same as SPEED_UNIT_ID's
     * SpeedUnitId, so the two are separate keys.
     */
    public static final String VIENNA_UNIT = "SPEED_UNIT";
    public static final String ADD_TTS_TO_QUEUE = "ADD_TTS_TO_QUEUE";
    public static final String MONITORING_INITIATED = "MONITORING_INITIATED";
    public static final String AUTOMATIC_MONITORING_INITIATED = "AUTOMATIC_MONITORING_INITIATED";
    public static final String VIDEO_RECORDING_ENABLED = "VIDEO_RECORDING_ENABLED";
    public static final String IS_GEOTAB_USER = "IS_GEOTAB_USER";
    public static final String IS_GEOTAB_USER_MANUAL_LOGIN = "IS_GEOTAB_USER_MANUAL_LOGIN";
    public static final String CONNECTION_ONLY_CALL = "CONNECTION_ONLY_CALL";
    public static final String DVIR_REPORT_ID = "dvirReportId";
    public static final String GPS_CONNECTED = "GPS_CONNECTED";
    public static final String POWER_CONNECTED = "POWER_CONNECTED";
    public static final String RESULT_RECEIVER = "ResultReceiver";
    /**
     * ZONE_PRO_SETTING's value is zoneProConfiguration, a camelCase string that starts in
     * lowercase, unlike the name.
     */
    public static final String ZONE_PRO_SETTING = "zoneProConfiguration";
    public static final String CHANGE_VIENNA_CONFIG = "CHANGE_VIENNA_CONFIG";
    public static final String GEOTAB_USER_END_TRIP = "GEOTAB_USER_END_TRIP";
    public static final String IS_TRIP_END = "IS_TRIP_END";

    /**
     * COUNTRY_CODE_KEY and TIMEZONE_KEY hold PascalCase strings distinct from COUNTRY_CODE and
     * TIMEZONE above, so each pair names two separate keys rather than one.
     */
    public static final String COUNTRY_CODE_KEY = "CountryCode";
    public static final String TIMEZONE_KEY = "TimeZone";
    /**
     * SSID_FORMAT and SSID_FORMAT_KEY follow the same pattern of two distinct strings.
     */
    public static final String SSID_FORMAT = "SSID_FORMAT";
    public static final String SSID_FORMAT_KEY = "SSIDFormat";

    /**
     * isMenuLiveViewToBeShow's value leaves out Menu, so it reads and writes isLiveViewToBeShow.
     */
    public static final String isMenuLiveViewToBeShow = "isLiveViewToBeShow";
    public static final String isDiagnosticToBeShow = "isDiagnosticToBeShow";

    //CAMERA_CALIBRATION
    public static final String CAMERA_CALIBRATION_DETECTED_VALUE = "cameraCalibrationValue";

    /**
     * CAMERA_PROCESS is a string key, while the three ints below are the distinct values 1, 2 and
     * 3. Any kind added beside them needs a value that is not already taken.
     */
    public static final String CAMERA_PROCESS = "CAMERA_PROCESS";
    public static final int TRIP_PROCESS = 1;
    public static final int LIVE_VIEW_PROCESS = 2;
    public static final int DIAGNOSTIC_PROCESS = 3;

    public static final String SELECTED_TRAILER_IDS = "TrailerIds";
    public static final String OFFSET = "Offset";
    public static final String SERIAL_NUMBER = "SerialNumber";

    /**
     * Like the other literals here, it is copied into callers at compile time. Its unit is not
     * stated in this class, so check the comparing code before changing it.
     */
    public static final double IDLING_SPEED_THRESHOLD = 2.41402;

}

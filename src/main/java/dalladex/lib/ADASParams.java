/*
 * Holds the driver-assistance settings as plain fields with defaults and carries them across
 * processes as a Parcelable. writeToParcel and readFrom share one fixed order: single bytes and
 * floats, a float array, a boolean array of 27 flags, more single bytes, an int array of all 23
 * int fields, and six trailing floats. copyFrom reuses that pair to copy another instance.
 * applyThresholds overwrites the trip thresholds from a backend array. A field added to one of the
 * two methods must go in at the same position in the other.
 */
package dalladex.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver-assistance settings the client hands to the service with each start and with
 * setADASParams. The service passes them on to the recorder, the detection threads, the sensor
 * thread and the trip configuration. The defaults are the ones UserConfig falls back to.
 */
public class ADASParams implements Parcelable
{
    // Set by DriverMonitor.setADASParams
    byte adasUnit = 1, adasMode = -1, adasLevel = -1, frontCamMode = 1;
    boolean frontCamEnabled = true, applied = false;

    // Trip thresholds (UserConfig): braking, cornering, speed over limit, upper speed, the tailgate
    // and lane-drift severities (tens), tailgate sensitivity and the braking copy.
    float[] thresholds = new float[9];
    /**
     * These are the defaults of the fields applyThresholds overwrites; brakingCopy starts equal to
     * brakingThreshold.
     */
    float brakingThreshold = 4.5f, corneringThreshold = 4.5f, upperSpeedThreshold = 5, speedThreshold = 75;
    float tgSeverity = 1, laneDriftSeverity = 3, tgSensitivity = 1, brakingCopy = 4.5f;

    // Recorder and location
    byte videoQuality = 1;
    float speedLimitMph = 75;
    boolean calibrating = true, calibrationSkipped = false;

    // Lane and vehicle detection. A video flag of -1 keeps the recorder's quality and a param of -1
    // its bitrate; the pre and post values are the seconds recorded around an event.
    boolean autoSensitivityEnabled = true, ldwEnabled = true, ldwVideoDisabled = false, laneDriftEnabled = true,
            laneDriftVideoDisabled = false, tailgateEnabled = true, tailgateVideoDisabled = false, tailgateVoiceImageEnabled = false;
    byte ldwVideoFlag = -1, laneDriftVideoFlag = -1, tailgateVideoFlag = -1;
    int ldwVideoParam = -1, laneDriftVideoParam = -1, tailgateVideoParam = -1;
    int sensitivityLevel = 2, tailgateSensitivityLevel = 2;
    int ldwPreEvent = 5, ldwPostEvent = 10, laneDriftPreEvent = 5, laneDriftPostEvent = 10, tailgatePreEvent = 5, tailgatePostEvent = 10;
    float tailgateSensitivity = 1;
    boolean forwardWarningEnabled = true, forwardAlertEnabled = true, sideCheckEnabled = true, sideAlertEnabled = true, sideWarningEnabled = true;
    boolean enableFrontAlerts = true, enableHeadwayAlerts = true, enableLaneDeparture = true, enableLaneKeeping = true, enableLaneChange = true;

    // Sensor events: thresholds A to E, and per event (v1 braking, v2, v3, sudden stop) the enable,
    // suppress, video quality (lat) and bitrate (lon) and the seconds before (calib) and after
    // (count).
    float thresholdA = 4.5f, thresholdB = 4.5f, thresholdC = 4.5f, thresholdD = 75, thresholdE = 5;
    boolean thresholdRefresh = true, v1_noTurnflag = true, v2_noTurnflag = true, v3_noTurnflag = true, suddenStopEnable = true;
    boolean v1_noTurnSuppress = false, v2_noTurnSuppress = false, v3_noTurnSuppress = false, suddenStpSuppres = false;
    byte v1_noTurnLat = -1, v2_noTurnLat = -1, v3_noTurnLat = -1, suddenStopLat = -1;
    int v1_noTurnLon = -1, v2_noTurnLon = -1, v3_noTurnLon = -1, suddenStopLon = -1;
    int v1_noTurnCalib = 5, v1_noTurnCount = 10, v2_noTurnCalib = 5, v2_noTurnCount = 10,
            v3_noTurnCalib = 5, v3_noTurnCount = 10, suddenStopCalib = 5, suddenStopCount = 10;

    /**
     * Leaves every field at its declared default; the thresholds array starts as nine zeros.
     */
    public ADASParams() { }

    /**
     * Called through CREATOR. readFrom assigns every field, so the parcel's values replace all the
     * declared defaults.
     */
    protected ADASParams(Parcel in)
    {
        readFrom(in);
    }

    /**
     * True keeps the calibration of the previous trip, so detection starts calibrated.
     */
    public void setUsePreviousCalibFlag(boolean usePreviousCalib)
    {
        // Keeps the two flags opposite: true gives calibrationSkipped true and calibrating false,
        // and false gives the reverse.
        calibrationSkipped = usePreviousCalib;
        calibrating = !usePreviousCalib;
    }

    /**
     * Video of the lane-departure, lane-drift and tailgating events: off, or on at quality
     * videoFlag (1 high, 0 low).
     */
    public void setLdwVideo(boolean videoDisabled, byte videoFlag)
    {
        // Both values are stored as given; no check ties videoFlag to videoDisabled.
        ldwVideoDisabled = videoDisabled; ldwVideoFlag = videoFlag;
    }

    public void setLaneDriftVideo(boolean videoDisabled, byte videoFlag)
    {
        laneDriftVideoDisabled = videoDisabled; laneDriftVideoFlag = videoFlag;
    }

    public void setTailgateVideo(boolean videoDisabled, byte videoFlag)
    {
        tailgateVideoDisabled = videoDisabled; tailgateVideoFlag = videoFlag;
    }

    /**
     * Takes the thresholds the backend configured, in fillThresholds order.
     */
    void applyThresholds(float[] t)
    {
        // t needs at least nine entries. Indexes 0 to 3 and 5 to 8 are read, index 4 is not, and
        // the thresholds array field stays as it was.
        brakingThreshold = t[0]; corneringThreshold = t[1]; upperSpeedThreshold = t[2]; speedThreshold = t[3];
        // The two severities arrive in tens, so t[5] = 15 gives tgSeverity 1.5 and t[6] = 30 gives
        // laneDriftSeverity 3.
        tgSeverity = t[5] / 10; laneDriftSeverity = t[6] / 10; tgSensitivity = t[7]; brakingCopy = t[8];
    }

    /**
     * Copies every field of other, through its parcel form.
     */
    void copyFrom(ADASParams other)
    {
        // Parcel.obtain takes a parcel from the platform pool; the finally block returns it even
        // when reading throws.
        Parcel p = Parcel.obtain();
        try {
            other.writeToParcel(p, 0);
            // Rewinds to the start so readFrom reads from where writeToParcel began; left at the
            // end, the reads would find no data.
            p.setDataPosition(0);
            readFrom(p);
        } finally {
            p.recycle();
        }
    }

    private void readFrom(Parcel in)
    {
        // Reads mirror writeToParcel one for one; a value read out of order shifts every later
        // value into the wrong field.
        adasUnit = in.readByte(); adasMode = in.readByte(); adasLevel = in.readByte(); frontCamMode = in.readByte();
        // Stand-alone booleans travel as bytes, and any nonzero byte reads as true.
        frontCamEnabled = in.readByte() != 0; applied = in.readByte() != 0;
        // createFloatArray reads back the length that writeFloatArray stored, so the array keeps
        // the writer's size: nine for a default instance.
        thresholds = in.createFloatArray();
        brakingThreshold = in.readFloat(); corneringThreshold = in.readFloat(); upperSpeedThreshold = in.readFloat(); speedThreshold = in.readFloat();
        tgSeverity = in.readFloat(); laneDriftSeverity = in.readFloat(); tgSensitivity = in.readFloat(); brakingCopy = in.readFloat();
        videoQuality = in.readByte(); speedLimitMph = in.readFloat();
        calibrating = in.readByte() != 0; calibrationSkipped = in.readByte() != 0;
        // Indexes 0 to 26 follow the order of the array literal in writeToParcel; moving a flag in
        // one place without the other swaps settings.
        boolean[] b = in.createBooleanArray();
        autoSensitivityEnabled = b[0]; ldwEnabled = b[1]; ldwVideoDisabled = b[2]; laneDriftEnabled = b[3];
        laneDriftVideoDisabled = b[4]; tailgateEnabled = b[5]; tailgateVideoDisabled = b[6]; tailgateVoiceImageEnabled = b[7];
        forwardWarningEnabled = b[8]; forwardAlertEnabled = b[9]; sideCheckEnabled = b[10]; sideAlertEnabled = b[11]; sideWarningEnabled = b[12];
        enableFrontAlerts = b[13]; enableHeadwayAlerts = b[14]; enableLaneDeparture = b[15]; enableLaneKeeping = b[16]; enableLaneChange = b[17];
        thresholdRefresh = b[18]; v1_noTurnflag = b[19]; v2_noTurnflag = b[20]; v3_noTurnflag = b[21]; suddenStopEnable = b[22];
        v1_noTurnSuppress = b[23]; v2_noTurnSuppress = b[24]; v3_noTurnSuppress = b[25]; suddenStpSuppres = b[26];
        // Seven single bytes sit between the two packed arrays: the three video flags, then the
        // four sensor-event qualities.
        ldwVideoFlag = in.readByte(); laneDriftVideoFlag = in.readByte(); tailgateVideoFlag = in.readByte();
        v1_noTurnLat = in.readByte(); v2_noTurnLat = in.readByte(); v3_noTurnLat = in.readByte(); suddenStopLat = in.readByte();
        // Indexes 0 to 22 follow the int literal in writeToParcel: video params, sensitivity
        // levels, pre and post seconds, bitrates, then the sensor-event seconds.
        int[] n = in.createIntArray();
        ldwVideoParam = n[0]; laneDriftVideoParam = n[1]; tailgateVideoParam = n[2]; sensitivityLevel = n[3]; tailgateSensitivityLevel = n[4];
        ldwPreEvent = n[5]; ldwPostEvent = n[6]; laneDriftPreEvent = n[7]; laneDriftPostEvent = n[8]; tailgatePreEvent = n[9]; tailgatePostEvent = n[10];
        v1_noTurnLon = n[11]; v2_noTurnLon = n[12]; v3_noTurnLon = n[13]; suddenStopLon = n[14];
        v1_noTurnCalib = n[15]; v1_noTurnCount = n[16]; v2_noTurnCalib = n[17]; v2_noTurnCount = n[18];
        v3_noTurnCalib = n[19]; v3_noTurnCount = n[20]; suddenStopCalib = n[21]; suddenStopCount = n[22];
        // The six last floats are read one by one after the int array, matching the tail of
        // writeToParcel.
        tailgateSensitivity = in.readFloat();
        thresholdA = in.readFloat(); thresholdB = in.readFloat(); thresholdC = in.readFloat(); thresholdD = in.readFloat(); thresholdE = in.readFloat();
    }

    /**
     * Zero, because no field is a file descriptor, so no special content is reported.
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * Sets the layout that readFrom, CREATOR and copyFrom depend on; the same layout is written
     * whatever flags holds.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeByte(adasUnit); dest.writeByte(adasMode); dest.writeByte(adasLevel); dest.writeByte(frontCamMode);
        // Written as 1 or 0 so that readFrom's nonzero test restores them.
        dest.writeByte((byte) (frontCamEnabled ? 1 : 0)); dest.writeByte((byte) (applied ? 1 : 0));
        dest.writeFloatArray(thresholds);
        dest.writeFloat(brakingThreshold); dest.writeFloat(corneringThreshold); dest.writeFloat(upperSpeedThreshold); dest.writeFloat(speedThreshold);
        dest.writeFloat(tgSeverity); dest.writeFloat(laneDriftSeverity); dest.writeFloat(tgSensitivity); dest.writeFloat(brakingCopy);
        dest.writeByte(videoQuality); dest.writeFloat(speedLimitMph);
        dest.writeByte((byte) (calibrating ? 1 : 0)); dest.writeByte((byte) (calibrationSkipped ? 1 : 0));
        // One array holds all 27 flags; its positions are the indexes readFrom uses for b.
        dest.writeBooleanArray(new boolean[] { autoSensitivityEnabled, ldwEnabled, ldwVideoDisabled, laneDriftEnabled,
                laneDriftVideoDisabled, tailgateEnabled, tailgateVideoDisabled, tailgateVoiceImageEnabled,
                forwardWarningEnabled, forwardAlertEnabled, sideCheckEnabled, sideAlertEnabled, sideWarningEnabled,
                enableFrontAlerts, enableHeadwayAlerts, enableLaneDeparture, enableLaneKeeping, enableLaneChange,
                thresholdRefresh, v1_noTurnflag, v2_noTurnflag, v3_noTurnflag, suddenStopEnable,
                v1_noTurnSuppress, v2_noTurnSuppress, v3_noTurnSuppress, suddenStpSuppres });
        dest.writeByte(ldwVideoFlag); dest.writeByte(laneDriftVideoFlag); dest.writeByte(tailgateVideoFlag);
        dest.writeByte(v1_noTurnLat); dest.writeByte(v2_noTurnLat); dest.writeByte(v3_noTurnLat); dest.writeByte(suddenStopLat);
        // All 23 int fields go in one array, in the order readFrom indexes n.
        dest.writeIntArray(new int[] { ldwVideoParam, laneDriftVideoParam, tailgateVideoParam, sensitivityLevel, tailgateSensitivityLevel,
                ldwPreEvent, ldwPostEvent, laneDriftPreEvent, laneDriftPostEvent, tailgatePreEvent, tailgatePostEvent,
                v1_noTurnLon, v2_noTurnLon, v3_noTurnLon, suddenStopLon,
                v1_noTurnCalib, v1_noTurnCount, v2_noTurnCalib, v2_noTurnCount,
                v3_noTurnCalib, v3_noTurnCount, suddenStopCalib, suddenStopCount });
        dest.writeFloat(tailgateSensitivity);
        dest.writeFloat(thresholdA); dest.writeFloat(thresholdB); dest.writeFloat(thresholdC); dest.writeFloat(thresholdD); dest.writeFloat(thresholdE);
    }

    /**
     * Lets Parcel and Intent extras rebuild an instance through the protected constructor.
     */
    public static final Parcelable.Creator<ADASParams> CREATOR = new Parcelable.Creator<ADASParams>() {
        @Override
        public ADASParams createFromParcel(Parcel in) { return new ADASParams(in); }
        @Override
        public ADASParams[] newArray(int size) { return new ADASParams[size]; }
    };
}

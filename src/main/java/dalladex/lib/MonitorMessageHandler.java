/*
 * Routes command messages from the host app, keyed by their integer what code, to a RideMonitor.
 * Each case unpacks the message's Bundle and copies values into the owner's fields or into
 * RideMonitor statics. It then either calls the owner directly or posts a task to the owner's
 * taskHandler so the work runs there. Code 1 starts a ride: it sets camera, network, driver and
 * ADAS state before posting StartRideTask; later codes push locations and events, switch the
 * viewfinder and drive dashcam firmware checks. Messages are handled on the thread whose Looper
 * was current when the handler was built, and once release() has cleared the owner, the cases that
 * need it skip their work.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

final class MonitorMessageHandler extends Handler {

    /**
     * The RideMonitor that every case acts on; release() sets it to null, and each case that
     * touches it checks for null first.
     */
    private RideMonitor owner = null;
    private Context context = null;

    /**
     * No Looper is passed and the no-argument Handler constructor runs implicitly, so this must be
     * constructed on a thread that already has a Looper, and messages are dispatched on that
     * thread.
     */
    MonitorMessageHandler(RideMonitor owner_, Context ownerContext_) {
        owner = owner_;
        context = ownerContext_;
    }

    /**
     * Drops the owner first, then removes queued callbacks and messages whose obj token is this
     * handler; messages queued with another token stay queued, and when delivered they find the
     * owner null.
     */
    final void release() {
        owner = null;
        removeCallbacksAndMessages(this);
        context = null;
    }

    /**
     * Single entry point for every message: it switches on what, reads the Bundle keys that code
     * expects, and applies them to the owner; codes not listed go to the base Handler.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void handleMessage(Message inMessage) {
        // The locals are declared once for the whole switch and reused by several cases, so each
        // case assigns everything it reads before use.
        String AccessCode, EvntType, EvntTime, DrvrName;
        String DeviceId, VehicleId;
        int Severity;
        int PastDurationInSecs;
        int EvntDur;
        int ConnTo_Val;
        byte Resolution, EventVidQuality;

        Bundle msgdata;
        ArrayList<String> allStringList;
        ArrayList<Integer> allIntList;
        ADASParams allADASParamsVar;
        wifiConnectionModeInfoDetails AllConnectionModeDetails;
        double[] location;
        // The five location components start at -1, so a code 3 message without a LOCATION array
        // still pushes a fix, one with every component equal to -1.
        double CurrentBearing = -1;
        double CurrentAcc = -1;
        double CurrentAlt = -1;
        double CurrentLong = -1;
        double CurrentLat = -1;
        byte ConnType = -1;
        byte DrvOrientation = -1;
        byte ServerID;
        boolean LowEndDeviceFlag;
        boolean FrontCameraSupportedFlag;
        byte LocationDataMode;
        // A null message is ignored before what is read.
        if (inMessage == null) {
            return;
        }
        switch (inMessage.what) {
            // Code 1 starts a ride in three stages: read the whole Bundle, apply the values to the
            // owner and to RideMonitor statics, then post StartRideTask. This case has no
            // try/catch, so any exception thrown here leaves handleMessage.
            case 1: {
                msgdata = inMessage.getData();
                HashMap hashMap;
                if (msgdata != null) {
                    // getSerializable returns Object and the value is cast to a raw HashMap; a
                    // stored value of another type throws ClassCastException at this cast.
                    hashMap = (HashMap) msgdata.getSerializable("HashMap");
                    allADASParamsVar = msgdata.getParcelable("ADASParams");
                    AllConnectionModeDetails = msgdata.getParcelable("ConnectionModeDetails");
                    allStringList = msgdata.getStringArrayList("AllStringList");
                    allIntList = msgdata.getIntegerArrayList("AllIntList");
                    msgdata.getFloatArray("AllFloatArray");
                    msgdata.getBoolean("OVERRIDE_BACKEND_VALUES");
                    msgdata.getBoolean("CLIENT_THRESH_SET");
                    msgdata.getBoolean("OVERRIDE_BACKEND_VALUES_VISION");
                    msgdata.getBoolean("CLIENT_THRESH_SET_VISION");
                    FrontCameraSupportedFlag = msgdata.getBoolean("FRONTCAMENABLEFLAG");
                    // Bundle.getByte returns 0 when the key is absent, so a missing orientation
                    // gives 0, while the branch without a bundle uses -1.
                    DrvOrientation = msgdata.getByte("CAMORIENTATIONVAL");
                    AccessCode = msgdata.getString("ORGACCCODE");
                    DrvrName = msgdata.getString("DRIVERNAME");
                    DeviceId = msgdata.getString("DEVICEID");
                    VehicleId = msgdata.getString("VEHICLEID");
                    // A missing SERVERID likewise reads as 0, while the branch without a bundle
                    // uses 1.
                    ServerID = msgdata.getByte("SERVERID");
                    LowEndDeviceFlag = msgdata.getBoolean("LOWENDDEVICEFLAG");
                } else {
                    hashMap = null;
                    allADASParamsVar = null;
                    AllConnectionModeDetails = null;
                    allIntList = null;
                    allStringList = null;
                    // Without a bundle the four identity strings become the literal text "null"
                    // rather than null references, and setDriverInfo later receives those strings.
                    AccessCode = DrvrName = DeviceId = VehicleId = "null";
                    FrontCameraSupportedFlag = false;
                    DrvOrientation = -1;
                    ServerID = 1;
                    LowEndDeviceFlag = false;
                }

                // Defaults used when AllStringList is absent: "temp" for the two ids passed to
                // StartRideTask, and the literal text "null" for the rest.
                String RideTripId = "temp", DriverInfoId = "temp",
                        DrvObjTypeLeftEAR = "null", WifiCamSSID = "null",
                        WifiCamPwd = "null", DashcamConfig = "null", TripId = "null";
                // Entries are read by position up to index 9, so the list must hold at least ten
                // entries or get throws IndexOutOfBoundsException. Index 0 feeds both RideTripId
                // and TripId, so the ride task and owner.tripId receive the same value.
                if (allStringList != null) {
                    RideTripId = allStringList.get(0);
                    DriverInfoId = allStringList.get(1);
                    allStringList.get(2);
                    TripId = allStringList.get(0);
                    DrvObjTypeLeftEAR = allStringList.get(4);
                    WifiCamSSID = allStringList.get(5);
                    WifiCamPwd = allStringList.get(6);
                    allStringList.get(7);
                    DashcamConfig = allStringList.get(8);
                    allStringList.get(9);
                }
                // Defaults used when AllIntList is absent; ConnTimeout is 5 * 60 * 1000 = 300000.
                byte EventSeveritymaxval = (byte) 0;
                byte CamSpeedVal = (byte) 1;
                byte CamResVal = (byte) -1;
                byte EventWindowval = (byte) -1;
                int PastDurationSecsVal = 0;
                byte networkTypeFlag = (byte) 2;
                byte EVENTASSERTIONMODE = (byte) 1;
                byte DashcamConnType = (byte) 0;
                byte CaptureMode = (byte) 0;
                int ConnTimeout = 5 * 60 * 1000;
                // Indexes 0 through 10 are read, so the list must hold at least eleven entries.
                // byteValue keeps only the low eight bits, so an entry of 200 arrives as -56.
                // PastDurationSecsVal and ConnTimeout use intValue and keep the full int range.
                if (allIntList != null) {
                    allIntList.get(0).byteValue();
                    EventSeveritymaxval = allIntList.get(1).byteValue();
                    CamSpeedVal = allIntList.get(2).byteValue();
                    CamResVal = allIntList.get(3).byteValue();
                    EventWindowval = allIntList.get(4).byteValue();
                    PastDurationSecsVal = allIntList.get(5).intValue();
                    networkTypeFlag = allIntList.get(6).byteValue();
                    EVENTASSERTIONMODE = allIntList.get(7).byteValue();
                    DashcamConnType = allIntList.get(8).byteValue();
                    CaptureMode = allIntList.get(9).byteValue();
                    ConnTimeout = allIntList.get(10).intValue();
                }

                // All owner state below is assigned before StartRideTask is posted, so it is in
                // place when the task runs on taskHandler.
                if (owner != null) {
                    owner.connectionTimeout = ConnTimeout;
                    owner.tripId = TripId;
                    owner.pastDurationInSecs = PastDurationSecsVal;
                    owner.driverObjectType = DrvObjTypeLeftEAR;
                    // Dashcam Wi-Fi settings and config go through static RideMonitor setters, so
                    // they are held by the class rather than by this owner.
                    RideMonitor.setDashcamWifi(WifiCamSSID, WifiCamPwd, DashcamConnType);
                    RideMonitor.setDashcamConfig(DashcamConfig);
                    owner.cameraSpeed = CamSpeedVal;
                    owner.cameraResolution = CamResVal;
                    owner.eventWindow = EventWindowval;
                    owner.frontCameraEnabled = FrontCameraSupportedFlag;
                    owner.eventAssertionMode = EVENTASSERTIONMODE;
                    owner.cameraOrientation = DrvOrientation;
                    owner.networkTypeTripDataFlag = networkTypeFlag;
                    // Each flag is persisted with its own editor and commit(), which writes
                    // synchronously before returning. putInt widens the byte with its sign, so a
                    // flag of -1 is stored and read back as -1.
                    if (owner.preferences != null) {
                        SharedPreferences.Editor e = owner.preferences.edit();
                        if (e != null) {
                            e.putInt("pref_networkTypeTripDataFlag", owner.networkTypeTripDataFlag);
                            e.commit();
                        }
                    }
                    owner.captureTypeTripDataFlag = CaptureMode;
                    if (owner.preferences != null) {
                        SharedPreferences.Editor e = owner.preferences.edit();
                        if (e != null) {
                            e.putInt("pref_captureTypeTripDataFlag", owner.captureTypeTripDataFlag);
                            e.commit();
                        }
                    }
                    // setAdasParams may receive null here, when the bundle or its ADASParams entry
                    // is absent; compare code 24, which skips the call in that case.
                    owner.setDriverInfo(AccessCode, DrvrName, DeviceId, VehicleId, ServerID);
                    owner.setAdasParams(allADASParamsVar);
                    owner.lowEndDevice = LowEndDeviceFlag;
                    owner.connectionModeDetails = AllConnectionModeDetails;
                    // Without a taskHandler the ride task is not posted, although every field
                    // above has already been changed.
                    if (owner.taskHandler != null) {
                        owner.taskHandler.post(new RideMonitor.StartRideTask(owner, DriverInfoId,
                                RideTripId, hashMap, EventSeveritymaxval));
                    }
                } else {
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-97, 0, 0);
                }
                break;
            }

            // Code 2 closes the ride directly on this thread, through closeRide; code 16 calls
            // stopRide instead.
            case 2:
                if(owner != null) {
                    owner.closeRide();
                }
                break;

            // Code 3 forwards one location fix. Any exception is caught and reported below.
            case 3:
                try {
                    msgdata = inMessage.getData();
                    if (msgdata != null) {
                        // The LOCATION array is read as latitude, longitude, altitude, accuracy
                        // and bearing; fewer than five entries throws
                        // ArrayIndexOutOfBoundsException, which the catch below handles.
                        location = msgdata.getDoubleArray("LOCATION");
                        if (location != null) {
                            CurrentLat = location[0];
                            CurrentLong = location[1];
                            CurrentAlt = location[2];
                            CurrentAcc = location[3];
                            CurrentBearing = location[4];
                        }
                        // A missing EXTERN_LOC_DATA_MODE reads as 0; the branch without a bundle
                        // uses mode 1.
                        LocationDataMode = msgdata.getByte("EXTERN_LOC_DATA_MODE");
                    } else {
                        LocationDataMode = (byte) 1;
                    }
                    if (owner != null) {
                        // pushLocation is static but only called while an owner is attached.
                        // Accuracy and bearing are narrowed from double to float.
                        RideMonitor.pushLocation(LocationDataMode, CurrentLat, CurrentLong, CurrentAlt, (float) CurrentAcc,
                                (float) CurrentBearing);
                    }
                } catch (Exception e) {
                    // Failures print their stack trace and, when an event callback is registered,
                    // an owner is attached and its callback level is exactly 1.0, are reported as
                    // code -96; the other catch blocks follow the same pattern.
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-96, 0, 0);
                }
                break;

            // Code 4 pushes a recorded event together with its duration and video settings.
            case 4:
                try {
                    msgdata = inMessage.getData();
                    if (msgdata != null) {
                        EvntType = msgdata.getString("EVNTTYPE");
                        // Missing numeric keys fall back to -1, except EVENT_RESOLUTION, which
                        // falls back to 1; a missing EVNTTYPE or EVNTTIME comes back as null.
                        Severity = msgdata.getInt("SEVERITY", -1);
                        PastDurationInSecs = msgdata.getInt("PASTDURINSECS", -1);
                        EvntDur = msgdata.getInt("EVNTDUR", -1);
                        EvntTime = msgdata.getString("EVNTTIME");
                        Resolution = msgdata.getByte("EVENT_RESOLUTION", (byte) 1);
                        EventVidQuality = msgdata.getByte("EVENT_VIDEO_QUALITY", (byte) -1);
                    } else {
                        // The branch without a bundle sends type "Extern", a zero-filled timestamp
                        // string and -1 for every number, resolution included.
                        EvntType = "Extern";
                        EvntTime = "0000-00-00-00-00-00-000";
                        Severity = -1;
                        PastDurationInSecs = -1;
                        EvntDur = -1;
                        EventVidQuality = Resolution = -1;
                    }
                    if (owner != null) {
                        owner.pushEvent(EvntType, Severity, PastDurationInSecs, EvntDur, EvntTime, Resolution,
                                EventVidQuality);
                    } else {
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-97, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-96, 0, 0);
                }
                break;

            // Code 5 connects the dashcam. It stores credentials, orientation and connection
            // details, then posts ConnectCameraTask with the calibration view.
            case 5:
                if (owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if (msgdata != null) {
                            String WifiSSID = msgdata.getString("WIFINAME");
                            String WifiPwd = msgdata.getString("WIFIPASSWD");
                            AllConnectionModeDetails = msgdata.getParcelable("ConnectionModeDetails");
                            DrvOrientation = msgdata.getByte("CAMORIENTATIONVAL");
                            ConnType = msgdata.getByte("DASHCAMCONNECTIONTYPE");
                            // A missing CONN_TO_VAL reads as 0 with getInt; only the branch
                            // without a bundle uses 300000.
                            ConnTo_Val = msgdata.getInt("CONN_TO_VAL");

                            RideMonitor.setDashcamWifi(WifiSSID, WifiPwd, ConnType);
                        } else {
                            // Without a bundle, DrvOrientation keeps its initial -1 and
                            // setDashcamWifi is not called, so the previously set dashcam Wi-Fi
                            // settings remain in effect.
                            AllConnectionModeDetails = null;
                            ConnTo_Val = 5 * 60 * 1000;
                        }
                        owner.cameraOrientation = DrvOrientation;
                        owner.connectionModeDetails = AllConnectionModeDetails;
                        SurfaceView VIEWFINDERSURFACE = DriverMonitor.getCalibrationView();
                        if (owner.taskHandler != null) {
                            owner.taskHandler.post(new RideMonitor.ConnectCameraTask(owner, VIEWFINDERSURFACE));
                        }
                        owner.connectionTimeout = ConnTo_Val;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                } else {
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-97, 0, 0);
                }
                break;

            // Code 6 posts ToggleCameraTask; without an owner or a taskHandler it does nothing.
            case 6:
                if (owner != null) {
                    if (owner.taskHandler != null) {
                        owner.taskHandler.post(new RideMonitor.ToggleCameraTask(owner));
                    }
                }
                break;

            // Code 7 turns the viewfinder on. It acts only when the viewfinder is not yet active,
            // the dashcam is connected and a video calibration view exists; otherwise nothing
            // happens, not even signalRecorderState.
            case 7:
                if (owner != null) {
                    SurfaceView VIEWFINDERSURFACE = DriverMonitor.getVideoCalibrationView();
                    if (!RideMonitor.viewfinderActive)
                        if (owner.dashcamConnected)
                            if (VIEWFINDERSURFACE != null) {
                                RideMonitor.signalRecorderState();
                                // The SoftReference is created only when none is held, so a
                                // surface stored earlier is kept. A SoftReference may also be
                                // cleared by the garbage collector under memory pressure.
                                if (RideMonitor.viewfinderSurface == null) {
                                    RideMonitor.viewfinderSurface = new SoftReference<>(VIEWFINDERSURFACE);
                                }
                                // Camera type 4 skips rebuilding the recorder but is still marked
                                // active below.
                                if (owner.cameraType != 4) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("RecorderService.WRITEDIR", RideMonitor.writeDir);
                                    bundle.putBoolean("RecorderService.WIFI_VIEW_PRESENT", false); //Wifi surface view
                                    bundle.putBoolean("RecorderService.WIFI_CAM_DIAGNOSTIC", false); //Wifi diagnostic
                                    bundle.putBoolean("RecorderService.VIEWFINDER_VIEW_PRESENT", true); //Mobile surface view
                                    bundle.putInt("RecorderService.CAM_CONN_TO_VAL", owner.connectionTimeout); //Camera Connection Timeout

                                    // The current recorder is released before
                                    // owner.recorderService is overwritten with a new
                                    // RecorderService built from the bundle above.
                                    owner.releaseRecorder();

                                    owner.recorderService = new RecorderService(owner.recorderContext, bundle, owner.recorderCallback);
                                }
                                // With the flag set, repeated code 7 messages do nothing until
                                // code 8 clears it.
                                RideMonitor.viewfinderActive = true;
                            }
                } else {
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-97, 0, 0);
                }
                break;

            // Code 8 turns the viewfinder off. Each path calls signalRecorderState, and the early
            // breaks leave the whole switch, not just the if.
            case 8:
                if (owner != null) {
                    if (!RideMonitor.viewfinderActive) {
                        RideMonitor.signalRecorderState();
                        break;
                    }
                    if (!owner.dashcamConnected) {
                        RideMonitor.signalRecorderState();
                        break;
                    }
                    // For camera types other than 4, the recorder is released. When the service
                    // instance exists and foregroundFlag is set, a fresh notification is built and
                    // startForeground is called again with id 4444.
                    if(owner.cameraType != 4) {
                        owner.releaseRecorder();
                        RideMonitorService rms = RideMonitorService.getInstance();
                        if (rms != null) {
                            if(DriverMonitor.foregroundFlag) {
                                rms.notification = NotificationFactory.createNotification(rms.getApplicationContext());
                                rms.startForeground(4444, rms.notification);
                            }
                        }
                    }
                    // Only the active flag is cleared; RideMonitor.viewfinderSurface keeps its
                    // reference. The state signal follows the flag change.
                    RideMonitor.viewfinderActive = false;
                    RideMonitor.signalRecorderState();
                }
                break;

            // Code 9 posts ShowAdvertisementTask to the owner's taskHandler.
            case 9:
                if (owner != null) {
                    try {
                        if (owner.taskHandler != null) {
                            owner.taskHandler.post(new RideMonitor.ShowAdvertisementTask(owner));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 10 sends camera command 10 directly on this thread.
            case 10:
                if (owner != null) {
                    try {
                        owner.sendCameraCommand(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 12 is consumed with no effect, so it does not reach the base Handler.
            case 12:
                break;

            // Code 13 passes the DriverInfoId string and the HashMapInfo map to updateDriverInfo;
            // without a bundle nothing happens.
            case 13:
                if (owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if (msgdata != null) {
                            String DriverInfoId = msgdata.getString("DriverInfoId");
                            HashMap DriverInfoMap = (HashMap) msgdata.getSerializable("HashMapInfo");
                            owner.updateDriverInfo(DriverInfoId, DriverInfoMap);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 14 updates only the driver identity; a missing SERVERID reads as 0 here, unlike
            // the default of 1 that code 1 uses when there is no bundle.
            case 14:
                if (owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if (msgdata != null) {
                            AccessCode = msgdata.getString("ORGACCCODE");
                            DrvrName = msgdata.getString("DRIVERNAME");
                            DeviceId = msgdata.getString("DEVICEID");
                            VehicleId = msgdata.getString("VEHICLEID");
                            ServerID = msgdata.getByte("SERVERID");
                            owner.setDriverInfo(AccessCode, DrvrName, DeviceId, VehicleId, ServerID);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 15 previews the camera on the diagnostic view. Credentials go through
            // setWifiCredentials only, not setDashcamWifi, and a missing CONN_TO_VAL reads as 0.
            case 15:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String WIFICAMNAME = msgdata.getString("WIFINAME");
                            String WiFiCamPW = msgdata.getString("WIFIPASSWD");
                            ConnTo_Val = msgdata.getInt("CONN_TO_VAL");
                            DrvOrientation = msgdata.getByte("CAMORIENTATIONVAL");
                            RideMonitor.setWifiCredentials(WIFICAMNAME, WiFiCamPW);
                            SurfaceView VIEWFINDERSURFACE = DriverMonitor.getDiagnosticView();
                            if (owner.taskHandler != null) {
                                owner.taskHandler.post(new RideMonitor.PreviewCameraTask(owner, VIEWFINDERSURFACE));
                            }
                            owner.connectionTimeout = ConnTo_Val;
                            owner.cameraOrientation = DrvOrientation;
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 16 ends the ride through stopRide.
            case 16:
                if (owner != null) {
                    owner.stopRide();
                }
                break;

            // Code 17 starts sending firmware, passing the camera's current firmware version and
            // mode 1.
            case 17:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String CurrCamFirmwareVer = msgdata.getString("CURRCAMFIRMWAREVER");
                            String WifiCamSSID = msgdata.getString("WIFINAME");
                            String WifiCamPwd = msgdata.getString("WIFIPASSWD");
                            ConnType = msgdata.getByte("DASHCAMCONNECTIONTYPE");
                            RideMonitor.setWifiCredentials(WifiCamSSID, WifiCamPwd);
                            RideMonitor.setDashcamWifi(WifiCamSSID, WifiCamPwd, ConnType);
                            // The task starts only when the dashcam is connected, command 70 is
                            // supported and no version request is pending. The static flag is set
                            // before execute, so later code 17 or 20 messages start no second
                            // task; nothing in this handler resets it.
                            if (owner.dashcamConnected) {
                                if (owner.supportsCommand(70)) {
                                    if(!RideMonitor.firmwareVersionRequested) {
                                        RideMonitor.firmwareVersionRequested = true;
                                        DriverEventListener.FirmwareSendTask fsTask =
                                                new DriverEventListener.FirmwareSendTask(CurrCamFirmwareVer, "0", 1);
                                        fsTask.execute();
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 18 starts a firmware query in mode 0, with the text "null" as its file
            // argument.
            case 18:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String DashConnSSID = msgdata.getString("WIFINAME");
                            String DashConnPasswd = msgdata.getString("WIFIPASSWD");
                            ConnType = msgdata.getByte("DASHCAMCONNECTIONTYPE");
                            RideMonitor.setWifiCredentials(DashConnSSID, DashConnPasswd);
                            RideMonitor.setDashcamWifi(DashConnSSID, DashConnPasswd, ConnType);
                            if (owner.dashcamConnected) {
                                // lookupNetwork gets a fresh one-element array and
                                // RideMonitor.wifiSsid as it stands after the two setter calls; a
                                // result of 0 or more counts as found.
                                if (owner.lookupNetwork(new String[1], RideMonitor.wifiSsid) >= 0) {
                                    // firmwareQueryRequested is shared with code 19, so whichever
                                    // of the two passes these checks first starts the only query.
                                    if(RideMonitor.firmwareQueryRequested == false) {
                                        RideMonitor.firmwareQueryRequested = true;
                                        DriverEventListener.FirmwareQueryTask fqTask =
                                                new DriverEventListener.FirmwareQueryTask(0, "null");
                                        fqTask.execute();
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 19 repeats code 18, but queries in mode 1 with the downloaded firmware file
            // name.
            case 19:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String DownloadedFwFileName = msgdata.getString("DOWNLOADEDFWFILENAME");
                            String DashcamSSID = msgdata.getString("WIFINAME");
                            String DashcamPasswd = msgdata.getString("WIFIPASSWD");
                            ConnType = msgdata.getByte("DASHCAMCONNECTIONTYPE");
                            RideMonitor.setWifiCredentials(DashcamSSID, DashcamPasswd);
                            RideMonitor.setDashcamWifi(DashcamSSID, DashcamPasswd, ConnType);
                            if (owner.dashcamConnected) {
                                if (owner.lookupNetwork(new String[1], RideMonitor.wifiSsid) >= 0) {
                                    if(RideMonitor.firmwareQueryRequested == false) {
                                        RideMonitor.firmwareQueryRequested = true;
                                        DriverEventListener.FirmwareQueryTask fqTask =
                                                new DriverEventListener.FirmwareQueryTask(1, DownloadedFwFileName);
                                        fqTask.execute();
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 20 starts sending firmware like code 17, but with version "0" and mode 0. The
            // firmware checks sit outside the bundle test, so they run even without a bundle.
            case 20:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String DcamSSID = msgdata.getString("WIFINAME");
                            String DcamPswd = msgdata.getString("WIFIPASSWD");
                            ConnType = msgdata.getByte("DASHCAMCONNECTIONTYPE");
                            RideMonitor.setWifiCredentials(DcamSSID, DcamPswd);
                            RideMonitor.setDashcamWifi(DcamSSID, DcamPswd, ConnType);
                        }
                        if (owner.dashcamConnected) {
                            if (owner.supportsCommand(70)) {
                                if(!RideMonitor.firmwareVersionRequested) {
                                    RideMonitor.firmwareVersionRequested = true;
                                    DriverEventListener.FirmwareSendTask fsTask =
                                            new DriverEventListener.FirmwareSendTask("0", "0", 0);
                                    fsTask.execute();
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 21 posts RideNoteTask with the DRIVERID value, which is null when the key is
            // absent.
            case 21:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String DrvId = msgdata.getString("DRIVERID");
                            if (owner.taskHandler != null) {
                                owner.taskHandler.post(new RideMonitor.RideNoteTask(owner, DrvId));
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }

                break;

            // Code 22 requests event info in mode 2. Note the argument order: EVENTINFOTRIPID
            // supplies the first argument and EVENTINFODRIVERID the second.
            case 22:
                if(owner != null) {
                    try {
                        msgdata = inMessage.getData();
                        if(msgdata != null) {
                            String EventId = msgdata.getString("EVENTINFODRIVERID");
                            String TripId = msgdata.getString("EVENTINFOTRIPID");
                            owner.requestEventInfo(TripId, EventId, 2);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Code 23 pushes a trip-level event with only type, severity and time, using the same
            // defaults as code 4.
            case 23:
                try {
                    msgdata = inMessage.getData();
                    if (msgdata != null) {
                        EvntType = msgdata.getString("EVNTTYPE");
                        Severity = msgdata.getInt("SEVERITY", -1);
                        EvntTime = msgdata.getString("EVNTTIME");
                    } else {
                        EvntType = "Extern";
                        Severity = -1;
                        EvntTime = "0000-00-00-00-00-00-000";
                    }
                    if (owner != null) {
                        owner.pushTripEvent(EvntType, Severity, EvntTime);
                    } else {
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-97, 0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-96, 0, 0);
                }
                break;

            // Code 24 replaces the ADAS parameters only when the parcelable is present, so a
            // bundle without it keeps the current parameters.
            case 24:
                try {
                    msgdata = inMessage.getData();
                    if (msgdata != null) {
                        allADASParamsVar = msgdata.getParcelable("ADASParams");
                        if (owner != null && allADASParamsVar != null)
                            owner.setAdasParams(allADASParamsVar);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (DriverMonitor.eventCallback != null && owner != null)
                        if (owner.getCallbackLevel() == 1.0)
                            DriverMonitor.notifyEventCallback(-96, 0, 0);
                }
                break;

            // Code 25 requests event info in mode 3 with empty trip and event ids.
            case 25:
                if(owner != null) {
                    try {
                        owner.requestEventInfo("", "", 3);
                    } catch(Exception e) {
                        e.printStackTrace();
                        if (DriverMonitor.eventCallback != null && owner != null)
                            if (owner.getCallbackLevel() == 1.0)
                                DriverMonitor.notifyEventCallback(-96, 0, 0);
                    }
                }
                break;

            // Codes not handled above, including 11, go to the base Handler.
            default:
                super.handleMessage(inMessage);
        }
    }
}

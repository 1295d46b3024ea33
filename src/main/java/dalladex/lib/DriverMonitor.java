/*
 * Client-side front end for RideMonitorService, driven over Messenger IPC. Each public method
 * checks its arguments and the monitoring state, stores values in fields, and then either sends a
 * numbered Message right away or queues its command code until the service connection is up. The
 * constructor validates its inputs, destroys any previous initialized instance, starts the service
 * and binds to it. RideServiceConnection then replays the queued codes and reports status -90.
 * Many operations return -5 while monitoring is active (driverMonitorState 1 with monitoringPhase
 * 0). Status reaches the app through static callback interfaces, which the notify methods post to
 * the main thread.
 */
package dalladex.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object is a list of Parcelable and is itself Parcelable, but writeToParcel writes only the
 * fields below and never the list elements; the static instance field tracks the last object whose
 * constructor succeeded.
 */
public class DriverMonitor extends ArrayList<Parcelable> implements Parcelable
{
  /**
   * The constructors fill these with the sentinels "temp" and "null". They are read only when
   * dispatchCommand builds a message, so a queued command carries whatever values these hold when
   * it is finally replayed, not the values from when it was queued.
   */
  private String tripId, driverInfoId, authToken, eventDriverId, eventTripId;
  private boolean lowEndDevice;
  private Context context;
  private HashMap<String,String> driverInfo;
  /**
   * Held whenever pendingCommands is appended to or drained, on top of the synchronized-list
   * wrapper, so the drain in onServiceConnected can copy and empty the list as one step.
   */
  private final Object listLock= new Object();
  private ADASParams adasParams;
  /**
   * driverMonitorState and monitoringPhase together encode the monitoring state: 0 and -1 after
   * construction, 1 and 0 after startMonitoring, 0 and 1 after stopMonitoring;
   * wifiConnectTimeoutMs defaults to 5*60*1000 = 300000 ms.
   */
  private int driverMonitorState, monitoringPhase, wifiConnectTimeoutMs;
  /**
   * -1 means no orientation pending; setCameraFrameOrientation stores 0 or 2 and
   * flipCameraFrameOrientation stores -2, and dispatchCommand puts it back to -1 after sending a
   * start, calibration-start or diagnostic-start message, so each setting reaches at most one of
   * those messages.
   */
  private byte cameraOrientation;
  private float thresholdOne, thresholdTwo, thresholdThree;
  private boolean clientThreshSet, overrideBackendValues, overrideBackendValuesVision, clientThreshSetVision;
  private int detectionMode, sampleRate;
  private float speedScale;
  /**
   * Command codes waiting for a bound service, in call order and possibly with duplicates; null on
   * objects rebuilt from a Parcel, in which case queuing is skipped by the null checks at every
   * add.
   */
  private List<Byte> pendingCommands;
  private byte dataTransferMode, dataCaptureMode;
  private TouchEventTimer touchTimer;
  private long touchTimeoutMs, touchTickMs;
  private File tempFile;
  private FileOutputStream outputStream;
  private boolean notExpired;
  private int expiryYear, expiryMonth, expiryDay;
  boolean outputEnabled, initialized;
  private byte pendingCommand;
  static String currentMessage= null;

  private boolean frontCamEnabled, extraFlag;
  private boolean[] booleanParams;
  private int[] intParams;
  /**
   * Serializes dispatchCommand so only one message is built and sent at a time; the dead-binder
   * path takes listLock while holding this lock.
   */
  private final Object sendLock= new Object();

  private Messenger serviceMessenger, clientMessenger;
  /**
   * commandSent turns true after a successful send and false whenever a code is queued or a send
   * hits a dead binder; onServiceConnected replays the queue only while it is false.
   */
  private boolean serviceBound, commandSent;
  private byte sensorMode, monitorType;
  private String accountEmail, appVersion, appBuild, wifiName, wifiPassword, deviceId;
  private int appVersionCode;
  private String driverId, driverName, vehicleMake, vehicleModel, orgAccountCode, vehicleId;
  private byte dashcamConnectionType, adasUnit, adasMode, adasLevel, frontCamMode, serverId;
  private RideServiceConnection serviceConnection;
  private Intent serviceIntent;
  /**
   * Shared static flags; calibrating and videoCalibrating also decide whether queued calibration
   * start or stop codes are still replayed on reconnect.
   */
  static boolean externalNetworkConnected= false, calibrating= false, videoCalibrating= false;
  private static boolean diagnosticRunning= false;
  private static final Object callbackLock= new Object(), stringCallbackLock= new Object();
  /**
   * Held as SoftReference so the app's views can be reclaimed under memory pressure; the static
   * getters then return null, as they do before any view is set.
   */
  private static SoftReference<SurfaceView> calibrationView= null, videoCalibrationView= null, diagnosticView= null;
  static int cameraId= -1;
  static boolean foregroundFlag= false;
  static String foregroundTitle= "fg-title", foregroundText= "fg-text";
  /**
   * Filled by setScores and read by getScore; both the constructor and
   * destroyDriverMonitorInstance put every score back to 5.0.
   */
  static float scoreFirst= 5.0f, scoreSecond= 5.0f, scoreThird= 5.0f, currentScore= 5.0f, scoreFifth= 5.0f;
  /**
   * Band index of currentScore kept between getScore calls; it is recomputed as 0 to 5 and lets a
   * drop be reported once rather than on every call.
   */
  byte scoreLevel;
  static boolean vehicleMoving= true;
  private MonitorHandler clientHandler;
  private wifiConnectionModeInfoDetails connectionModeDetails;
  private String firmwareVersion, firmwareFileName;
  private static DriverMonitor instance;
  /**
   * Static, so every instance shares one set of callbacks; destroyDriverMonitorInstance nulls them
   * all, which also happens when a new constructor destroys an initialized predecessor, so
   * callbacks must be registered after construction.
   */
  static EventCallback eventCallback= null;
  static EventCallbackString stringEventCallback= null;
  static EventCallbackEventInfo eventInfoCallback= null;
  static EventCallbackOrientation orientationCallback= null;

  static
  {
    new ArrayList<Integer>(Arrays.asList(new Integer[] { -22, -12, -25 }));
  }

  /**
   * Throws away the current binding and starts and binds the service again with a fresh connection
   * and intent, after a dead binder or a dead binding; replies keep flowing to the same
   * clientMessenger.
   */
  private void rebindService()
  {
    try
    {
      // Unbinding a connection that is not bound throws, so the failure is caught and rebinding
      // goes ahead anyway.
      if(serviceConnection != null) context.getApplicationContext().unbindService(serviceConnection);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    // serviceIntent is cleared here, so the block below always runs and rebuilds the intent from
    // the current authToken, sensorMode, the static foregroundFlag and serverId.
    serviceConnection= null; serviceBound= false; serviceIntent= null;

    serviceConnection= new RideServiceConnection();
    if(serviceIntent == null)
    {
      serviceIntent= new Intent(context, RideMonitorService.class);
      serviceIntent.putExtra("RideMonitorService.AUTHENTICATION", authToken);
      serviceIntent.putExtra("RideMonitorService.SENSORMODEFLAG", sensorMode);
      // The reply binder of clientMessenger travels in the intent, wrapped as a Parcelable, so the
      // service can message MonitorHandler back.
      serviceIntent.putExtra("RideMonitorService.CLIENTCALLBACK", new ParcelableBinder(clientMessenger.getBinder()));
      serviceIntent.putExtra("RideMonitorService.FGFLAG", foregroundFlag);
      serviceIntent.putExtra("RideMonitorService.SERVERID", serverId);

      // On O and later the service is started as a foreground service, which matches the
      // constructor accepting only foregroundFlag true on those versions.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.getApplicationContext().startForegroundService(serviceIntent);
      else context.getApplicationContext().startService(serviceIntent);

      // BIND_AUTO_CREATE keeps the service alive while bound; onServiceConnected arrives later,
      // and until then serviceBound is false, so public methods queue their codes.
      context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    return;
  }

  /**
   * Maps a public command code to a service message what value: 1 to 1, 2 to 2, 3 to 6 as 5 to 8,
   * 9 to 13, 10 to 14, 11 to 17 as 15 to 21, 18 to 22, 19 to 24 and 20 to 25. Each case sends only
   * while serviceBound; callers check that first and queue otherwise. Field values are read at
   * send time.
   */
  private void dispatchCommand(int ridetrackCommand)
  {
    synchronized(sendLock)
    {
      try
      {
        switch(ridetrackCommand)
        {
          // The start message carries most settings positionally, so the service must read the
          // lists by index in exactly the order added here.
          case 1: // start monitoring
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 1, 0, 0);
              Bundle bundle= new Bundle(); ArrayList<String> allStringList= new ArrayList<String>(10);
              // AllStringList positions: 0 tripId, 1 driverInfoId, 2 authToken, 3 appVersion, 4
              // appBuild, 5 wifiName, 6 wifiPassword, 7 accountEmail, 8 vehicleMake, 9
              // vehicleModel.
              allStringList.add(tripId); allStringList.add(driverInfoId); allStringList.add(authToken); allStringList.add(appVersion);
              allStringList.add(appBuild); allStringList.add(wifiName); allStringList.add(wifiPassword);
              allStringList.add(accountEmail); allStringList.add(vehicleMake); allStringList.add(vehicleModel);
              // AllIntList positions: 0 sensorMode, 1 monitorType, 2 adasUnit, 3 adasMode, 4
              // adasLevel, 5 appVersionCode, 6 dataTransferMode, 7 frontCamMode, 8
              // dashcamConnectionType, 9 dataCaptureMode, 10 wifiConnectTimeoutMs; bytes are
              // widened, so adasMode -1 arrives as -1.
              ArrayList<Integer> allIntList= new ArrayList<Integer>(15); allIntList.add((int)sensorMode);
              allIntList.add((int)monitorType); allIntList.add((int)adasUnit); allIntList.add((int)adasMode);
              allIntList.add((int)adasLevel); allIntList.add(appVersionCode); allIntList.add((int)dataTransferMode);
              allIntList.add((int)frontCamMode); allIntList.add((int)dashcamConnectionType); allIntList.add((int)dataCaptureMode);
              allIntList.add(wifiConnectTimeoutMs);
              // Ten slots with only 0 to 5 filled and 6 to 9 left at 0.0; detectionMode and
              // sampleRate travel as floats, so the default sampleRate 5 arrives as 5.0f.
              float[] allFloatArray= new float[10];
              allFloatArray[0]= thresholdOne; allFloatArray[1]= thresholdTwo; allFloatArray[2]= thresholdThree;
              allFloatArray[3]= (float)detectionMode; allFloatArray[4]= (float)sampleRate; allFloatArray[5]= speedScale;
              bundle.putBoolean("OVERRIDE_BACKEND_VALUES", overrideBackendValues);
              bundle.putBoolean("CLIENT_THRESH_SET", clientThreshSet);
              bundle.putBoolean("FRONTCAMENABLEFLAG", frontCamEnabled);
              bundle.putBoolean("LOWENDDEVICEFLAG", lowEndDevice);
              bundle.putBoolean("OVERRIDE_BACKEND_VALUES_VISION", overrideBackendValuesVision);
              bundle.putBoolean("CLIENT_THRESH_SET_VISION", clientThreshSetVision);
              bundle.putByte("CAMORIENTATIONVAL", cameraOrientation);
              bundle.putParcelable("ADASParams", adasParams);
              bundle.putSerializable("HashMap", driverInfo);
              bundle.putStringArrayList("AllStringList", allStringList);
              bundle.putIntegerArrayList("AllIntList", allIntList);
              bundle.putFloatArray("AllFloatArray", allFloatArray);
              bundle.putString("ORGACCCODE", orgAccountCode);
              bundle.putString("DRIVERNAME", driverName);
              bundle.putString("DEVICEID", deviceId);
              bundle.putString("VEHICLEID", vehicleId);
              bundle.putByte("SERVERID", serverId);
              bundle.putParcelable("ConnectionModeDetails", connectionModeDetails);
              msg.setData(bundle);
              // cameraOrientation returns to -1 only after send succeeds; if send throws, the
              // pending orientation stays for the replayed message.
              serviceMessenger.send(msg); commandSent= true; cameraOrientation= -1;
            }
          break;

          case 2: // stop monitoring
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 2, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 3: // calibration start
            // Sent only while monitoring is not active; during monitoring this case does nothing,
            // queues nothing and leaves commandSent unchanged.
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 5, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("CAMORIENTATIONVAL", cameraOrientation);
              bundle.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
              bundle.putParcelable("ConnectionModeDetails", connectionModeDetails);
              bundle.putInt("CONN_TO_VAL", wifiConnectTimeoutMs);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true; cameraOrientation= -1;
            }
          break;

          case 4: // calibration stop
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 6, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 5: // video calibration start
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 7, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 6: // video calibration stop
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 8, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 7:
          // Codes 7 and 8 send nothing and leave commandSent as it was, so replaying them has no
          // effect.
          case 8: // no message is sent for these commands
          break;

          case 9: // driver information
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 13, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putSerializable("HashMapInfo", driverInfo);
              bundle.putString("DriverInfoId", driverInfoId);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 10: // fleet details
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 14, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("ORGACCCODE", orgAccountCode);
              bundle.putString("DRIVERNAME", driverName);
              bundle.putString("DEVICEID", deviceId);
              bundle.putString("VEHICLEID", vehicleId);
              bundle.putByte("SERVERID", serverId);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 11: // start diagnostic
            if(serviceBound&& (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 15, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("CAMORIENTATIONVAL", cameraOrientation);
              bundle.putInt("CONN_TO_VAL", wifiConnectTimeoutMs);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true; cameraOrientation= -1;
            }
          break;

          case 12: // stop diagnostic
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 16, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 13: // firmware download
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 17, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("CURRCAMFIRMWAREVER", firmwareVersion);
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 14: // get current camera firmware version
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 18, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 15: // firmware upgrade
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 19, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
              bundle.putString("DOWNLOADEDFWFILENAME", firmwareFileName);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 16: // get latest camera firmware version
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 20, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("WIFINAME", wifiName);
              bundle.putString("WIFIPASSWD", wifiPassword);
              bundle.putByte("DASHCAMCONNECTIONTYPE", dashcamConnectionType);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 17: // get asset configuration status
            if(serviceBound && (driverMonitorState != 1 || monitoringPhase != 0))
            {
              Message msg= Message.obtain(null, 21, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("DRIVERID", driverId);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 18: // get event list
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 22, 0, 0);
              Bundle bundle= new Bundle();
              bundle.putString("EVENTINFODRIVERID", eventDriverId);
              bundle.putString("EVENTINFOTRIPID", eventTripId);
              msg.setData(bundle);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 19: // set ADAS parameters
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 24, 0, 0);
              Bundle bundle= new Bundle(); bundle.putParcelable("ADASParams", adasParams);
              msg.setData(bundle); serviceMessenger.send(msg); commandSent= true;
            }
          break;

          case 20: // get diagnostic list
            if(serviceBound)
            {
              Message msg= Message.obtain(null, 25, 0, 0);
              serviceMessenger.send(msg); commandSent= true;
            }
          break;

          default:
            // Unknown codes are marked as sent without any message, so they never hold back a
            // later queue replay.
            commandSent= true;
          break;
        }
      }
      catch(DeadObjectException e)
      {
        // A dead binder means the service side is gone: the binding is rebuilt and the code is
        // queued so onServiceConnected replays it; listLock is taken here while sendLock is still
        // held.
        e.printStackTrace();
        RideMonitorService.log("******** dead object! -- "+e.toString());
        serviceBound= false; rebindService();
        pendingCommand= (byte)ridetrackCommand;
        if(pendingCommands != null) synchronized(listLock)
        {
          pendingCommands.add(pendingCommand);
        }
        commandSent= false;
      }
      catch(Exception e)
      {
        // Any other failure, such as a RemoteException, is only printed; the code is not queued
        // and commandSent keeps its earlier value.
        e.printStackTrace();
      }
    }

    return;
  }

  /**
   * Returns slot 4 of UserConfig thresholds, or 1.0 when there is no UserConfig; the -97 and -101
   * notifications fire only while this equals exactly 1.0f.
   */
  private static float getSensorScale()
  {
    UserConfig uC= UserConfig.getInstance();
    return uC != null ? uC.thresholds[4] : 1.0f;
  }

  /**
   * Validates the arguments, replaces any previous instance, starts the service and binds to it.
   * On any failed check it returns with initialized false, and every public method guarded by
   * initialized then returns -3. The service binding finishes asynchronously in
   * RideServiceConnection.
   */
  public DriverMonitor(Context context, String authToken, byte sensorMode, int utcMode, boolean foregroundFlag, int cameraId, String foregroundTitle, String foregroundText, byte serverId)
  {
    // Defaults are assigned before any check, so a rejected object still has every field defined;
    // sensorMode and authToken get the arguments only after validation.
    driverInfo= null; tripId= "temp"; driverInfoId= "temp"; this.authToken= "drvU"; eventDriverId= eventTripId= "null";
    lowEndDevice= false; adasParams= null;
    driverMonitorState= 0; monitoringPhase= -1; wifiConnectTimeoutMs= 5* 60* 1000; cameraOrientation= -1;
    thresholdOne= thresholdTwo= thresholdThree= -1; clientThreshSet= false; overrideBackendValues= false;
    detectionMode= 1; speedScale= 1.0f; sampleRate= 5; overrideBackendValuesVision= false; clientThreshSetVision= false;
    pendingCommands= null; dataTransferMode= 2; dataCaptureMode= 0;
    touchTimeoutMs= 10000; touchTickMs= 10000; tempFile= null; outputStream= null; notExpired= true;
    expiryYear= 2016; expiryMonth= 12; expiryDay= 31; outputEnabled= initialized= false; pendingCommand= 0;
    frontCamEnabled= true; booleanParams= null; intParams= null;
    extraFlag= false; serviceMessenger= null; serviceBound= commandSent= false;
    this.sensorMode= 3; monitorType= 0; accountEmail= "null"; driverId= driverName= "null"; vehicleMake= vehicleModel= "null";
    appVersion= appBuild= "null"; appVersionCode= 0;
    wifiName= RideMonitor.wifiSsid; wifiPassword= RideMonitor.wifiPassword; dashcamConnectionType= 0;
    orgAccountCode= driverName= deviceId= vehicleId= "null"; this.serverId= 1;
    adasUnit= 1; adasMode= adasLevel= -1; frontCamMode= 1;
    serviceConnection= null; serviceIntent= null; scoreLevel= 0; clientHandler= null; clientMessenger= null;
    connectionModeDetails= null; firmwareVersion= firmwareFileName= null;

    // utcMode must be 0 or 1 and sensorMode 0 to 8, so 9 or -1 fails here; authToken may not be
    // null, empty or the text null in any case.
    if(utcMode != 0 && utcMode != 1) { initialized= false; return; }
    if(!(sensorMode >= 0 && sensorMode <= 8)) { initialized= false; return; }
    if(authToken == null || authToken.equals("") || authToken.equalsIgnoreCase("null")) { initialized= false; return; }
    if(context == null) { initialized= false; return; }
    // Devices whose lowercased Build.MANUFACTURER contains the given substring are refused.
    if(Build.MANUFACTURER.toLowerCase().contains("asus")) { initialized= false; return; }
    // Foreground mode needs a non-empty title and text for the service notification, and on O and
    // later foreground mode is required.
    if(foregroundFlag && (foregroundTitle == null || foregroundTitle.equals("") || foregroundText == null || foregroundText.equals(""))) { initialized= false; return; }
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundFlag) { initialized= false; return; }

    // checkExpiry runs before anything shared is touched, and notExpired is read right after it.
    checkExpiry(); if(!notExpired) { initialized= false; return; }

    // Destroying the old initialized instance also stops its service, unbinds it and clears every
    // static callback and view.
    if(instance != null) instance.destroyDriverMonitorInstance(context);
    this.serverId= serverId;
    // Static state is neutralized here and set from the arguments only once the service has been
    // started below.
    DriverMonitor.cameraId= -1; DriverMonitor.foregroundFlag= false; DriverMonitor.foregroundTitle= "null"; DriverMonitor.foregroundText= "null";
    scoreFirst= scoreSecond= scoreThird= currentScore= scoreFifth= 5.0f;
    calibrating= videoCalibrating= diagnosticRunning= false;

    this.context= context.getApplicationContext();
    // pendingCommands is created only on the successful path, so queuing works only on initialized
    // objects.
    if(pendingCommands == null) pendingCommands= Collections.synchronizedList(new ArrayList<Byte>());
    if(driverInfo == null) driverInfo= new HashMap<String, String>();
    if(adasParams == null) adasParams= new ADASParams();
    if(connectionModeDetails == null) connectionModeDetails= new wifiConnectionModeInfoDetails();
    // accountEmail is built from authToken plus a fixed suffix; replay of code 7 checks that it no
    // longer holds the text null.
    accountEmail= authToken+"@accounts.example";

    if(serviceConnection == null) serviceConnection= new RideServiceConnection();
    // Touch countdown of touchTimeoutMs with ticks every touchTickMs, both 10000 ms by default;
    // externalTouchEvent restarts it.
    if(touchTimer == null) touchTimer= new TouchEventTimer(touchTimeoutMs, touchTickMs);
    if(clientHandler == null)
    {
      clientHandler= new MonitorHandler(this, this.context.getApplicationContext());
      if(clientMessenger == null) clientMessenger= new Messenger(clientHandler);
    }
    // These two fields must be set before the intent below is built, because the intent reads
    // them.
    this.authToken= authToken; this.sensorMode= sensorMode;

    if(serviceIntent == null)
    {
      serviceIntent= new Intent(this.context, RideMonitorService.class);
      serviceIntent.putExtra("RideMonitorService.AUTHENTICATION", this.authToken);
      serviceIntent.putExtra("RideMonitorService.SENSORMODEFLAG", this.sensorMode);
      serviceIntent.putExtra("RideMonitorService.CLIENTCALLBACK", new ParcelableBinder(clientMessenger.getBinder()));
      serviceIntent.putExtra("RideMonitorService.FGFLAG", foregroundFlag);
      serviceIntent.putExtra("RideMonitorService.SERVERID", this.serverId);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.context.getApplicationContext().startForegroundService(serviceIntent);
      else this.context.getApplicationContext().startService(serviceIntent);

      this.context.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    TimeFormatter.setUtcMode(utcMode); DriverMonitor.cameraId= cameraId;
    DriverMonitor.foregroundFlag= foregroundFlag; DriverMonitor.foregroundTitle= foregroundTitle; DriverMonitor.foregroundText= foregroundText;

    // instance and initialized are set last, so they become true only when every earlier step has
    // completed.
    instance= this; initialized= true;
  }

  /**
   * Rebuilds an object from a Parcel by reading fields in exactly the order writeToParcel writes
   * them; a change to either method must be mirrored in the other. context, driverInfo,
   * pendingCommands, touchTimer, clientHandler and serviceConnection are not carried and keep
   * their defaults.
   */
  protected DriverMonitor(Parcel in)
  {
    driverInfo= null; tripId= "temp"; driverInfoId= "temp"; this.authToken= "drvU"; eventDriverId= eventTripId= "null";
    lowEndDevice= false; adasParams= null;
    driverMonitorState= 0; monitoringPhase= -1; wifiConnectTimeoutMs= 5* 60* 1000; cameraOrientation= -1;
    thresholdOne= thresholdTwo= thresholdThree= -1; clientThreshSet= false; overrideBackendValues= false;
    detectionMode= 1; speedScale= 1.0f; sampleRate= 5; overrideBackendValuesVision= false; clientThreshSetVision= false;
    pendingCommands= null; dataTransferMode= 2; dataCaptureMode= 0;
    touchTimeoutMs= 10000; touchTickMs= 10000; tempFile= null; outputStream= null; notExpired= true;
    expiryYear= 2016; expiryMonth= 12; expiryDay= 31; outputEnabled= initialized= false; pendingCommand= 0;
    frontCamEnabled= true; booleanParams= null; intParams= null;
    extraFlag= false; serviceMessenger= null; serviceBound= commandSent= false;
    sensorMode= 3; monitorType= 0; accountEmail= "null"; driverId= driverName= "null"; vehicleMake= vehicleModel= "null";
    appVersion= appBuild= "null"; appVersionCode= 0;
    wifiName= RideMonitor.wifiSsid; wifiPassword= RideMonitor.wifiPassword; dashcamConnectionType= 0;
    orgAccountCode= driverName= deviceId= vehicleId= "null"; serverId= 1;
    adasUnit= 1; adasMode= adasLevel= -1; frontCamMode= 1;
    serviceConnection= null; serviceIntent= null; scoreLevel= 0; clientHandler= null; clientMessenger= null;
    connectionModeDetails= null; firmwareVersion= firmwareFileName= null;

    // If a read fails partway, the exception is printed and the fields not yet read keep the
    // defaults above.
    try
    {
      tripId= in.readString(); driverInfoId= in.readString(); this.authToken= in.readString();
      eventDriverId= in.readString(); eventTripId= in.readString(); lowEndDevice= in.readByte() != 0;
      driverMonitorState= in.readInt(); monitoringPhase= in.readInt(); wifiConnectTimeoutMs= in.readInt();
      cameraOrientation= in.readByte();
      thresholdOne= in.readFloat(); thresholdTwo= in.readFloat(); thresholdThree= in.readFloat();
      clientThreshSet= in.readByte() != 0; overrideBackendValues= in.readByte() != 0;
      detectionMode= in.readInt(); speedScale= in.readFloat(); sampleRate= in.readInt();
      overrideBackendValuesVision= in.readByte() != 0; clientThreshSetVision= in.readByte() != 0;
      dataTransferMode= in.readByte(); dataCaptureMode= in.readByte();
      touchTimeoutMs= in.readLong(); touchTickMs= in.readLong();
      notExpired= in.readByte() != 0; expiryYear= in.readInt(); expiryMonth= in.readInt(); expiryDay= in.readInt();
      outputEnabled= in.readByte() != 0; initialized= in.readByte() != 0; pendingCommand= in.readByte();
      // A null array is written as a marker that createBooleanArray and createIntArray turn back
      // into null.
      frontCamEnabled= in.readByte() != 0; booleanParams= in.createBooleanArray(); intParams= in.createIntArray();
      extraFlag= in.readByte() != 0;
      serviceMessenger= in.readParcelable(Messenger.class.getClassLoader()); serviceBound= in.readByte() != 0;
      commandSent= in.readByte() != 0; sensorMode= in.readByte(); monitorType= in.readByte();
      accountEmail= in.readString(); driverId= in.readString(); appVersion= in.readString(); appBuild= in.readString();
      appVersionCode= in.readInt(); wifiName= in.readString(); wifiPassword= in.readString();
      dashcamConnectionType= in.readByte(); vehicleMake= in.readString(); vehicleModel= in.readString();
      adasUnit= in.readByte(); adasMode= in.readByte(); adasLevel= in.readByte();
      orgAccountCode= in.readString(); driverName= in.readString(); deviceId= in.readString(); vehicleId= in.readString();
      serverId= in.readByte(); frontCamMode= in.readByte();
      serviceIntent= in.readParcelable(Intent.class.getClassLoader()); scoreLevel= in.readByte();
      clientMessenger= in.readParcelable(Messenger.class.getClassLoader());
      connectionModeDetails= in.readParcelable(wifiConnectionModeInfoDetails.class.getClassLoader());
      firmwareVersion= in.readString(); firmwareFileName= in.readString();
      adasParams= in.readParcelable(ADASParams.class.getClassLoader());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public int describeContents() { return 0; }

  /**
   * Writes fields in the exact order the Parcel constructor reads them: booleans as single bytes 1
   * or 0, and Messenger, Intent, connection details and ADASParams as nested Parcelables.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    try
    {
      dest.writeString(tripId); dest.writeString(driverInfoId); dest.writeString(authToken); dest.writeString(eventDriverId);
      dest.writeString(eventTripId); dest.writeByte((byte)(lowEndDevice ? 1 : 0)); dest.writeInt(driverMonitorState); dest.writeInt(monitoringPhase);
      dest.writeInt(wifiConnectTimeoutMs); dest.writeByte(cameraOrientation); dest.writeFloat(thresholdOne);
      dest.writeFloat(thresholdTwo); dest.writeFloat(thresholdThree); dest.writeByte((byte)(clientThreshSet ? 1 : 0));
      dest.writeByte((byte)(overrideBackendValues ? 1 : 0));
      dest.writeInt(detectionMode); dest.writeFloat(speedScale); dest.writeInt(sampleRate);
      dest.writeByte((byte)(overrideBackendValuesVision ? 1 : 0)); dest.writeByte((byte)(clientThreshSetVision ? 1 : 0));
      dest.writeByte(dataTransferMode); dest.writeByte(dataCaptureMode);
      dest.writeLong(touchTimeoutMs); dest.writeLong(touchTickMs);
      dest.writeByte((byte)(notExpired ? 1 : 0)); dest.writeInt(expiryYear);
      dest.writeInt(expiryMonth); dest.writeInt(expiryDay); dest.writeByte((byte)(outputEnabled ? 1 : 0));
      dest.writeByte((byte)(initialized ? 1 : 0)); dest.writeByte(pendingCommand); dest.writeByte((byte)(frontCamEnabled ? 1 : 0));
      dest.writeBooleanArray(booleanParams); dest.writeIntArray(intParams); dest.writeByte((byte)(extraFlag ? 1 : 0));
      dest.writeParcelable(serviceMessenger, flags); dest.writeByte((byte)(serviceBound ? 1 : 0)); dest.writeByte((byte)(commandSent ? 1 : 0));
      dest.writeByte(sensorMode); dest.writeByte(monitorType); dest.writeString(accountEmail); dest.writeString(driverId);
      dest.writeString(appVersion); dest.writeString(appBuild); dest.writeInt(appVersionCode); dest.writeString(wifiName);
      dest.writeString(wifiPassword); dest.writeByte(dashcamConnectionType); dest.writeString(vehicleMake); dest.writeString(vehicleModel);
      dest.writeByte(adasUnit); dest.writeByte(adasMode); dest.writeByte(adasLevel);
      dest.writeString(orgAccountCode); dest.writeString(driverName); dest.writeString(deviceId); dest.writeString(vehicleId);
      dest.writeByte(serverId); dest.writeByte(frontCamMode);
      dest.writeParcelable(serviceIntent, flags); dest.writeByte(scoreLevel);
      dest.writeParcelable(clientMessenger, flags); dest.writeParcelable(connectionModeDetails, flags);
      dest.writeString(firmwareVersion); dest.writeString(firmwareFileName);
      dest.writeParcelable(adasParams, flags);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Creator required by the Parcelable contract; it delegates to the Parcel constructor.
   */
  public static final Parcelable.Creator<DriverMonitor> CREATOR= new Parcelable.Creator<DriverMonitor>() {
    @Override
    public DriverMonitor createFromParcel(Parcel in) { return new DriverMonitor(in); }
    @Override
    public DriverMonitor[] newArray(int size) { return new DriverMonitor[size]; }
  };

  /**
   * Receives binding events for RideMonitorService: it stores the service Messenger, replays
   * queued commands on connect, and on disconnect or binding death sends a stop intent or rebinds.
   */
  final class RideServiceConnection implements ServiceConnection
  {
    private DriverMonitor outer= DriverMonitor.this;

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      RideMonitorService.log("************************* onServiceConnected");

      // serviceBound must be true before the replay below, because dispatchCommand sends only
      // while it is set.
      serviceMessenger= new Messenger(service); serviceBound= true;

      if(!commandSent)
      {
        // The queue is copied and emptied under listLock, then dispatched outside the lock, so a
        // dead binder during replay can add to pendingCommands without changing the list being
        // iterated.
        ArrayList<Byte> localPendingCommands= new ArrayList<Byte>();
        synchronized(listLock)
        {
          try
          {
            Iterator<Byte> pendingIterator= pendingCommands.iterator();
            while(pendingIterator.hasNext()) { localPendingCommands.add(pendingIterator.next()); pendingIterator.remove(); }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }

        Iterator<Byte> localIterator= localPendingCommands.iterator();
        while(localIterator.hasNext())
        {
          // Codes 1 to 6 are replayed only if the state still asks for them. For example,
          // startMonitoring then stopMonitoring while unbound queues 1 and 2 and leaves state 0
          // and 1, so 1 is skipped and only 2 is sent. The same holds for calibration start and
          // stop. Codes 8 to 20 are always replayed.
          switch(localIterator.next())
          {
            case 1: if(driverMonitorState == 1 && monitoringPhase == 0) { dispatchCommand(1); }
            break;
            case 2: if(driverMonitorState == 0 && monitoringPhase == 1) { dispatchCommand(2); }
            break;
            case 3: if(calibrating) { dispatchCommand(3); }
            break;
            case 4: if(!calibrating) { dispatchCommand(4); }
            break;
            case 5: if(videoCalibrating) { dispatchCommand(5); }
            break;
            case 6: if(!videoCalibrating) { dispatchCommand(6); }
            break;
            case 7: if(!accountEmail.equals("null")) { dispatchCommand(7); }
            break;
            case 8: dispatchCommand(8);
            break;
            case 9: dispatchCommand(9);
            break;
            case 10: dispatchCommand(10);
            break;
            case 11: dispatchCommand(11);
            break;
            case 12: dispatchCommand(12);
            break;
            case 13: dispatchCommand(13);
            break;
            case 14: dispatchCommand(14);
            break;
            case 15: dispatchCommand(15);
            break;
            case 16: dispatchCommand(16);
            break;
            case 17: dispatchCommand(17);
            break;
            case 18: dispatchCommand(18);
            break;
            case 19: dispatchCommand(19);
            break;
            case 20: dispatchCommand(20);
            break;
            default:
            break;
          }

          localIterator.remove();
        }
      }
      // -90 reaches the event callback after every connect, whether or not anything was replayed.
      if(eventCallback != null)
      {
        notifyEventCallback(-90, 0, 0);
      }
      return;
    }

    /**
     * Asks the service to stop with a STOP intent and drops the Messenger; later commands are
     * queued until a new connection arrives.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      RideMonitorService.log("************************* onServiceDisconnected");

      try
      {
        Intent stopIntent= new Intent(outer.context, RideMonitorService.class);
        stopIntent.putExtra("RideMonitorService.STOP", true);
        stopIntent.putExtra("RideMonitorService.FGFLAG", foregroundFlag);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) outer.context.getApplicationContext().startService(stopIntent);
        else outer.context.getApplicationContext().startService(stopIntent);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      serviceMessenger= null; serviceBound= false;
      return;
    }

    /**
     * A dead binding does not recover by itself, so the service is started and bound again from
     * scratch.
     */
    @Override
    public final void onBindingDied(ComponentName className)
    {
      RideMonitorService.log("************************* onBindingDied");
      rebindService();
      return;
    }
  }

  /**
   * Parses today's date from TimeFormatter.formatDate and the limit date from expiryYear,
   * expiryMonth and expiryDay into Calendars using the yyyy-MM-dd pattern; a parse failure is
   * printed and leaves that Calendar at the current time.
   */
  private void checkExpiry()
  {
    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
    String today= TimeFormatter.formatDate(); Calendar todayCal= Calendar.getInstance();
    try { todayCal.setTime(sdf.parse(today)); }
    catch(ParseException e) { e.printStackTrace(); }
    // %04d-%02d-%02d pads each part, so month 3 becomes 03 to match the yyyy-MM-dd pattern.
    String limitLMSDKDateStr= String.format("%04d-%02d-%02d", expiryYear, expiryMonth, expiryDay);
    Calendar limitCal= Calendar.getInstance();
    try { limitCal.setTime(sdf.parse(limitLMSDKDateStr)); }
    catch(ParseException e) { e.printStackTrace(); }

    return;
  }

  /**
   * Takes seconds. 1 to 89 returns -1 and changes nothing; 0 gives 0 ms; 120 gives 120000 ms; any
   * negative value means Integer.MAX_VALUE. A product that wraps negative is also clamped, for
   * example 3000000 s, whose product wraps to -1294967296.
   */
  public int setWifiCameraConnectionTimeOut(int connectionTimeOut)
  {
    if(connectionTimeOut > 0 && connectionTimeOut < 90) return -1;
    if(connectionTimeOut < 0) wifiConnectTimeoutMs= Integer.MAX_VALUE;
    else
    {
      wifiConnectTimeoutMs= connectionTimeOut* 1000;
      if(wifiConnectTimeoutMs < 0) wifiConnectTimeoutMs= Integer.MAX_VALUE;
    }
    return 0;
  }

  public void setForQA(boolean forQA) { }

  /**
   * Stores the four fleet fields and sends them as code 10, or queues the code while unbound; the
   * values actually sent are whatever the fields hold at send time.
   */
  public int setFleetDetails(String orgAccountCode, String driverName, String deviceId, String vehicleId)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    // All four values must be non-empty; if any is missing, -1 is returned and no field changes.
    if(orgAccountCode == null || orgAccountCode.equals("") || driverName == null || driverName.equals("") || deviceId == null || deviceId.equals("") ||
       vehicleId == null || vehicleId.equals("")) return -1;
    if(orgAccountCode != null) this.orgAccountCode= orgAccountCode;
    if(driverName != null) this.driverName= driverName;
    if(deviceId != null) this.deviceId= deviceId;
    if(vehicleId != null) this.vehicleId= vehicleId;

    if(serviceBound) dispatchCommand(10);
    else
    {
      pendingCommand= 10;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    
    return 0;
  }

  /**
   * Copies the unit, mode, level and front camera settings into the fields that the start message
   * carries, then sends the whole object as code 19 or queues it; refused with -5 while
   * monitoring.
   */
  public int setADASParams(final ADASParams adasParams)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(adasParams == null) return -1;
    if(driverMonitorState == 1 && monitoringPhase == 0) return -5;

    adasUnit= adasParams.adasUnit; adasMode= adasParams.adasMode; adasLevel= adasParams.adasLevel;
    frontCamEnabled= adasParams.frontCamEnabled; frontCamMode= adasParams.frontCamMode;
    // The caller's object is marked applied before being copied into the held adasParams, which
    // the start message and code 19 both carry.
    adasParams.applied= true;
    if(this.adasParams != null) this.adasParams.copyFrom(adasParams);

    if(serviceBound) dispatchCommand(19);
    else
    {
      pendingCommand= 19;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  public int setDriverInfo(final String driverInfoId, Map<String,String> driverInfoMap)
  {
    return -1;
  }

  /**
   * Only 0 and 2 are accepted, anything else returns -4; the value is used once, by the next
   * start, calibration-start or diagnostic-start message.
   */
  public int setCameraFrameOrientation(byte orientation)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(orientation != 0 && orientation != 2) return -4;

    // Stored only; nothing is sent until one of those messages goes out.
    cameraOrientation= orientation; return 0;
  }

  /**
   * Checks the sign type (0 to 3) and metric value (0 or 1), updates the RideMonitor sign flags
   * and saves them to the signModuleShPref preferences; nothing is sent to the service.
   */
  public int setSignModule(Context context, int signType, int metricValue)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    checkExpiry(); if(!notExpired) return -2;
    if(!(signType >= 0 && signType <= 3)) return -4;
    if(!(metricValue >= 0 && metricValue <= 1)) return -4;
    if(context == null) return -1;

    // The stored context is replaced by the argument's application context, which later preference
    // writes and service calls use.
    this.context= context.getApplicationContext();

    // Types 0 and 3 set visionIndiaSignPackage and trafficSignEngineEnabled and clear the other
    // two flags; types 1 and 2 do the reverse.
    switch(signType)
    {
      case 0:
      case 3:
        RideMonitor.visionIndiaSignPackage= RideMonitor.trafficSignEngineEnabled= true;
        RideMonitor.usSignPackage= RideMonitor.trafficAllSignEngine= false;
      break;
      case 1:
      case 2:
        RideMonitor.usSignPackage= true;
        RideMonitor.trafficAllSignEngine= true;
        RideMonitor.visionIndiaSignPackage= false;
        RideMonitor.trafficSignEngineEnabled= false;
      break;
    }
    RideMonitor.metricValue= (byte)metricValue; RideMonitor.signType= (byte)signType;

    if(this.context != null)
    {
      SharedPreferences pref= this.context.getSharedPreferences("signModuleShPref", Context.MODE_PRIVATE);
      if(pref != null)
      {
        SharedPreferences.Editor editor= pref.edit();
        if(editor != null)
        {
          // commit writes synchronously, so the saved settings are on disk when this method
          // returns 0.
          editor.putBoolean("pref_storeSignModFlag", true);
          editor.putInt("pref_SIGNTYPE", signType);
          editor.putInt("pref_METRICVAL", metricValue);
          editor.putBoolean("pref_VISION_INDIA_SIGN_PACKAGE", RideMonitor.visionIndiaSignPackage);
          editor.putBoolean("pref_TRAFFIC_SIGN_ENGINE_ENABLE", RideMonitor.trafficSignEngineEnabled);
          editor.putBoolean("pref_VISION_US_SIGN_PACKAGE", RideMonitor.usSignPackage);
          editor.putBoolean("pref_TRAFFIC_ALL_SIGN_ENGINE_ENABLE", RideMonitor.trafficAllSignEngine);
          editor.commit();
        }
      }
    }

    return 0;
  }

  /**
   * Stores -2 without any state check; like a set orientation, it is consumed by the next message
   * that carries the orientation.
   */
  public int flipCameraFrameOrientation()
  {
    cameraOrientation= -2;
    return 0;
  }

  /**
   * Begins a trip: stops any calibration or diagnostic, checks the monitoring type against
   * sensorMode, copies the trip and driver data, and sends code 1 or queues it. The state moves to
   * 1 and 0 even when only queued, so other methods return -5 from then on.
   */
  public int startMonitoring(String driverInfoId, String tripId, Map<String,String> driverInfoMap, byte monitoringType)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    checkExpiry(); if(!notExpired) return -2;

    // Both calls return -8 when idle, and that result is ignored; they run before any argument
    // check, so even an invalid call stops a running calibration or diagnostic.
    calibrationStop(); stopDiagnostic();

    // monitoringType must be 0 to 6. Then, for example, type 3 is accepted only with sensorMode 1
    // or 6, type 5 only with 7 and type 6 only with 8; a mismatch returns -4.
    if(!(monitoringType >= 0 && monitoringType <= 6)) return -4;
    // each monitoring type is only allowed with the listed sensor modes
    if(monitoringType == 0 && sensorMode != 3 && sensorMode != 8 || monitoringType == 1 && sensorMode != 3 && sensorMode != 2 && sensorMode != 8 || monitoringType == 2 && sensorMode != 3 && sensorMode != 4 && sensorMode != 1 && sensorMode != 6 && sensorMode != 8 || monitoringType == 3 && sensorMode != 1 && sensorMode != 6 || monitoringType == 4 && sensorMode != 0 && sensorMode != 1 && sensorMode != 5 && sensorMode != 6 && sensorMode != 7 || monitoringType == 5 && sensorMode != 7 || monitoringType == 6 && sensorMode != 8) return -4;

    if(driverInfoId == null || driverInfoId.equals("")) return -1;
    if(tripId == null || tripId.equals("")) return -1;
    // monitorType is stored before the state check, so a call while already monitoring changes it
    // without sending anything.
    monitorType= monitoringType;

    int driverMonitorStateCopy= driverMonitorState;
    // Only an idle state starts a trip; a second call while monitoring still returns 0 and leaves
    // tripId and driverInfo as they were.
    if(driverMonitorStateCopy == 0)
    {
      this.tripId= tripId; this.driverInfoId= driverInfoId;
      vehicleMoving= true;
      // driverInfo is cleared and refilled from the map; a null map leaves it empty.
      if(driverInfo != null)
      {
        driverInfo.clear();
        if(driverInfoMap != null) for(Map.Entry<String, String> entry : driverInfoMap.entrySet())
        {
          String key= entry.getKey(), value= entry.getValue();
          driverInfo.put(key, value);
        }
      }
      if(serviceBound) dispatchCommand(1);
      else
      {
        pendingCommand= 1;
        if(pendingCommands != null) synchronized(listLock)
        {
          pendingCommands.add(pendingCommand);
        }
        commandSent= false;
      }
      driverMonitorState= 1; monitoringPhase= 0;
    }

    return 0;
  }

  /**
   * Ends the trip, if one is active, by sending code 2 or queuing it; calls made before
   * initialization only emit -97.
   */
  public void stopMonitoring()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return ;
    }

    int monitoringPhaseCopy= monitoringPhase;
    // Acts only in phase 0. The phase starts at -1, so stopping before any start does nothing, and
    // a second stop does nothing.
    if(monitoringPhaseCopy == 0)
    {
      // Clearing both flags makes the replay skip a queued calibration or video calibration start.
      calibrating= videoCalibrating= false;

      if(serviceBound) dispatchCommand(2);
      else
      {
        pendingCommand= 2;
        if(pendingCommands != null) synchronized(listLock)
        {
          pendingCommands.add(pendingCommand);
        }
        commandSent= false;
      }
      monitoringPhase= 1; driverMonitorState= 0;
    }

    return ;
  }

  /**
   * Range 0 to 4; the value takes effect only through the next start message, at position 6 of
   * AllIntList, and there is no initialized check.
   */
  public int setDataTransferMode(byte dataTransferMode)
  {
    if(!(dataTransferMode >= 0 && dataTransferMode <= 4)) return -4;
    this.dataTransferMode= dataTransferMode; return 0;
  }

  /**
   * Range 0 to 3; sent at position 9 of AllIntList with the next start message.
   */
  public int setDataCaptureMode(byte dataCaptureMode)
  {
    if(!(dataCaptureMode >= 0 && dataCaptureMode <= 3)) return -4;
    this.dataCaptureMode= dataCaptureMode; return 0;
  }

  public void putSurfaceView(SurfaceView resultView) { }

  /**
   * 1 while monitoring and 0 otherwise, both before the first start and after a stop.
   */
  public int getDriverMonitorState() { return driverMonitorState; }
  public static String currentSDKVersion() { return "1.44_14"; }

  /**
   * Delivers a status code to the shared event callback, for example -90 on connect, -97 for calls
   * before initialization, or -101 when the score band drops. Delivery is posted to the main
   * looper so the callback runs on the UI thread.
   */
  static void notifyEventCallback(int statusCode, int startDelay, int estimatedTime)
  {
    boolean wifiCameraPluggedIn= RideMonitor.detectionEnabled;

    synchronized(callbackLock)
    {
      if(eventCallback != null)
      {
        boolean isNotified= false;

        try
        {
          Handler handler= new Handler(Looper.getMainLooper());
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              // Checked again inside the Runnable because destroyDriverMonitorInstance may null
              // the callback between posting and running.
              if(eventCallback != null)
              {
                eventCallback.evntCallBackFunc(statusCode,startDelay,estimatedTime);
              }
            }
          });

          isNotified= true;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

        // fall back to a direct call when posting to the main thread failed
        if(!isNotified) eventCallback.evntCallBackFunc(statusCode,startDelay,estimatedTime);
      }
    }
  
    return ;
  }

  /**
   * Replaces any earlier callback; since the field is static, the most recent registration wins
   * for every instance.
   */
  public int addCallBack(DriverMonitor.EventCallback evntCallBackObj)
  {
    if(!notExpired) return -2;
    if(evntCallBackObj == null) return -1;

    eventCallback= evntCallBackObj;
    return 0;
  }

  /**
   * Same delivery scheme as notifyEventCallback for the string callback, under its own lock so the
   * two never block each other.
   */
  static void notifyStringCallback(int statueCode, int startDelay, String[] strings)
  {
    synchronized(stringCallbackLock)
    {
      if(stringEventCallback != null)
      {
        boolean isNotified= false;

        try
        {
          Handler handler= new Handler(Looper.getMainLooper());
          handler.post(new Runnable()
          {
            @Override
            public void run()
            {
              if(stringEventCallback != null)
              {
                stringEventCallback.evntCallBackStringFunc(statueCode,startDelay,strings);
              }
            }
          });

          isNotified= true;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }

        // Reached only if creating the Handler or posting threw; the callback then runs directly
        // on the calling thread.
        if(!isNotified) stringEventCallback.evntCallBackStringFunc(statueCode,startDelay,strings);
      }
    }

    return ;
  }

  /**
   * Stores the string callback in the shared static field and replaces any earlier one.
   */
  public int addStrCallBack(EventCallbackString strEventCallBackObj)
  {
    if(!notExpired) return -2;
    if(strEventCallBackObj == null) return -1;

    stringEventCallback= strEventCallBackObj;
    return 0;
  }

  public int addFrameCallBack(EventCallbackFrame frameEventCallBackObj)
  {
    if(!notExpired) return -2;
    if(frameEventCallBackObj == null) return -1;

    return 0;
  }

  /**
   * Stores the orientation callback in a static field; destroyDriverMonitorInstance clears it.
   */
  public int addOrientationCallBack(EventCallbackOrientation callbackOrientation)
  {
    if(!notExpired) return -2;
    if(callbackOrientation == null) return -1;

    orientationCallback= callbackOrientation;
    return 0;
  }

  /**
   * Stores the event-info callback that receives event lists, which come back from a getEventList
   * request.
   */
  public int addEventInfoCallBack(EventCallbackEventInfo callbackEventInfo)
  {
    if(!notExpired) return -2;
    if(callbackEventInfo == null) return -1;

    eventInfoCallback= callbackEventInfo;
    return 0;
  }

  /**
   * Posted to the main thread like the other callbacks.
   */
  static void notifyEventInfoCallback(int statusCode, String[] info, ArrayList<eventInfoList> eventList)
  {
    // Shares callbackLock with notifyEventCallback, so the two notifications never post at the
    // same moment.
    synchronized(callbackLock)
    {
      if(eventInfoCallback != null)
      {
        // Posting is not inside a try, so an exception while creating the Handler or posting goes
        // to the caller.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            if(eventInfoCallback != null) eventInfoCallback.evntCallBackEventInfoFunc(statusCode, info, eventList);
          }
        });
      }
    }

    return ;
  }

  /**
   * Reads four bytes big-endian starting at offset[0] and advances offset[0] by 4, so the caller's
   * index moves forward. For example, bytes 00 BC 61 4E give 12345678.
   */
  private static int readBigEndianInt(byte[] buffer, int[] offset)
  {
    int res= 0;

    for(int i= 0; i < 4; i++)
    {
      // Masking with 0xFF stops sign extension: byte 0x9C is -100 as a Java byte, and without the
      // mask it would fill the upper bits with ones.
      res= (res << 8)| (((int)buffer[offset[0]]) & 0xFF);
      offset[0]++;
    }

    return res;
  }

  // each 51-byte record holds latitude and longitude in micro-degrees after an 8-byte header
  private static String buildLocationJson(byte[] buffer)
  {
    int i= 0;
    int[] idx= new int[1];
    String jsonStr= "";

    JSONArray sensordataArray= new JSONArray();
    JSONObject sensordataObj= new JSONObject();

    // Only whole records are read. A 120-byte buffer gives two records (102 bytes) and the last 18
    // bytes are ignored; an empty buffer gives {"sensordata":[]}.
    while(i+ 51 <= buffer.length)
    {
      // idx moves in step with i: 8 skipped, 4 latitude, 4 longitude, 35 skipped, 51 in all.
      idx[0]+= 8;
      int lat= readBigEndianInt(buffer,idx);
      int lon= readBigEndianInt(buffer,idx);
      idx[0]+= 35;

      // 12345678 becomes 12.345678; float holds about seven significant digits, so the printed
      // text may differ in the last place.
      float flat= lat/ 1e6f, flon= lon/ 1e6f;
      i+= 51;

      try
      {
        JSONObject dataObj= new JSONObject();
        dataObj.put("lat",String.valueOf(flat));
        dataObj.put("lon",String.valueOf(flon));
        sensordataArray.put(dataObj);
      }
      catch(JSONException e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      sensordataObj.put("sensordata",sensordataArray);
    }
    catch(JSONException e)
    {
      e.printStackTrace();
    }

    jsonStr= sensordataObj.toString();
    return jsonStr;
  }

  /**
   * Reads a whole compressed file, inflates it and turns the records into a JSON string of lat and
   * lon pairs. It returns an empty string for a null or empty path, a missing file, an I/O error
   * or bad compressed data.
   */
  public String getLatLonInfo(String gzFilePath)
  {
    String locationInfo= "";

    if(gzFilePath == null || gzFilePath.equals("")) return locationInfo;

    byte[] buff= null;
    byte[] tempBuff= new byte[1024];

    try
    {
      File gzFile= new File(gzFilePath);

      if(gzFile.exists())
      {
        // The whole file is read into memory at once, its long length cast to int.
        buff= new byte[(int)gzFile.length()];
        try(DataInputStream gzFileReader= new DataInputStream(new FileInputStream(gzFile)))
        {
          gzFileReader.readFully(buff);
        }

        // Inflater with default settings reads a zlib-wrapped deflate stream; output is collected
        // in 1024-byte chunks, and end in finally frees the native memory even when inflation
        // throws.
        Inflater decompresser= new Inflater();
        try
        {
          decompresser.setInput(buff); ByteArrayOutputStream bos= new ByteArrayOutputStream(buff.length);

          while(!decompresser.finished())
          {
            int tempBuffLength= decompresser.inflate(tempBuff);
            // truncated input can never finish
            if(tempBuffLength == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
            bos.write(tempBuff,0,tempBuffLength);
          }

          byte[] output= bos.toByteArray(); bos.close();

          locationInfo= buildLocationJson(output);
        }
        finally
        {
          decompresser.end();
        }
      }
    }
    catch(IOException|DataFormatException e)
    {
      // unreadable files yield an empty result
    }

    return locationInfo;
  }

  /**
   * Fills index 0 of the three caller arrays from the SpeedTracker snapshot, in its first three
   * output positions; the other timing outputs are thrown away. Null or empty arrays, or an
   * uninitialized object, leave them untouched.
   */
  public void getLocationValues(float[] firstValue, float[] secondValue, float[] thirdValue)
  {
    if(!initialized) return ;

    if(firstValue == null || firstValue.length == 0 || secondValue == null || secondValue.length == 0 || thirdValue == null || thirdValue.length == 0) return ;

    float readyTime[]= { 0.0f }, renderTime[]= { 0.0f }, processTime[]= { 0.0f }, getTime[]= { 0.0f }, allocateTime[]= { 0.0f }, totalTime[]= { 0.0f };
    boolean fpsLatest[]= { false };
    SpeedTracker speedTrackerObj= SpeedTracker.getInstance();
    if(speedTrackerObj != null) speedTrackerObj.fillSnapshot(firstValue, secondValue, thirdValue, totalTime, fpsLatest, readyTime, renderTime, processTime, getTime, allocateTime);

    return ;
  }

  /**
   * Called from outside this class to publish the five scores that getScore hands out.
   */
  static void setScores(float first, float second, float third, float current, float fifth)
  {
    scoreFirst= first; scoreSecond= second; scoreThird= third; currentScore= current; scoreFifth= fifth;
    return ;
  }

  /**
   * Copies the five scores into index 0 of the caller's arrays and, when currentScore falls below
   * the bound of its current band, recomputes scoreLevel and emits -101. Array checks come before
   * the initialized check, so a null array returns -1 even on an uninitialized object.
   */
  public int getScore(float[] first, float[] second, float[] third, float[] current, float[] fifth)
  {
    if(first == null || first.length == 0) return -1;
    if(second == null || second.length == 0) return -1;
    if(third == null || third.length == 0) return -1;
    if(current == null || current.length == 0) return -1;
    if(fifth == null || fifth.length == 0) return -1;

    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(first.length > 0) first[0]= scoreFirst;
    if(second.length > 0) second[0]= scoreSecond;
    if(third.length > 0) third[0]= scoreThird;
    if(current.length > 0) current[0]= currentScore;
    if(fifth.length > 0) fifth[0]= scoreFifth;

    // Hysteresis: a level steps back only when the score climbs 0.25 above the band's bound. With
    // level 2 (bound 2.5), 2.6 stays at 2 and 2.9 goes to 1.
    switch(scoreLevel)
    {
      case 1:
        if(currentScore > 3.25) scoreLevel= 0;
      break;
      case 2:
        if(currentScore > 2.75) scoreLevel= 1;
      break;
      case 3:
        if(currentScore > 2.25) scoreLevel--;
      break;
      case 4:
        if(currentScore > 1.75) scoreLevel--;
      break;
      case 5:
        if(currentScore > 1.25) scoreLevel--;
      break;
      case 6:
        if(currentScore > 0.75) scoreLevel--;
      break;
    }

    // Bound for level n is 3.0 - 0.5n: 3.0 for level 0, 2.5 for level 1, down to 0.5 for level 5.
    if(currentScore < 3.0- 0.5* scoreLevel)
    {
      // New band: 3.0 or above is 0, [2.5,3.0) is 1, [2.0,2.5) is 2, [1.5,2.0) is 3, [1.0,1.5) is
      // 4, below 1.0 is 5. For example, 2.2 at level 0 becomes 2 and emits -101; another 2.2 is
      // not below 2.0 and emits nothing.
      scoreLevel= (byte)(currentScore < 3.0f ? (currentScore < 2.5 ? (currentScore < 2 ? (currentScore < 1.5 ? (currentScore < 1.0 ? 5 : 4) : 3) : 2) : 1) : 0);
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-101, -1, 0);
    }

    return 0;
  }

  /**
   * Asks the service, while monitoring, to capture an image for the given event type (message what
   * 23). This is not queued: it returns -8 when unbound and -5 when not monitoring.
   */
  public int captureImage(long startDelay, String eventType, int estimatedTime)
  {
    if(eventType == null || eventType.equals("")) return -1;
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
    {
      if(serviceBound)
      {
        Message msg= Message.obtain(null, 23, 0, 0);
        Bundle bundle= new Bundle();
        bundle.putString("EVNTTYPE", eventType);
        bundle.putInt("SEVERITY", estimatedTime);
        // startDelay is turned into the EVNTTIME text by TimeFormatter.formatTime; estimatedTime
        // travels under the SEVERITY key.
        bundle.putString("EVNTTIME", TimeFormatter.formatTime(startDelay));
        msg.setData(bundle);
        // A failed send is only printed and the method still returns 0.
        try { serviceMessenger.send(msg); }
        catch(RemoteException e) { e.printStackTrace(); }
        catch(Exception e) { e.printStackTrace(); }
      }
      else return -8;
    }
    else return -5;
    return 0;
  }

  /**
   * Requests an event video (message what 4) while monitoring, with pastDuration 0 to 9 and
   * futureDuration 0 to 59; out-of-range values return -4 before the state check.
   */
  public int captureEventVideo(long startDelay, String eventType, int estimatedTime, int pastDuration, int futureDuration)
  {
    if(eventType == null || eventType.equals("")) return -1;
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }
    if(!(pastDuration >= 0 && pastDuration <= 9)) return -4;
    if(!(futureDuration >= 0 && futureDuration <= 59)) return -4;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
    {
      if(serviceBound)
      {
        Message msg= Message.obtain(null, 4, 0, 0);
        Bundle bundle= new Bundle();
        bundle.putString("EVNTTYPE", eventType);
        bundle.putInt("SEVERITY", estimatedTime);
        bundle.putInt("PASTDURINSECS", pastDuration);
        bundle.putInt("EVNTDUR", futureDuration);
        bundle.putString("EVNTTIME", TimeFormatter.formatTime(startDelay));
        msg.setData(bundle);
        try { serviceMessenger.send(msg); }
        catch(RemoteException e) { e.printStackTrace(); }
        catch(Exception e) { e.printStackTrace(); }
      }
      else return -8;
    }
    else return -5;
    return 0;
  }

  /**
   * Same request as the five-argument overload, plus audioInc (0 or 1, else -6) and videoException
   * (0 to 10, else -7), sent under the EVENT_RESOLUTION and EVENT_VIDEO_QUALITY keys.
   */
  public int captureEventVideo(long startDelay, String eventType, int estimatedTime, int pastDuration, int futureDuration, byte audioInc, byte videoException)
  {
    if(eventType == null || eventType.equals("")) return -1;
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }
    if(!(pastDuration >= 0 && pastDuration <= 9)) return -4;
    if(!(futureDuration >= 0 && futureDuration <= 59)) return -4;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
    {
      // These two checks run only while monitoring; otherwise -5 is returned first.
      if(audioInc < 0 || audioInc > 1) return -6;
      if(videoException < 0 || videoException > 10) return -7;

      if(serviceBound)
      {
        Message msg= Message.obtain(null, 4, 0, 0);
        Bundle bundle= new Bundle();
        bundle.putString("EVNTTYPE", eventType);
        bundle.putInt("SEVERITY", estimatedTime);
        bundle.putInt("PASTDURINSECS", pastDuration);
        bundle.putInt("EVNTDUR", futureDuration);
        bundle.putString("EVNTTIME", TimeFormatter.formatTime(startDelay));
        bundle.putByte("EVENT_RESOLUTION", audioInc);
        bundle.putByte("EVENT_VIDEO_QUALITY", videoException);
        msg.setData(bundle);
        try { serviceMessenger.send(msg); }
        catch(RemoteException e) { e.printStackTrace(); }
        catch(Exception e) { e.printStackTrace(); }
      }
      else return -8;
    }
    else return -5;
    return 0;
  }

  public int updateMediaUploadList(ArrayList<eventInfoList> arrayList)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    return -6;
  }

  /**
   * Sends message what 9 with no payload; it is not queued, so -8 means unbound and nothing was
   * sent.
   */
  public int pendingFilesToTransfer()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(serviceBound)
    {
      Message msg= Message.obtain(null, 9, 0, 0);
      try { serviceMessenger.send(msg); }
      catch(RemoteException e) { e.printStackTrace(); }
      catch(Exception e) { e.printStackTrace(); }
    }
    else return -8;

    return 0;
  }

  /**
   * Sends message what 10 with no payload, under the same -8 rule as pendingFilesToTransfer.
   */
  public int initiateDataTransfer()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(serviceBound)
    {
      Message msg= Message.obtain(null, 10, 0, 0);
      try { serviceMessenger.send(msg); }
      catch(RemoteException e) { e.printStackTrace(); }
      catch(Exception e) { e.printStackTrace(); }
    }
    else return -8;

    return 0;
  }

  /**
   * Sets the shared static flag directly; startMonitoring resets it to true at each new trip.
   */
  public void setVehicleMoving(boolean b) { vehicleMoving= b; return ; }

  /**
   * Forwards an external location fix to the service while monitoring (message what 3). mode must
   * be 1 to 4, so 0 returns -4; the fix is not queued when unbound.
   */
  public int setExternalGPS(byte mode, double lat, double lon, double altitude, float speed, float bearing)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }
    if(!(mode > 0 && mode <= 4)) return -4;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;

    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
    {
      if(serviceBound)
      {
        Message msg= Message.obtain(null, 3, 0, 0);
        // Order is lat, lon, altitude, speed, bearing; speed and bearing are widened from float to
        // double.
        double[] latlonalt= new double[5];
        latlonalt[0]= lat; latlonalt[1]= lon; latlonalt[2]= altitude; latlonalt[3]= speed; latlonalt[4]= bearing;
        Bundle bundle= new Bundle();
        bundle.putDoubleArray("LOCATION", latlonalt);
        bundle.putByte("EXTERN_LOC_DATA_MODE", mode);
        msg.setData(bundle);
        try { serviceMessenger.send(msg); }
        catch(RemoteException e) { e.printStackTrace(); }
        catch(Exception e) { e.printStackTrace(); }
      }
      else return -8;
    }
    else return -5;

    return 0;
  }

  /**
   * Both values must be non-empty; they travel at positions 8 and 9 of AllStringList in the next
   * start message.
   */
  public int setVehicleInfo(String make, String model)
  {
    if(make == null || make.equals("") || model == null || model.equals("")) return -1;
    vehicleMake= make; vehicleModel= model;
    return 0;
  }

  /**
   * Sets the shared static flag with no initialized check.
   */
  public int setExternalNetworkState(boolean stateConnected)
  {
    externalNetworkConnected= stateConnected;
    return 0;
  }
  
  /**
   * Each getter returns null when no view was set or when the soft reference has been cleared.
   */
  static SurfaceView getCalibrationView() { return calibrationView != null ? calibrationView.get() : null; }
  static SurfaceView getVideoCalibrationView() { return videoCalibrationView != null ? videoCalibrationView.get() : null; }
  static SurfaceView getDiagnosticView() { return diagnosticView != null ? diagnosticView.get() : null; }

  /**
   * Starts camera calibration while not monitoring by sending code 3 or queuing it. A second start
   * without a stop returns -8 before any other check.
   */
  public int calibrationStart(SurfaceView preViewToCalibrate)
  {
    if(calibrating) return -8;

    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;
    calibrationView= null;

    // A preview is required, and remembered, only when RideMonitor.calibrationEnabled is true;
    // otherwise the argument is ignored and may be null.
    if(RideMonitor.calibrationEnabled)
    {
      if(preViewToCalibrate == null) return -1;
      calibrationView= new SoftReference<SurfaceView>(preViewToCalibrate);
    }
    if(serviceBound) dispatchCommand(3);
    else
    {
      pendingCommand= 3;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    // Set even when the code is only queued; replay checks this flag, so a stop issued before the
    // connection cancels the queued start.
    calibrating= true;

    return 0;
  }

  /**
   * Stops calibration. Returns -8 when none is running, -5 while monitoring, and clears the
   * remembered preview on every exit path.
   */
  public int calibrationStop()
  {
    if(!calibrating)
    {
      calibrationView= null;
      return -8;
    }

    if(!initialized)
    {
      calibrationView= null;
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
    {
      calibrationView= null;
      return -5;
    }

    if(serviceBound) dispatchCommand(4);
    else
    {
      pendingCommand= 4;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    calibrating= false; calibrationView= null;

    return 0;
  }

  /**
   * Starts video calibration with a required preview, sending code 5 or queuing it; like
   * calibrationStart, the running check comes before the initialized check.
   */
  public int videoCalibrationStart(SurfaceView preViewToCalibrate)
  {
    if(videoCalibrating) return -8;

    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;
    if(preViewToCalibrate == null) return -1;
    videoCalibrationView= new SoftReference<SurfaceView>(preViewToCalibrate);

    if(serviceBound) dispatchCommand(5);
    else
    {
      pendingCommand= 5;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    videoCalibrating= true;

    return 0;
  }

  /**
   * Unlike calibrationStop, the initialized check comes first here, then -8 when video calibration
   * is not running.
   */
  public int videoCalibrationStop()
  {
    if(!initialized)
    {
      videoCalibrationView= null;
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(!videoCalibrating)
    {
      videoCalibrationView= null;
      return -8;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy== 0)
    {
      videoCalibrationView= null;
      return -5;
    }

    if(serviceBound) dispatchCommand(6);
    else
    {
      pendingCommand= 6;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    videoCalibrating= false; videoCalibrationView= null;

    return 0;
  }

  /**
   * Clears diagnosticRunning once the stop is sent or queued, so a new startDiagnostic is accepted.
   */
  public int stopDiagnostic()
  {
    // A stop with nothing running returns -8 before the initialized check.
    if(!diagnosticRunning) return -8;

    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(serviceBound) dispatchCommand(12);
    else
    {
      pendingCommand= 12;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    diagnosticRunning= false;

    return 0;
  }
  
  /**
   * Lets other classes mark the diagnostic as finished and drop its preview without sending
   * anything to the service.
   */
  static void resetDiagnostic()
  {
    diagnosticView= null;
    diagnosticRunning= false;
    return ;
  }
  
  /**
   * Starts a diagnostic while not monitoring, sending code 11 or queuing it. The preview is
   * optional and held softly; context is required and becomes the stored application context.
   */
  public int startDiagnostic(SurfaceView preViewToDiagnose, int preference, Context context)
  {
    if(diagnosticRunning) return -8;

    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(context == null) return -1;
    this.context= context.getApplicationContext();
    // Preference 0 resets the numOfDiagAttempt counter in diagnosticAttemptSP to 0 before the
    // start; any other value leaves it alone.
    if(preference == 0)
    {
      SharedPreferences diagnosticShPref= this.context.getSharedPreferences("diagnosticAttemptSP", Context.MODE_PRIVATE);
      if(diagnosticShPref != null)
      {
        SharedPreferences.Editor editor= diagnosticShPref.edit();
        if(editor != null)
        {
          editor.putInt("numOfDiagAttempt", 0);
          editor.commit();
        }
      }
    }
    diagnosticView= null;
    if(preViewToDiagnose != null) diagnosticView= new SoftReference<SurfaceView>(preViewToDiagnose);
    if(serviceBound) dispatchCommand(11);
    else
    {
      pendingCommand= 11;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }
    diagnosticRunning= true;

    return 0;
  }

  /**
   * Requests the diagnostic list as code 20, sent or queued; refused with -5 while monitoring.
   */
  public int getDiagnosticList()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(serviceBound) dispatchCommand(20);
    else
    {
      pendingCommand= 20;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  /**
   * Requests the event list for a trip and driver; results come back through the event-info
   * callback.
   */
  public int getEventList(String tripIdOfEventList, String driverIdOfEventList)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(driverIdOfEventList == null || driverIdOfEventList.equals("") || tripIdOfEventList == null || tripIdOfEventList.equals(""))
    	return -1;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0)
      return -5;
    // The ids are stored before dispatch because code 18 reads them from these fields; a later
    // call before replay overwrites them.
    eventTripId= tripIdOfEventList; eventDriverId= driverIdOfEventList;
    if(serviceBound) dispatchCommand(18);
    else
    {
      pendingCommand= 18;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  /**
   * Code 14 sends the stored wifi name, password and connection type to read the camera's current
   * firmware version.
   */
  public int getCurrentCameraFirmwareVersion()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(serviceBound) dispatchCommand(14);
    else
    {
      pendingCommand= 14;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  public int downloadCameraFirmware(String version)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    // Versions shorter than 8 characters are refused, so 1.2.3 returns -1.
    if(version == null || version.equals("") || version.length() < 8) return -1;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;
    firmwareVersion= version;
    if(serviceBound) dispatchCommand(13);
    else
    {
      pendingCommand= 13;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }
  
  /**
   * Names shorter than 10 characters return -1; the name is stored for code 15, which passes it as
   * DOWNLOADEDFWFILENAME.
   */
  public int upgradeCameraFirmware(String fileName)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(fileName == null || fileName.equals("") || fileName.length() < 10) return -1;

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;
    firmwareFileName= fileName;
    if(serviceBound) dispatchCommand(15);
    else
    {
      pendingCommand= 15;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  /**
   * Sets the RideMonitor static flag directly, with no state or initialized check.
   */
  public int disableWifiDuringTrip(boolean b)
  {
    RideMonitor.wifiDisabledDuringTrip= b;
    return 0;
  }

  /**
   * Code 16 asks for the latest camera firmware version over the stored wifi credentials; refused
   * with -5 while monitoring.
   */
  public int getLatestCameraFirmwareVersion()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(serviceBound) dispatchCommand(16);
    else
    {
      pendingCommand= 16;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }

  /**
   * Reads the organization code and vehicle id saved in LM_rememberInfo. When both are non-empty
   * and PrefStore.isSet reports the value under the BitUtil.altKey key as unset, it parses the
   * JSON stored under BitUtil.prefKey; otherwise, or without a context, it returns null.
   */
  public AssetConfig getCurrentAssetConfig()
  {
    if(context != null)
    {
      SharedPreferences sharedPreferences= context.getSharedPreferences("LM_rememberInfo", Context.MODE_PRIVATE);
      String orgCode= sharedPreferences.getString("pref_OrgAccountCode", ""), adasId= sharedPreferences.getString("pref_vehicleId", "");
      if(!BitUtil.isEmpty(orgCode) && !BitUtil.isEmpty(adasId) && !PrefStore.isSet(PrefStore.of(context).preferences.getString(BitUtil.altKey(orgCode, adasId), null))) return AssetConfig.fromJsonString(sharedPreferences.getString(BitUtil.prefKey(orgCode, adasId), null));
    }

    return null;
  }

  /**
   * Code 17 sends driverId so the service can fetch the asset configuration; read the cached
   * result with getCurrentAssetConfig.
   */
  public int initiateAssetConfigFetch()
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;

    if(serviceBound) dispatchCommand(17);
    else
    {
      pendingCommand= 17;
      if(pendingCommands != null) synchronized(listLock)
      {
        pendingCommands.add(pendingCommand);
      }
      commandSent= false;
    }

    return 0;
  }
  
  /**
   * Records a test event. eventMask 10 records a clip through EventClipRecorder when calibration
   * is disabled; any other mask records a blank frame through FrameEventRecorder. It then stops
   * MotionTracker.
   */
  public void simulateEvent(int eventMask, String startDelay, int estimatedTime, int pastDuration, String eventType)
  {
    float frameCurrent[]= { 0.0f }, fps[]= { 0.0f }, frameAverage[]= { 0.0f }, readyTime[]= { 0.0f }, renderTime[]= { 0.0f }, processTime[]= { 0.0f }, getTime[]= { 0.0f }, allocateTime[]= { 0.0f },
             totalTime[]= { 0.0f };
    boolean fpsLatest[]= { false };
    SpeedTracker speedTrackerObj= SpeedTracker.getInstance();
    if(speedTrackerObj != null) speedTrackerObj.fillSnapshot(frameCurrent, fps, frameAverage, totalTime, fpsLatest, readyTime, renderTime, processTime, getTime, allocateTime);

    String localTime= TimeFormatter.formatCurrentTime(), eventVideoUploadURL= "null";

    if(eventMask == 10)
    {
      boolean isSignEngineEnabledCopy= RideMonitor.visionFlag;

      if(!RideMonitor.calibrationEnabled)
      {
        EventClipRecorder eventClipRecorder= EventClipRecorder.getInstance();
        // The event name is built from its parts; startDelay 5, type brake and ids d and t give
        // event_EVTestInp_5_brake_d_t_1_.
        eventVideoUploadURL= eventClipRecorder != null ? eventClipRecorder.recordEvent(pastDuration, "event_EVTestInp_"+ startDelay+ "_"+ eventType+ "_"+ driverInfoId+ "_"+ tripId+ "_1_", estimatedTime, false, localTime, "null", startDelay, 1, 0, 0.0f, 0.0f, 0.0f) : "null";
      }
    }
    else
    {
      boolean isSignEngineEnabledCopy= RideMonitor.visionFlag;
      FrameEventRecorder frameEventRecorder= new FrameEventRecorder(context, 1280, 720);

      String[] dt= { localTime };
      byte resizeInfoCopy= 0;
      String eventInfoCopy= "event_EVTestInp_"+ localTime+ "_"+ startDelay;
      // The blank frame holds 1280*720*3/2 = 1382400 zero bytes, sized at 1.5 bytes per pixel.
      eventVideoUploadURL= frameEventRecorder.recordFrame(new byte[1280* 720* 3/ 2], 1280, 720, eventInfoCopy, dt, frameCurrent, fps, frameAverage, "null", startDelay, -1, resizeInfoCopy, fps[0], frameCurrent[0], readyTime[0]);
    }

    if(eventVideoUploadURL.compareTo("null") != 0)
    {
      String localURLString= AppConfig.uploadBaseUrl+ eventVideoUploadURL;
    }

    MotionTracker.stop();
    RideMonitor.getInstance();

    return ;
  }

  /**
   * Tears down this instance: it stops an active trip, unbinds, sends the service a STOP intent,
   * cancels the touch timer, detaches the handler, empties the queue and resets all shared static
   * state. It returns 0 right away if no instance is registered.
   */
  public int destroyDriverMonitorInstance(Context context)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    if(context == null) return -1;
    // The stored application context is preferred over the argument, which only has to be
    // non-null.
    if(this.context != null) context= this.context;
    if(instance == null) return 0;

    // The stop is sent while the binding is still up, so it reaches the service before unbinding.
    if(driverMonitorState == 1 && monitoringPhase == 0) stopMonitoring();

    try
    {
      if(serviceConnection != null) context.getApplicationContext().unbindService(serviceConnection);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    serviceConnection= null; serviceBound= false;

    try
    {
      Intent stopIntent= new Intent(this.context, RideMonitorService.class);
      stopIntent.putExtra("RideMonitorService.STOP", true);
      stopIntent.putExtra("RideMonitorService.FGFLAG", foregroundFlag);
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) this.context.getApplicationContext().startService(stopIntent);
      else this.context.getApplicationContext().startService(stopIntent);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    if(connectionModeDetails != null)
    {
      try
      {
        connectionModeDetails= null;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    if(touchTimer != null)
    {
      try
      {
        touchTimer.cancel();
        touchTimer= null;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    if(clientHandler != null)
    {
      try
      {
        clientHandler.monitor= null;
        clientHandler.context= null;
        // Only messages and callbacks whose token is clientHandler are removed.
        clientHandler.removeCallbacksAndMessages(clientHandler);
        clientHandler= null;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    if(pendingCommands != null) pendingCommands.clear();

    clientMessenger= null; booleanParams= null; intParams= null; serviceMessenger= null; serviceIntent= null; driverInfo= null;
    // Static callbacks and views are cleared, so no notification reaches the old listeners after
    // teardown.
    eventCallback= null; stringEventCallback= null; orientationCallback= null; eventInfoCallback= null;
    calibrationView= null; videoCalibrationView= null; diagnosticView= null;
    this.context= null;
    cameraId= -1; foregroundFlag= false; foregroundTitle= "null"; foregroundText= "null";
    scoreFirst= scoreSecond= scoreThird= currentScore= scoreFifth= 5.0f;
    calibrating= videoCalibrating= diagnosticRunning= false;
    instance= null;

    return 0;
  }

  /**
   * Values travel at positions 3 and 4 of AllStringList and position 5 of AllIntList in the next
   * start message.
   */
  public void setVersionInfo(String appVersion, int versionCode, String appBuild)
  {
    this.appVersion= appVersion; appVersionCode= versionCode;
    this.appBuild= appBuild;
    return ;
  }

  /**
   * Takes the camera SSID and dashcamType 0 to 2 (else -4); an SSID that is null, empty or the
   * text null returns -1.
   */
  public int setWifiCameraCredentials(String wifiSSID, byte dashcamType)
  {
    if(wifiSSID == null || wifiSSID.equals("") || wifiSSID.equalsIgnoreCase("null")) return -1;
    if(dashcamType < 0 || dashcamType > 2) return -4;

    wifiName= wifiSSID; wifiPassword= "<camera-wifi-password>"; dashcamConnectionType= dashcamType;

    return 0;
  }

  /**
   * Static, needs no instance. Returns the result of SampleRingBuffer.tryStartLogin: the camera on
   * the connected network wifiSSID is given that name and the password wifiPwd.
   */
  public static int modifyWifiCameraCredentials(Context context, String wifiSSID, String wifiPwd)
  {
    if(wifiSSID == null || wifiSSID.equals("") || wifiSSID.equalsIgnoreCase("null") || wifiPwd == null || wifiPwd.equals("") || wifiPwd.equalsIgnoreCase("null")) return -1;
    if(context == null) return -1;

    return SampleRingBuffer.tryStartLogin(context.getApplicationContext(), wifiSSID, wifiSSID, wifiPwd);
  }

  /**
   * Stores the argument's application context for later binding, preference and stop calls.
   */
  public void setDriverMonitorContext(Context context)
  {
    this.context= context.getApplicationContext();
    return ;
  }

  /**
   * Connection-mode fields are single-element arrays in connectionModeDetails. The pair of strings
   * is copied only when enabling with at least two entries; the set flag is raised on every call.
   */
  public int setAPDetails(boolean boolOpt, String[] strInfo)
  {
    if(connectionModeDetails != null)
    {
      connectionModeDetails.apEnabled[0]= boolOpt; connectionModeDetails.apSet[0]= true;
      if(boolOpt && strInfo != null && strInfo.length >= 2) { connectionModeDetails.apDetails[0]= strInfo[0]; connectionModeDetails.apDetails[1]= strInfo[1]; }
    }

    return 0;
  }

  public int setWifiDirectDetails(boolean boolOpt, String[] strInfo)
  {
    if(connectionModeDetails != null)
    {
      connectionModeDetails.wifiDirectEnabled[0]= boolOpt; connectionModeDetails.wifiDirectSet[0]= true;
      if(boolOpt && strInfo != null && strInfo.length >= 2) { connectionModeDetails.wifiDirectDetails[0]= strInfo[0]; connectionModeDetails.wifiDirectDetails[1]= strInfo[1]; }
      // Turning wifi direct off also turns only-wifi-direct off and marks it set.
      if(!boolOpt) { connectionModeDetails.onlyWifiDirectEnabled[0]= boolOpt; connectionModeDetails.onlyWifiDirectSet[0]= true; }
    }

    return 0;
  }

  public int setHotSpotDetails(boolean boolOpt, String[] strInfo)
  {
    if(connectionModeDetails != null)
    {
      connectionModeDetails.hotSpotEnabled[0]= boolOpt; connectionModeDetails.hotSpotSet[0]= true;
      if(boolOpt && strInfo != null && strInfo.length >= 2) { connectionModeDetails.hotSpotDetails[0]= strInfo[0]; connectionModeDetails.hotSpotDetails[1]= strInfo[1]; }
    }

    return 0;
  }

  public int setOnlyWifiDirectDetails(boolean boolOpt, String[] strInfo)
  {
    if(connectionModeDetails != null)
    {
      connectionModeDetails.onlyWifiDirectEnabled[0]= boolOpt; connectionModeDetails.onlyWifiDirectSet[0]= true;
      if(boolOpt && strInfo != null && strInfo.length >= 2) { connectionModeDetails.wifiDirectDetails[0]= strInfo[0]; connectionModeDetails.wifiDirectDetails[1]= strInfo[1]; }
      // Turning only-wifi-direct on also turns wifi direct on, the reverse of the coupling in
      // setWifiDirectDetails.
      if(boolOpt) { connectionModeDetails.wifiDirectEnabled[0]= boolOpt; connectionModeDetails.wifiDirectSet[0]= true; }
    }

    return 0;
  }

  /**
   * Returns the last object whose constructor succeeded, or null after
   * destroyDriverMonitorInstance.
   */
  public static DriverMonitor getCurrentInstance() { return instance; }

  /**
   * Countdown that marks touch as inactive once touchTimeoutMs passes without a new
   * externalTouchEvent; ticks do nothing.
   */
  final class TouchEventTimer extends CountDownTimer
  {
    private DriverMonitor outer= DriverMonitor.this;

    TouchEventTimer(long millisInFuture, long countDownInterval)
    {
      super(millisInFuture, countDownInterval);
    }

    @Override
    public final void onFinish()
    {
      // RideMonitor.touchActive goes back to 0 only when the full countdown finishes.
      RideMonitor.touchActive= 0;
      outer.touchTimer.cancel();

      return ;
    }

    @Override
    public final void onTick(long millisUntilFinished) { }
  }

  /**
   * Sets RideMonitor.touchActive to 1 and restarts the countdown, so with the 10000 ms default it
   * stays 1 until 10 seconds pass with no touch.
   */
  public void externalTouchEvent()
  {
    checkExpiry(); if(!notExpired) return ;

    if(!initialized || touchTimer == null) return ;

    RideMonitor.touchActive= 1; touchTimer.cancel(); touchTimer.start();
    return ;
  }

  /**
   * Sets the front camera mode to 0 or 1 while not monitoring. frontCamEnabled becomes true before
   * the range check, so a rejected value such as 2 still leaves it true.
   */
  public int setFrontCamParam(byte camParam)
  {
    if(!initialized)
    {
      if(eventCallback != null && getSensorScale() == 1.0f) notifyEventCallback(-97, 0, 0);
      return -3;
    }

    int driverMonitorStateCopy= driverMonitorState, monitoringPhaseCopy= monitoringPhase;
    if(driverMonitorStateCopy == 1 && monitoringPhaseCopy == 0) return -5;
    frontCamEnabled= true;
    if(frontCamEnabled && !(camParam >= 0 && camParam <= 1)) return -4;
    frontCamMode= camParam;
    return 0;
  }

  /**
   * Stored only; it travels as LOWENDDEVICEFLAG in the next start message.
   */
  public void setLowEndDeviceFlag(boolean isLowEnd)
  {
    lowEndDevice= isLowEnd;

    return ;
  }

  /**
   * Receives two float values; the static field registered through addOrientationCallBack holds
   * one listener for all instances.
   */
  public interface EventCallbackOrientation
  {
    void evntCallBackFunc(float primaryValue, float secondaryValue);
  }

  /**
   * Receives a status code, string info and event entries, posted on the main thread by
   * notifyEventInfoCallback.
   */
  public interface EventCallbackEventInfo
  {
    void evntCallBackEventInfoFunc(int statusCode, String[] info, ArrayList<eventInfoList> eventList);
  }

  /**
   * Frame listener signature; addFrameCallBack accepts an instance of it.
   */
  public interface EventCallbackFrame
  {
    void evntCallBackFrameFunc(int statusCode, int length, byte[] data, int[] info);
  }

  /**
   * Receives a status code, an int and strings, posted on the main thread by notifyStringCallback.
   */
  public interface EventCallbackString
  {
    void evntCallBackStringFunc(int statusCode, int startDelay, String[] strings);
  }

  /**
   * Receives the status codes from notifyEventCallback, such as -90, -97 and -101, on the main
   * thread.
   */
  public interface EventCallback
  {
    void evntCallBackFunc(int statusCode, int startDelay, int estimatedTime);
  }
}

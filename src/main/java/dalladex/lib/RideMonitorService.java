/*
 * Runs an Android service that binds a client to a RideMonitor and sets it up from the bind
 * intent's extras: sensor mode, authentication name, server id and a callback binder. onCreate
 * builds the RideMonitor, its message handler and the Messenger, and registers a background data
 * receiver. onBind then maps the sensor mode to RideMonitor flags, checks the authentication name
 * in native code, copies the decoded strings into the monitor, prepares hidden preview surfaces
 * and replies to the client. Static fields hold the wake lock, the live instance and the
 * application context. releaseResources tears all of this down.
 */
package dalladex.lib;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;

public class RideMonitorService extends Service
{
    /**
     * One partial wake lock is shared by all instances through this static field. acquireWakeLock
     * fills it and releaseWakeLock empties it, and either can be called without a service
     * instance.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Handed out by getInstance. Set in onCreate and cleared in releaseResources.
     */
    private static SoftReference<RideMonitorService> instanceRef;
    /**
     * Set in onCreate and nulled in releaseResources. acquireWakeLock uses it ahead of the context
     * passed in.
     */
    private static Context appContext;

    private Context context;

    /**
     * Created in onCreate. Every setup step in onBind is skipped while this is null.
     */
    private RideMonitor rideMonitor = null;
    private int startCount = 0;

    private MonitorMessageHandler handler;
    private Messenger messenger;
    /**
     * Replaced only when a bind intent carries a callback, so a later bind without one keeps the
     * earlier client's messenger.
     */
    private Messenger clientMessenger;

    Notification notification;
    private WakefulBroadcastReceiver dataReceiver;

    /**
     * Holds -1 from construction until onCreate sets it to 1.
     */
    private byte mode;

    private static FileOutputStream outputStream;
    private static File cacheFile;

    public RideMonitorService()
    {
        this.debugFlag = false;

        messenger = null;
        clientMessenger = null;
        notification = null;
        dataReceiver = null;
        handler = null;
        mode = -1;
    }

    /**
     * Returning false means onRebind is never requested. The system also caches the binder from
     * onBind for an equal intent, and extras do not count toward equality, so the setup in onBind
     * runs once per intent while the service lives.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        super.onUnbind(intent);
        return false;
    }

    /**
     * Reads the bind extras, then configures and authenticates the RideMonitor, answers the
     * callback messenger and starts the session. Whatever the outcome, it returns the binder of
     * the Messenger made in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        String authenticationName;
        byte sensorMode;
        byte serverId;

        // Missing extras fall back to sensor mode 3 and server id 1. With no intent at all, the
        // authentication name becomes the literal text "null".
        if ( null != intent )
        {
            authenticationName = intent.getStringExtra("RideMonitorService.AUTHENTICATION");
            sensorMode = intent.getByteExtra("RideMonitorService.SENSORMODEFLAG", (byte) 3);
            serverId = intent.getByteExtra("RideMonitorService.SERVERID", (byte) 1);
            ParcelableBinder parcelableBinder = (ParcelableBinder) intent.getParcelableExtra("RideMonitorService.CLIENTCALLBACK");
            if(parcelableBinder != null){
                clientMessenger = new Messenger(parcelableBinder.binder);
            }
        }
        else
        {
            authenticationName = "null";
            serverId = 1;
            sensorMode = 3;
        }

        if ( rideMonitor != null)
        {

            // Each sensor mode sets a fixed group of flags. For example, mode 1 sets a bound
            // service with detection, recording and upload on, and tripState 3. Mode 2 sets an
            // unbound service with those three features off and tripState 1. Several of these
            // flags are static, so they apply to every RideMonitor.
            rideMonitor.sensorMode = sensorMode;
            if ( rideMonitor.sensorMode == 0 )
            {
                RideMonitor.serviceBound = true;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = false;
                rideMonitor.recorderEnabled = false;
                rideMonitor.uploadEnabled = false;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 2;
            }
            else if ( rideMonitor.sensorMode == 1 )
            {
                RideMonitor.serviceBound = true;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 3;
            }
            else if ( rideMonitor.sensorMode == 2 )
            {
                RideMonitor.serviceBound = false;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = false;
                rideMonitor.recorderEnabled = false;
                rideMonitor.uploadEnabled = false;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 1;
            }
            else if ( rideMonitor.sensorMode == 4 )
            {
                // Vision and sensors are turned off here, and tripState is not assigned, so it
                // keeps whatever value it already had.
                RideMonitor.serviceBound = false;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = false;
                RideMonitor.sensorsEnabled = false;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
            }
            else if ( rideMonitor.sensorMode == 3 )
            {
                RideMonitor.serviceBound = false;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 0;
            }
            else if ( rideMonitor.sensorMode == 5 )
            {
                // In this branch and in modes 6 and 8 the second assignment wins, so secondaryFlag
                // ends up true.
                RideMonitor.serviceBound = true;
                RideMonitor.secondaryFlag = false;
                RideMonitor.secondaryFlag = true;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = false;
                rideMonitor.recorderEnabled = false;
                rideMonitor.uploadEnabled = false;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 2;
            }
            else if ( rideMonitor.sensorMode == 6 )
            {
                RideMonitor.serviceBound = true;
                RideMonitor.secondaryFlag = false;
                RideMonitor.secondaryFlag = true;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                rideMonitor.tripState = 3;
            }
            else if ( rideMonitor.sensorMode == 7 )
            {
                RideMonitor.serviceBound = true;
                RideMonitor.secondaryFlag = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = false;
                rideMonitor.recorderEnabled = false;
                rideMonitor.uploadEnabled = false;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                // The later assignment wins, so night mode is on for modes 7 and 8.
                RideMonitor.nightMode = true;
                rideMonitor.tripState = 3;
            }
            else if ( rideMonitor.sensorMode == 8 )
            {
                RideMonitor.serviceBound = false;
                RideMonitor.secondaryFlag = false;
                RideMonitor.secondaryFlag = true;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                RideMonitor.nightMode = false;
                RideMonitor.nightMode = true;
                rideMonitor.tripState = 6;
            }
            else
            {
                // Any other byte value, negative ones included, gets the same settings as mode 3.
                RideMonitor.serviceBound = false;
                RideMonitor.secondaryFlag = false;
                RideMonitor.nightMode = false;
                RideMonitor.visionEnabled = true;
                RideMonitor.sensorsEnabled = true;
                rideMonitor.detectionEnabled = true;
                rideMonitor.recorderEnabled = true;
                rideMonitor.uploadEnabled = true;
                rideMonitor.wifiEnabled = false;
                rideMonitor.tripState = 0;
            }

            // The name is stored before the check, so it is recorded even when authentication
            // fails.
            rideMonitor.authName = authenticationName;

            byte[] dbBuffer0 = new byte[500]; //DB NAME
            byte[] dbBuffer1 = new byte[500]; //bucketName
            // Each buffer is an output area of 500 bytes for the native check. The check writes
            // the used length of buffer i into dbBufferLens[i].
            byte[] dbBuffer2 = new byte[500];
            byte[] dbBuffer3 = new byte[500];
            byte[] dbBuffer4 = new byte[500];
            byte[] dbBuffer5 = new byte[500];
            byte[] dbBuffer6 = new byte[500];
            byte[] dbBuffer7 = new byte[500];
            byte[] dbBuffer8 = new byte[500];
            byte[] dbBuffer9 = new byte[500];
            byte[] dbBuffer10 = new byte[500];
            byte[] dbBuffer11 = new byte[500];

            // Only indexes 0 to 11 are read below. Each length must lie between 0 and 500, or the
            // String constructors throw an exception that is not caught here.
            int[] dbBufferLens = new int[15];

            // Single-element arrays act as out-parameters that the native call fills.
            int[] conflictIndex = new int[1];
            int[] vehicleTypeIndex = new int[1];

            // A result of zero means the name was accepted. Any other value leaves the monitor not
            // ready and skips all setup down to the reply.
            int locked = NativeLMLibFunc.checkValidAuthenticationName(authenticationName,
                    conflictIndex,
                    vehicleTypeIndex,
                    dbBuffer0,
                    dbBuffer1,
                    dbBuffer2,
                    dbBuffer3,
                    dbBuffer4,
                    dbBuffer5,
                    dbBuffer6,
                    dbBuffer7,
                    dbBuffer8,
                    dbBuffer9,
                    dbBuffer10,
                    dbBuffer11,
                    dbBufferLens);

            // This labelled block lets the encoding failure below leave setup early with break.
            // The client reply after the block still runs in that case.
            authCheck:
            {
            if ( locked != 0)
            {
                rideMonitor.ready = false;
            }
            else
            {
                try
                {
                    // Each string is built from only the first dbBufferLens[i] bytes of its
                    // buffer, decoded as UTF-8.
                    rideMonitor.dbName = new String(dbBuffer0,0, dbBufferLens[0],"UTF-8");
                    rideMonitor.bucketName = new String(dbBuffer1,0, dbBufferLens[1],"UTF-8");
                    rideMonitor.credA = new String(dbBuffer2,0, dbBufferLens[2],"UTF-8");
                    rideMonitor.credB = new String(dbBuffer3,0, dbBufferLens[3],"UTF-8");
                    rideMonitor.credC = new String(dbBuffer4,0, dbBufferLens[4],"UTF-8");
                    rideMonitor.loginName = new String(dbBuffer4,0, dbBufferLens[4],"UTF-8");
                    rideMonitor.credG = new String(dbBuffer7,0, dbBufferLens[7],"UTF-8");
                    rideMonitor.credH = new String(dbBuffer8,0, dbBufferLens[8],"UTF-8");
                    rideMonitor.credI = new String(dbBuffer9,0, dbBufferLens[9],"UTF-8");
                    String hawkKeyId = new String(dbBuffer10, 0, dbBufferLens[10], "UTF-8");
                    String hawkKeySecret = new String(dbBuffer11, 0, dbBufferLens[11], "UTF-8");

                    // The bucket name is copied into a static field, and the upload base URL is
                    // built from it with a trailing slash.
                    RideMonitor.s3Bucket = rideMonitor.bucketName;
                    AppConfig.uploadBaseUrl = "https://s3-eu-west-1.amazonaws.com/" + RideMonitor.s3Bucket + "/";

                    // Each key is written through its own editor, and apply saves it to disk
                    // asynchronously. Nothing is written when rideInfoPrefs is null.
                    if (rideMonitor.rideInfoPrefs != null) {
                        rideMonitor.rideInfoPrefs.edit().putString("hawkKeyId", hawkKeyId).apply();
                        rideMonitor.rideInfoPrefs.edit().putString("hawkKeySecret", hawkKeySecret).apply();
                    }

                }
                catch (UnsupportedEncodingException e)
                {
                    rideMonitor.ready = false;
                    break authCheck;
                }

                // This replaces the login name decoded above with one built from the
                // authentication name and a fixed domain suffix.
                rideMonitor.loginName = authenticationName + "@examplecorp.example";

                // The preferences are opened, and the login name stored, only on the first
                // successful setup. commit writes synchronously.
                if ( rideMonitor.loginPrefs == null)
                {
                    rideMonitor.loginPrefs = rideMonitor.appContext.getApplicationContext().getSharedPreferences("DB_login", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = rideMonitor.loginPrefs.edit();
                    if (editor != null)
                    {
                        editor.putString("login_name_accessToken",rideMonitor.loginName);
                        editor.commit();
                    }
                }

                // The server id from the intent picks a bucket first. When fleet info is present
                // in lmPrefs, the stored server id (default 1) replaces it and the bucket is
                // picked again.
                rideMonitor.serverId = serverId;
                rideMonitor.selectS3Bucket();

                if ( rideMonitor.lmPrefs.getBoolean("pref_fleetInfoPresentFlag",false) )
                {
                    rideMonitor.orgAccountCode = rideMonitor.lmPrefs.getString("pref_OrgAccountCode", "null");
                    rideMonitor.driverName = rideMonitor.lmPrefs.getString("pref_driverName", "null");
                    rideMonitor.deviceId = rideMonitor.lmPrefs.getString("pref_deviceId", "null");
                    rideMonitor.vehicleId = rideMonitor.lmPrefs.getString("pref_vehicleId", "null");
                    rideMonitor.serverId = (byte) rideMonitor.lmPrefs.getInt("pref_serverId", 1);
                    rideMonitor.selectS3Bucket();
                }

                rideMonitor.writeDbName = rideMonitor.dbName;

                // Type 1 gives "bike" and type 2 gives "car". Any other index leaves the static
                // vehicleClass as it was.
                if ( vehicleTypeIndex[0] == 1 )
                {
                    RideMonitor.vehicleClass = "bike";
                }
                else if ( vehicleTypeIndex[0] == 2 )
                {
                    RideMonitor.vehicleClass = "car";
                }


                // Both values are committed synchronously, so they are on disk before setup
                // continues.
                rideMonitor.rideInfoPrefs.edit().putString("authenticationName",authenticationName).commit();
                rideMonitor.rideInfoPrefs.edit().putString("writeDbName",rideMonitor.dbName).commit();

                // The uploader, network gate and trip session are created only once, so later
                // binds reuse the existing objects.
                if ((rideMonitor.uploader == null) )
                {
                    rideMonitor.uploader = ClipRegistry.getInstance(rideMonitor.appContext);
                }

                if (null == rideMonitor.permissionChecker)
                {
                    rideMonitor.permissionChecker = new NetworkGate(rideMonitor.appContext.getApplicationContext());
                }

                if ((rideMonitor.tripSession == null) || (rideMonitor.tripSession == null))
                {
                    rideMonitor.tripSession = new UserConfig(rideMonitor.appContext.getApplicationContext(),authenticationName,rideMonitor.dbName);
                    // Thresholds are reset to their defaults first. Values from adasParams then
                    // overwrite them, but only when adasParams already exists.
                    rideMonitor.tripSession.resetThresholds();
                    if ( rideMonitor.adasParams != null)
                    {
                        rideMonitor.tripSession.fillThresholds(rideMonitor.adasParams.thresholds);
                        rideMonitor.tripSession.adasParams = rideMonitor.adasParams;
                    }
                }

                // A front preview is prepared when vision is on and the service is either unbound
                // or in secondary mode. Mode 0 (bound, not secondary) gets none. Mode 3 gets the
                // front one only. Mode 5 gets both front and rear.
                if ((RideMonitor.visionEnabled) && ((!RideMonitor.serviceBound) || ((RideMonitor.serviceBound) && (RideMonitor.secondaryFlag))) )
                {
                    if(RideMonitor.frontLayoutParams == null) {
                        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY. Older
                        // releases use TYPE_SYSTEM_OVERLAY.
                        int type = (Build.VERSION.SDK_INT >= 26) ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

                        // The window is 1x1 pixel and translucent. It never takes focus and lets
                        // touches pass to windows behind it. These params are built once and
                        // reused on later binds.
                        RideMonitor.frontLayoutParams = new WindowManager.LayoutParams(
                                1 /*width*/,
                                1 /*height*/,
                                type,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                        RideMonitor.frontLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

                    }


                    // Only the window manager and the surface view are prepared here. The view is
                    // not added to a window in this method.
                    RideMonitor.frontWindowManager = (WindowManager) rideMonitor.appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                    if (RideMonitor.frontPreview == null)
                    {

                        // Built once on the application context, so it is not tied to a particular
                        // activity.
                        RideMonitor.frontPreview = new SurfaceView(rideMonitor.appContext.getApplicationContext());
                        RideMonitor.frontPreview.setVisibility(View.VISIBLE);
                    }
                }

                // The rear preview needs only vision and secondary mode. Its window sits at the
                // top-right, while the front one sits at the top-left.
                if ((RideMonitor.visionEnabled) && (RideMonitor.secondaryFlag))
                {
                    if(RideMonitor.rearLayoutParams == null) {
                        int type = (Build.VERSION.SDK_INT >= 26) ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                        RideMonitor.rearLayoutParams = new WindowManager.LayoutParams(
                                1 /*width*/,
                                1 /*height*/,
                                type,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                PixelFormat.TRANSLUCENT);
                        RideMonitor.rearLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;

                    }



                    RideMonitor.rearWindowManager = (WindowManager) rideMonitor.appContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

                    if (RideMonitor.rearPreview == null)
                    {
                        RideMonitor.rearPreview = new SurfaceView(rideMonitor.appContext.getApplicationContext());
                        RideMonitor.rearPreview.setVisibility(View.VISIBLE);
                    }

                }

                // Also set in onCreate, so the value holds whichever of the two ran last.
                RideMonitor.maxDuration = 120;
                if ( rideMonitor.eventList == null )
                {
                    // Wrapping the list makes each single call synchronized. Iterating over it
                    // still needs a manual lock on the list.
                    rideMonitor.eventList = Collections.synchronizedList(new ArrayList<>());
                }

                // Set only once. A soft reference may be cleared by the collector, and this check
                // then sets it again on the next successful setup.
                if ( RideMonitor.selfRef == null )
                {
                    RideMonitor.selfRef = new SoftReference<>(rideMonitor);
                }

                try
                {
                    // A .nomedia file keeps media scanners from indexing the backup directory. If
                    // it cannot be created, the error is only printed.
                    File nomediaFile = new File(RideMonitor.storageDirBackup + File.separator + ".nomedia");
                    if (!nomediaFile.exists())
                    {
                        nomediaFile.createNewFile();
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                
                // Only the successful path reaches this point. Every failure path leaves ready
                // false.
                rideMonitor.initStage = 1;
                rideMonitor.ready = true;

            }
            }

            // A client that passed a callback always gets a what=1 message whose RMOBJSTATUS flag
            // tells whether setup succeeded.
            boolean resultObj = this.rideMonitor.ready;
            // Message.obtain takes a pooled message with what 1 and both args 0.
            Message message = Message.obtain(null,1 ,0,0);
            Bundle data = new Bundle();
            data.putBoolean("RMOBJSTATUS",resultObj);
            message.setData(data);
            try {
                if (clientMessenger != null) {
                    clientMessenger.send(message);
                }

            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // The messenger is stored even when null. startSession runs whether or not setup
            // succeeded.
            rideMonitor.serviceMessenger = clientMessenger;
            rideMonitor.startSession();
        }

        // The Messenger is built in onCreate, which the system runs before onBind.
        return messenger.getBinder();
    }

    /**
     * Called when the user removes the app's task. Resources are released first, then the service
     * asks to be stopped.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        releaseResources();

        DriverMonitor.EventCallback eventCallback = DriverMonitor.eventCallback;

        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        if(DriverMonitor.foregroundFlag) {
            notification = NotificationFactory.createNotification(getApplicationContext());
            startForeground(4444, notification);
        }
        context = this;
        appContext = getApplicationContext();
        // Each object is created only if missing, so a repeated onCreate on this instance keeps
        // the existing ones.
        if (rideMonitor == null)
        {
            rideMonitor = new RideMonitor(context.getApplicationContext());
        }

        if (handler == null)
        {
            // The handler receives the monitor and serves incoming client messages. A messenger is
            // made only together with a new handler.
            handler = new MonitorMessageHandler(rideMonitor,context.getApplicationContext());
            if (messenger == null)
            {
                messenger = new Messenger(handler);
            }
        }

        // Only the first live instance is recorded; releaseResources clears it. A soft reference can be
        // cleared by the collector under memory pressure, so getInstance may return null even
        // while the service runs.
        if (instanceRef == null || instanceRef.get() == null)
        {
            instanceRef = new SoftReference<>(this);
        }

        mode = 1;

        RideMonitor.maxDuration = 120;

        // The receiver is registered only once, for the broadcast action shown, and its alarm is
        // scheduled at the same moment. releaseResources unregisters it.
        if (dataReceiver == null)
        {
            dataReceiver = new backgroundDataTx();

            IntentFilter filter = new IntentFilter();
            filter.addAction("dalladex.call.backgroundDatatx");
            context.registerReceiver(dataReceiver, filter);
            backgroundDataTx.scheduleAlarm(getApplicationContext());
        }

    }

    /**
     * Returns null if no instance was recorded, after release, or after the collector clears the
     * soft reference.
     */
    static RideMonitorService getInstance()
    {
        if (instanceRef != null)
        {
            return instanceRef.get();
        }
        return null;
    }

    /**
     * A STOP extra stops the service, and an FGFLAG extra moves it to the foreground. START_STICKY
     * lets the system restart the service after it is killed, with a null intent, which takes
     * neither action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        super.onStartCommand(intent, flags, startId);

        boolean stop = false;
        // Made final so the posted Runnable can read it.
        final boolean foreground;
        final Service service = this;

        if (null != intent)
        {
            stop = intent.getBooleanExtra("RideMonitorService.STOP",false);
            foreground = intent.getBooleanExtra("RideMonitorService.FGFLAG",false);
        }
        else
        {
            foreground = false;
        }

        if( stop )
        {
            // The stop runs later on the main looper. stopSelfResult stops the service only if
            // startId is the most recent start request.
            new Handler(getMainLooper()).post(
                    new Runnable()
                    {
                        @Override
                        public void run() {
                            if (foreground) {
                                service.stopForeground(true);
                            }
                            service.stopSelfResult(startId);
                        }
                    });
        }
        else
        {
            if( foreground )
            {
                notification = NotificationFactory.createNotification(getApplicationContext());
                startForeground(4444, notification);
            }
        }
        return START_STICKY;
    }

    /**
     * Tears down in a fixed order: resume the trip, release the wake lock, unregister the
     * receiver, leave the foreground, release the monitor, release the handler, then clear the
     * statics. Each step has its own try, so one failure does not skip the rest. Both
     * onTaskRemoved and onDestroy call this, and because each field is nulled after use, a second
     * call mostly finds nothing left to do.
     */
    private void releaseResources()
    {
        try
        {
            if (rideMonitor != null)
            {
                rideMonitor.resumeTrip();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        releaseWakeLock();

        try
        {
            if ((dataReceiver != null) && (context != null)) {
                context.unregisterReceiver(dataReceiver);
                dataReceiver = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (DriverMonitor.foregroundFlag)
            {
                stopForeground(true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (rideMonitor != null)
            {
                rideMonitor.release();
                rideMonitor = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (handler != null)
            {
                handler.release();
                handler = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // With appContext now null, acquireWakeLock falls back to the context passed to it.
        instanceRef = null;

        appContext = null;

        RideMonitorService.wakeLock = null;
    }

    /**
     * Resources are released before the superclass runs its own destroy handling.
     */
    @Override
    public void onDestroy()
    {
        releaseResources();
        super.onDestroy();
        stopSelf();
    }


    /**
     * The lock is released only while held, and the field is always cleared afterwards. A failed
     * release is printed and does not stop the clearing.
     */
    private static void releaseWakeLock()
    {
        if (RideMonitorService.wakeLock != null)
        {
            if (RideMonitorService.wakeLock.isHeld())
            {
                try
                {
                    RideMonitorService.wakeLock.release();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            RideMonitorService.wakeLock = null;
        }
    }

    /**
     * Does something only when there is no lock or the current one is not held. A new partial wake
     * lock is then created, which keeps the CPU running while the screen may turn off. acquire
     * without a timeout holds it until releaseWakeLock. Any exception, including a null
     * PowerManager, is printed and clears the field.
     */
    static void acquireWakeLock(Context context)
    {
        if((RideMonitorService.wakeLock == null) || ((RideMonitorService.wakeLock != null) && (RideMonitorService.wakeLock.isHeld() == false)))
        {
            try
            {
                PowerManager powerManager = null;
                if (appContext != null)
                {
                    powerManager = (PowerManager) appContext.getSystemService(POWER_SERVICE);
                }
                else
                {
                    powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                }

                RideMonitorService.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "examplecorp:RideMonitorService");
                if (RideMonitorService.wakeLock != null)
                {
                    if (!RideMonitorService.wakeLock.isHeld())
                    {
                        RideMonitorService.wakeLock.acquire();
                    }
                }
                RideMonitorService.wakeLock.isHeld();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                RideMonitorService.wakeLock = null;
            }
        }
    }

    /**
     * The body is empty, so calls to it have no effect.
     */
    static synchronized void log(String s)
    {
    }

    /**
     * Final, and set to false in the constructor.
     */
    private final boolean debugFlag;
}

/*
 * Loads per-driver alert thresholds and refreshes them from a server. A float array of thresholds
 * starts with built-in defaults, loadPreferences overlays values saved in SharedPreferences, and
 * fillThresholds copies the result out to callers. triggerUpdate decides from elapsed-time rules
 * whether a refresh is due and, if so, submits a FetchConfigTask to a small thread pool. The task
 * builds a query URL, reads the JSON reply, writes the values to SharedPreferences under a shared
 * lock, reloads them through loadPreferences and reports them through DriverMonitor's string
 * callback. The task finds its owner through the static soft-referenced instance, and a one-permit
 * semaphore lets only one fetch body run at a time.
 */
package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

final class UserConfig
{
    /**
     * Pool sizing for fetch tasks: 3 core threads, at most 4, and idle extra threads end after 10
     * seconds (keepAliveTime is in TimeUnit.SECONDS).
     */
    private int corePoolSize = 3;
    private int maxPoolSize = 4;
    private int keepAliveTime = 10;
    /**
     * Bounded to maxPoolSize (4) entries, so a ThreadPoolExecutor only grows past 3 threads once
     * this queue is full; about 4 running plus 4 queued tasks fit before submissions are rejected.
     */
    private BlockingQueue<Runnable> poolWorkQueue;
    private Executor threadPoolExecutor;
    /**
     * Milliseconds (30 minutes) that must pass since the last successful fetch before
     * triggerUpdate fetches again on its own.
     */
    private final long refreshInterval = 1800000;
    private long lastEventTime = 0;
    /**
     * Far-negative sentinel, so the first eventDiff in triggerUpdate is far larger than
     * minEventInterval and cannot block the first send.
     */
    private long lastSentTime = -10000000000L;
    /**
     * Milliseconds (2 minutes) that must pass since the last send before an elapsed
     * refreshInterval alone can start another fetch.
     */
    private final long minEventInterval = 120000;
    /**
     * Created only by the full constructor; the fetch task holds its single permit for the whole
     * request.
     */
    private Semaphore semaphore = null;
    private NetworkGate networkChecker = null;
    private Context context = null;
    /**
     * Stamped by triggerUpdate; the fetch task copies it into lastSuccessTime on an HTTP 200 or
     * 201 reply.
     */
    private long lastRequestTime = 0;
    /**
     * Same sentinel idea: on the first call configDiff is far above refreshInterval, so a refresh
     * is due. Failure paths in the task reset it here to force a retry.
     */
    private long lastSuccessTime = -10000000000L;
    /**
     * When set, it supplies fillThresholds' fallback values and receives the loaded thresholds in
     * loadPreferences.
     */
    ADASParams adasParams = null;
    boolean enabled;
    private String configSource = "";
    private String cachedConfig = null;
    private String customerName = "";
    private String customerId = "";
    /**
     * While this is still "temp" (compared ignoring case), triggerUpdate never starts a fetch.
     */
    String driverId = "temp";
    /**
     * JSON keys searched, ignoring case, inside the reply's "userconf" object.
     */
    private String brakingKey = "brakingThresh";
    private String corneringKey = "corneringThresh";
    private String upperSpeedKey = "upperspeedconf";
    private String speedKey = "speedThresh";
    private String modeKey = "modeofoperation";

    private String voiceKey = "voicenotification";
    private String tgSeverityKey = "tgseverity";
    private String laneDriftSeverityKey = "lanedriftseverity";
    private String tgSensitivityKey = "tgsensitivity";
    private final String defaultValue = "default";
    private final String defaultModeFlag = "Yes";
    /**
     * Index layout: 0 braking, 1 cornering, 2 speed over posted limit, 3 upper speed, 4 voice
     * notification, 5 tgSeverity, 6 laneDriftSeverity, 7 tgSensitivity, 8 copy of braking. This
     * class writes only indices 0 to 8.
     */
    float[] thresholds = new float[10];
    private boolean[] modeEnabled = new boolean[1];
    /**
     * Holds the "UserConfigPref" file with pref_storeFlag and the pref_* threshold strings. Only
     * the full constructor sets it.
     */
    private SharedPreferences prefs = null;
    /**
     * Guards both the preference write in the fetch task and the reload in loadPreferences, so a
     * reload never interleaves with a half-finished write.
     */
    private final Object lock;
    /**
     * Soft reference, so the garbage collector may clear it; fetch tasks reach their owner only
     * through this.
     */
    static SoftReference<UserConfig> instance;
    /**
     * Sticky request for a fetch regardless of timing. It stays set until a fetch task reaches the
     * callback or its cleanup step, so a skipped attempt is retried on the next triggerUpdate.
     */
    boolean pendingUpdate = false;
    private byte state = -1;

    /**
     * Lightweight constructor: it builds the pool and resets thresholds but leaves context, prefs,
     * semaphore and networkChecker null and does not register itself as the instance.
     */
    UserConfig(){
        lock  = new Object();
        enabled = !SdkGlobals.userConfigDisabled;
        poolWorkQueue = new LinkedBlockingQueue<Runnable>( maxPoolSize );
        // Each UserConfig owns its own executor; fetch tasks are submitted here on API 11 and
        // above.
        threadPoolExecutor = new ThreadPoolExecutor( corePoolSize, maxPoolSize, keepAliveTime,TimeUnit.SECONDS, poolWorkQueue );
        resetThresholds();
    }
    UserConfig(Context applicationContext, String customerIDEntered, String customerNameEntered){
        lock  = new Object();
        enabled = !SdkGlobals.userConfigDisabled;
        poolWorkQueue = new LinkedBlockingQueue<Runnable>( maxPoolSize );
        threadPoolExecutor = new ThreadPoolExecutor( corePoolSize, maxPoolSize, keepAliveTime,TimeUnit.SECONDS, poolWorkQueue );
        context = applicationContext;
        customerId = customerIDEntered;
        // Drops the first 7 characters, e.g. "abcdefgFleet" becomes "Fleet"; a name shorter than 7
        // characters makes substring throw StringIndexOutOfBoundsException.
        customerName = customerNameEntered.substring(7,customerNameEntered.length());
        // One permit, so a second fetch task blocks in acquire until the first releases in its
        // finally block.
        if(semaphore == null)
            semaphore = new Semaphore(1);
        if(networkChecker == null)
            networkChecker = new NetworkGate(context.getApplicationContext());
        if(prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("UserConfigPref", Context.MODE_PRIVATE);
        }
        thresholds[0] = 4.5F;       //initialize braking threshold
        thresholds[1] = 4.5F;      //initialize cornering threshold
        thresholds[2] = 5;         //initialize speed over posted limit threshold
        thresholds[3] = 75;         //initialize upper speed threshold
        if (RideMonitor.visionIndiaSignPackage) {
            thresholds[3] = 49.68944F;   //initialize upper speed threshold
        }
        thresholds[4] = 1;          //initialize voice notification threshold
        thresholds[5] = 10;          //initialize tgSeverity threshold
        thresholds[6] = 30;          //initialize laneDriftSeverity threshold
        thresholds[7] = 1;          //initialize tgSensitivity threshold
        thresholds[8]=thresholds[0];         //copy of braking threshold
        modeEnabled[0] = false;     //Driver Realtime Mode set to false
        // Of the two assignments, the last wins, so a fully constructed instance starts with
        // real-time mode on, unlike resetThresholds, which leaves it off.
        modeEnabled[0] = true;     //Driver Realtime Mode set to true
        // Only the first fully constructed object is registered; later ones do not replace it
        // until clearInstance runs.
        if(instance == null)
            instance = new SoftReference<>(this);
        state = 1;
    }

    /**
     * After this, getInstance returns null, and any fetch task that starts afterward returns at
     * once without a request.
     */
    static void clearInstance()
    {
        instance = null;
    }

    /**
     * Returns null both when nothing is registered and when the soft reference has been cleared.
     */
    static UserConfig getInstance(){
        if(instance != null)
            return instance.get();
        else
            return null;
    }

    /**
     * Fills the caller's array, which must hold at least 9 elements. Live thresholds are used only
     * when this object is enabled and the global disable flag is off; otherwise it uses
     * adasParams, or hard defaults when there is none.
     */
    final int fillThresholds(float[] thresholdf){
        if(thresholds != null && enabled && !SdkGlobals.userConfigDisabled) {
            thresholdf[0] = thresholds[0];
            thresholdf[1] = thresholds[1];
            thresholdf[2] = thresholds[2];
            thresholdf[3] = thresholds[3];
            thresholdf[4] = thresholds[4];
            thresholdf[5] = thresholds[5];
            thresholdf[6] = thresholds[6];
            thresholdf[7] = thresholds[7];
            // Slot 8 is taken from slot 0 at copy time, not from thresholds[8], so it always
            // matches braking.
            thresholdf[8] = thresholds[0];  //lmBraking copy
        } else {
            // No adasParams: the same built-in defaults as resetThresholds.
            if (adasParams == null)
            {
                thresholdf[0] = 4.5F;       //initialize braking threshold
                thresholdf[1] = 4.5F;       //initialize cornering threshold
                thresholdf[2] = 5;          //initialize speed over posted limit threshold
                thresholdf[3] = 75;         //initialize upper speed threshold
                if (RideMonitor.visionIndiaSignPackage) {
                    thresholdf[3] = 49.68944F;  //initialize upper speed threshold
                }
                thresholdf[4] = 1;          //initialize voice notification threshold
                thresholdf[5] = 10;          //initialize tgSeverity threshold
                thresholdf[6] = 30;          //initialize laneDriftSeverity threshold
                thresholdf[7] = 1;          //initialize tgSensitivity threshold
                thresholdf[8] = 4.5F;       //initialize lmBraking threshold
            } else {
                thresholdf[0] = adasParams.brakingThreshold;       //initialize braking threshold
                thresholdf[1] = adasParams.corneringThreshold;      //initialize cornering threshold
                thresholdf[2] = adasParams.upperSpeedThreshold;
                thresholdf[3] = adasParams.speedThreshold;
                thresholdf[4] = 1;          //initialize voice notification threshold
                // Severities are scaled by 10 here, e.g. a tgSeverity of 1.5 gives 15; voice
                // notification is fixed at 1 in this branch.
                thresholdf[5] = adasParams.tgSeverity*10;          //initialize tgSeverity threshold
                thresholdf[6] = adasParams.laneDriftSeverity*10;          //initialize laneDriftSeverity threshold
                thresholdf[7] = adasParams.tgSensitivity;          //initialize tgSensitivity threshold
                thresholdf[8] = adasParams.brakingCopy;         //initialize lmBraking threshold
            }
        }
        // The return value is always 1, whatever branch ran.
        return 1;
    }

    /**
     * Restores built-in defaults, turns real-time mode off and raises SdkGlobals.configDirty.
     * Preferences and adasParams are left untouched.
     */
    final void resetThresholds(){
        if(thresholds != null){
            thresholds[0] = 4.5F;       //initialize braking threshold
            thresholds[1] = 4.5F;      //initialize cornering threshold
            thresholds[2] = 5;         //initialize speed over posted limit threshold
            thresholds[3] = 75;         //initialize upper speed threshold
            if (RideMonitor.visionIndiaSignPackage) {
                thresholds[3] = 49.68944F;   //initialize upper speed threshold
            }
            thresholds[4] = 1;          //initialize voice notification threshold
            thresholds[5] = 10;          //initialize tgSeverity threshold
            thresholds[6] = 30;          //initialize laneDriftSeverity threshold
            thresholds[7] = 1;          //initialize tgSensitivity threshold
            thresholds[8]=thresholds[0];         //copy of braking threshold
            modeEnabled[0] = false;     //Driver Realtime Mode set to false
            SdkGlobals.configDirty = true;
        }
    }

    final void setEnabled(boolean flag){
        // the global disable flag overrides the requested value
        enabled = (flag && !SdkGlobals.userConfigDisabled);
    }

    /**
     * Called to ask for a refresh. A fetch starts when refreshInterval has elapsed since the last
     * success and minEventInterval since the last send, or when a refresh is pending or immediate
     * is true. Otherwise notifyMonitor runs instead.
     */
    final void triggerUpdate(final boolean immediate) {
        if(enabled) {
            lastRequestTime = SystemClock.elapsedRealtime();
            boolean difFlag = false;
            // Example: now 5,000,000 ms, last success 3,000,000 gives 2,000,000, above 1,800,000,
            // so a refresh is due by time.
            long configDiff = lastRequestTime - lastSuccessTime;
            // A stored time later than now, e.g. a value carried over a reboot, is pulled back to
            // now instead of blocking forever.
            if (configDiff < 0) {
                lastSuccessTime = lastRequestTime;
                difFlag = false;
            } else if (configDiff > refreshInterval) {
                difFlag = true;
            }
            lastEventTime = lastRequestTime;
            // Example: last send at 4,950,000 gives an eventDiff of 50,000, not above 120,000, so
            // the time-based refresh is dropped; only pendingUpdate can still force it.
            long eventDiff = lastEventTime - lastSentTime;
            if (eventDiff < 0) {
                lastSentTime = lastEventTime;
                difFlag = false;
            } else if (difFlag == true
                    && eventDiff <= minEventInterval) {
                difFlag = false;
            }
            // immediate requests accumulate: once set, pendingUpdate stays true until a fetch task
            // clears it.
            pendingUpdate = (pendingUpdate || immediate);
            if (difFlag || pendingUpdate) {
                // With trip data not allowed or a "temp" driver, the fetch is skipped;
                // pendingUpdate stays set and lastSentTime is not advanced.
                if (!networkChecker.isTripDataAllowed() || driverId.equalsIgnoreCase("temp")) {
                    notifyMonitor();
                    return;
                }

                //Get config from URL
                try {
                    // executeOnExecutor exists from API 11; it sends the task to this object's
                    // pool instead of AsyncTask's default executor.
                    if (Build.VERSION.SDK_INT >= 11) {
                        new FetchConfigTask(customerId, customerName, driverId).executeOnExecutor(threadPoolExecutor, (byte) 1);
                    } else {
                        new FetchConfigTask(customerId, customerName, driverId).execute((byte) 1);
                    }
                } catch (RejectedExecutionException ex) {
                    ex.printStackTrace();
                }
                // Marks the send time, which opens the minEventInterval window for the next call.
                lastSentTime = lastEventTime;
            } else
                notifyMonitor();
        } //if(enabled)
    }

    //Load Strings from Preferences and then Convert to float.
    final void loadPreferences(){
        // Does nothing while disabled, leaving the current thresholds in place.
        if(!enabled) return;
        synchronized (lock) {
            String brakingThresholdString = defaultValue;
            String cornerThresholdString = defaultValue;
            String speedThresholdOverPostedLimitString = defaultValue;
            String speedThresholdString = defaultValue;
            String voiceNotificationString = defaultValue;
            String tgSeverityString = defaultValue;
            String laneDriftSeverityString = defaultValue;
            String tgSensitivityString = defaultValue;
            // Defaults are written first, so any key that is absent or still "default" falls back
            // to them.
            thresholds[0] = 4.5F;       //initialize braking threshold
            thresholds[1] = 4.5F;      //initialize cornering threshold
            thresholds[2] = 5;         //initialize speed over posted limit threshold
            thresholds[3] = 75;         //initialize upper speed threshold
            if (RideMonitor.visionIndiaSignPackage) {
                thresholds[3] = 49.68944F;   //initialize upper speed threshold
            }
            thresholds[4] = 1;          //initialize voice notification threshold
            thresholds[5] = 10;          //initialize tgSeverity threshold
            thresholds[6] = 30;          //initialize laneDriftSeverity threshold
            thresholds[7] = 1;          //initialize tgSensitivity threshold
            thresholds[8] = thresholds[0];         //copy of braking threshold
            modeEnabled[0] = false;     //Driver Realtime Mode set to false
            modeEnabled[0] = true;     //Driver Realtime Mode set to true
            String modeRealtimeString = defaultModeFlag;
            // pref_storeFlag is written true only by a fetch that found at least one known key;
            // before that, only defaults apply.
            boolean storeFlag = prefs.getBoolean("pref_storeFlag",false);
            if(storeFlag) {
                brakingThresholdString = prefs.getString("pref_brakingTh",
                        defaultValue);
                cornerThresholdString = prefs.getString("pref_cornerTh",
                        defaultValue);
                speedThresholdString = prefs.getString("pref_speedTh",
                        defaultValue);
                modeRealtimeString = prefs.getString("pref_modeRT",
                        defaultModeFlag);
                speedThresholdOverPostedLimitString = prefs.getString("pref_speedThOverPostLimit",
                        defaultValue);
                voiceNotificationString = prefs.getString("pref_vNotify",
                        defaultValue);
                tgSeverityString = prefs.getString("pref_tgSeverity",
                        defaultValue);
                laneDriftSeverityString = prefs.getString("pref_ldSeverity",
                        defaultValue);
                tgSensitivityString = prefs.getString("pref_tgSensitivity",
                        defaultValue);
            }
            // Each saved string is parsed with Float.valueOf unless it equals "default", ignoring
            // case. Example: "5.2" sets the slot to 5.2.
            if (storeFlag) {
                try {
                    if (!brakingThresholdString.equalsIgnoreCase(defaultValue))
                        thresholds[0] = Float.valueOf(brakingThresholdString);
                    if (!cornerThresholdString.equalsIgnoreCase(defaultValue))
                        thresholds[1] = Float.valueOf(cornerThresholdString);
                    if (!speedThresholdOverPostedLimitString.equalsIgnoreCase(defaultValue))
                        thresholds[2] = Float.valueOf(speedThresholdOverPostedLimitString);
                    if (!speedThresholdString.equalsIgnoreCase(defaultValue))
                        thresholds[3] = Float.valueOf(speedThresholdString);
                    if (!voiceNotificationString.equalsIgnoreCase(defaultValue))
                        thresholds[4] = Float.valueOf(voiceNotificationString);
                    if (!tgSeverityString.equalsIgnoreCase(defaultValue))
                        thresholds[5] = Float.valueOf(tgSeverityString);
                    if (!laneDriftSeverityString.equalsIgnoreCase(defaultValue))
                        thresholds[6] = Float.valueOf(laneDriftSeverityString);
                    if (!tgSensitivityString.equalsIgnoreCase(defaultValue))
                        thresholds[7] = Float.valueOf(tgSensitivityString);

                    // "Yes" turns real-time mode on and "No" turns it off; any other text leaves
                    // the true set above.
                    if (modeRealtimeString.equalsIgnoreCase(defaultModeFlag)) {
                        modeEnabled[0] = true;
                    } else if (modeRealtimeString.equalsIgnoreCase("No")) {
                        modeEnabled[0] = false;
                    }
                    thresholds[8] = thresholds[0];
                    // adasParams gets the whole array only after every parse succeeded.
                    if (adasParams != null) {
                        adasParams.applyThresholds(thresholds);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    thresholds[8]=thresholds[0];
                }
            }
            // Raised after every load, whether or not preferences held values.
            SdkGlobals.configDirty = true;
        }
    }

    /**
     * Static nested task, so it holds no outer reference; it gets its UserConfig through
     * getInstance when it runs. The Byte parameter is read but does not steer the request.
     */
    static final class FetchConfigTask extends AsyncTask<Byte,Void,Void>
    {
        private String extra = "";
        private String driverId = "";
        private String customerId = "";
        private String customerName = "";
        /**
         * Sent as the literal text "null" unless fleet information is stored under
         * LM_rememberInfo.
         */
        private String clientId = "null";

        FetchConfigTask(String custID, String custName, String userID){
            customerId = custID;
            customerName = custName;
            driverId = userID;
        }

        // URL-encodes a query parameter value; null becomes "null"
        private static String encodeParam(String value) throws UnsupportedEncodingException {
            // Example: "a b&c" becomes "a+b%26c", so each value stays within its own query
            // parameter.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }

        @Override
        protected final Void doInBackground(Byte... params){
            Thread.currentThread().setName("UserConfigTask");
            HttpURLConnection conn = null;
            // Uses the registered instance, which may differ from the object that submitted the
            // task.
            UserConfig currentIns = UserConfig.getInstance();
            if(currentIns == null) return null;
            // Blocks until any earlier fetch finishes; an interrupt while waiting ends the task
            // without a request or a notifyMonitor call.
            if (currentIns.semaphore != null) {
                try {
                    currentIns.semaphore.acquire();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            try
            {
                String wholelineCET;
                try {
                    // An empty or null argument array makes this throw, which the catch below
                    // turns into an early return.
                    params[0].byteValue();
                    String serverHostCET = SdkGlobals.getServerUrl();
                    SharedPreferences prefs = currentIns.context.getApplicationContext().getSharedPreferences("LM_rememberInfo",
                            Context.MODE_PRIVATE);
                    boolean fleetInfoPresentFlag = prefs.getBoolean("pref_fleetInfoPresentFlag", false);
                    if(fleetInfoPresentFlag){
                        clientId = prefs.getString("pref_OrgAccountCode", "null");
                    }
                    // Query parameters sent: driverid, customername, customerid and clientid, each
                    // URL-encoded.
                    wholelineCET = serverHostCET + "/sdk/GetDriverConfiguration?driverid=" + encodeParam(driverId)
                            + "&customername=" + encodeParam(customerName) + "&customerid=" + encodeParam(customerId)
                            + "&clientid=" + encodeParam(clientId);
                } catch (Exception ex) {
                    // A failure while building the URL resets lastSuccessTime so the next
                    // triggerUpdate treats a refresh as due; the return still passes through the
                    // finally that releases the semaphore.
                    currentIns.lastSuccessTime = -10000000000L;
                    ex.printStackTrace();
                    return null;
                }
                try {
                    URL requestUrl = new URL(wholelineCET);
                    // On API 19 and below, the default HTTPS socket factory is replaced with a
                    // TlsSocketFactory before connecting; a failure there is printed and the
                    // request goes ahead.
                    if (Build.VERSION.SDK_INT <= 19) {
                        try {
                            HttpsURLConnection.setDefaultSSLSocketFactory(new TlsSocketFactory());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    conn = (HttpURLConnection) requestUrl.openConnection();
                    // Custom header pass_string with value FROM_SDK is sent on each request.
                    conn.setRequestProperty("pass_string", "FROM_SDK");//mark the request as coming from the SDK
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {//HTTP_OK (response code 200) or HTTP_CREATED(response code 201)
                        // Success is stamped before parsing; a parse failure further down resets
                        // it in the catch blocks.
                        currentIns.lastSuccessTime = currentIns.lastRequestTime;
                        //read the response, parse JSON, store the values and reload the thresholds
                        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder strBuilder = new StringBuilder();
                        try {
                            String line;
                            while ((line = rd.readLine()) != null) {
                                strBuilder.append(line);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            rd.close();
                        }
                        String json = strBuilder.toString();
                        JsonParser jsonParser = new JsonParser();
                        // The reply must be a JSON object; anything else throws and ends in the
                        // Exception catch with lastSuccessTime reset.
                        JsonObject jsonObjAll = jsonParser.parse(json).getAsJsonObject();
                        String keyname;
                        boolean valuesObtainedFlag = false;
                        String brakingThresholdString = currentIns.defaultValue;
                        String cornerThresholdString = currentIns.defaultValue;
                        String speedThresholdOverPostedLimitString = currentIns.defaultValue;
                        String speedThresholdString = currentIns.defaultValue;
                        String tgSeverityString = currentIns.defaultValue;
                        String laneDriftSeverityString = currentIns.defaultValue;
                        String voiceNotificationFlagString = currentIns.defaultValue;
                        String driverModeRealtimeString = currentIns.defaultModeFlag;
                        String tgSensitivityString = currentIns.defaultValue;
                        for (Map.Entry<String, JsonElement> entry : jsonObjAll.entrySet()) {
                            keyname = entry.getKey();
                            // Only the top-level "userconf" object is searched; other top-level
                            // keys are ignored.
                            if (keyname.equalsIgnoreCase("userconf")) {
                                JsonObject jsonObjUserConf = entry.getValue().getAsJsonObject();
                                for (Map.Entry<String, JsonElement> entryUserConf : jsonObjUserConf.entrySet()) {
                                    keyname = entryUserConf.getKey();
                                    if (keyname.equalsIgnoreCase(currentIns.brakingKey)) {
                                        // toString on a JSON string keeps its quotes, e.g. "4.5"
                                        // arrives as "\"4.5\"" and becomes 4.5 once the quotes are
                                        // stripped; numbers arrive without quotes.
                                        brakingThresholdString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        brakingThresholdString = brakingThresholdString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.speedKey)) {
                                        // speedKey fills the over-posted-limit slot (index 2) and
                                        // upperSpeedKey fills the upper speed slot (index 3).
                                        speedThresholdOverPostedLimitString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        speedThresholdOverPostedLimitString = speedThresholdOverPostedLimitString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.corneringKey)) {
                                        cornerThresholdString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        cornerThresholdString = cornerThresholdString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.upperSpeedKey)) {
                                        speedThresholdString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        speedThresholdString = speedThresholdString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.modeKey)) {
                                        driverModeRealtimeString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        driverModeRealtimeString = driverModeRealtimeString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else
                                    if (keyname.equalsIgnoreCase(currentIns.voiceKey)) {
                                        voiceNotificationFlagString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        voiceNotificationFlagString = voiceNotificationFlagString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.tgSeverityKey)) {
                                        tgSeverityString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        tgSeverityString = tgSeverityString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.laneDriftSeverityKey)) {
                                        laneDriftSeverityString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        laneDriftSeverityString = laneDriftSeverityString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    } else if (keyname.equalsIgnoreCase(currentIns.tgSensitivityKey)) {
                                        tgSensitivityString = entryUserConf.getValue().toString();
                                        //Strip the double quotes
                                        tgSensitivityString = tgSensitivityString.replaceAll("\"", "");
                                        valuesObtainedFlag = true;
                                    }

                                } //for
                            }
                        }
                        // Nothing is stored or reported unless at least one known key was found;
                        // keys not found are stored as "default".
                        if(valuesObtainedFlag) {
                            // Written under lock with a synchronous commit, so loadPreferences
                            // below reads the complete new set.
                            synchronized (currentIns.lock) {
                                SharedPreferences.Editor appPrefEdit = currentIns.prefs.edit();
                                if(appPrefEdit != null) {
                                    appPrefEdit.putBoolean("pref_storeFlag", true);
                                    appPrefEdit.putString("pref_brakingTh", brakingThresholdString);
                                    appPrefEdit.putString("pref_cornerTh", cornerThresholdString);
                                    appPrefEdit.putString("pref_speedTh", speedThresholdString);
                                    appPrefEdit.putString("pref_speedThOverPostLimit", speedThresholdOverPostedLimitString);
                                    appPrefEdit.putString("pref_modeRT", driverModeRealtimeString);
                                    appPrefEdit.putString("pref_vNotify", voiceNotificationFlagString);
                                    appPrefEdit.putString("pref_tgSeverity", tgSeverityString);
                                    appPrefEdit.putString("pref_ldSeverity", laneDriftSeverityString);
                                    appPrefEdit.putString("pref_tgSensitivity", tgSensitivityString);
                                    appPrefEdit.commit();
                                }
                            }
                            // Reload applies the new strings to thresholds and adasParams.
                            currentIns.loadPreferences();
                            if(DriverMonitor.stringEventCallback != null)
                            {
                                int voiceNotify = 0;
                                String vehicle_Type = "LCV";
                                String tgSensitivityString_N = "";
                                String[] statusStrings;

                                // Vehicle type comes from the tgSeverity string: "10" gives LCV,
                                // "20" MCV, "30" HCV, and anything else stays LCV.
                                if(tgSeverityString.equalsIgnoreCase("10"))
                                    vehicle_Type = "LCV";
                                else
                                if(tgSeverityString.equalsIgnoreCase("20"))
                                    vehicle_Type = "MCV";
                                else
                                if(tgSeverityString.equalsIgnoreCase("30"))
                                    vehicle_Type = "HCV";

                                // An absent tgSensitivity is reported as "1.0" instead of
                                // "default".
                                if(!tgSensitivityString.equalsIgnoreCase(currentIns.defaultValue))
                                    tgSensitivityString_N = tgSensitivityString;
                                else
                                    tgSensitivityString_N = "1.0";

                                // Order seen by the callback: braking, cornering, upper speed,
                                // speed over posted limit, vehicle type, tgSensitivity.
                                statusStrings = new String[]{brakingThresholdString, cornerThresholdString,
                                                speedThresholdString, speedThresholdOverPostedLimitString,
                                                vehicle_Type,tgSensitivityString_N };
                                // voiceNotify is 1 only when a pending or immediate request led to
                                // this fetch; the flag is cleared here.
                                if(currentIns.pendingUpdate) {
                                    voiceNotify = 1;
                                    currentIns.pendingUpdate = false;
                                }
                                // Raw strings are reported, so the callback sees "default" for
                                // keys the server did not send.
                                DriverMonitor.notifyStringCallback(-8001, voiceNotify, statusStrings);
                            }
                        }
                    } //if http response code
                    else {  //response code not 200/201
                        // Any other status code resets lastSuccessTime, making the next
                        // triggerUpdate due by time once minEventInterval allows.
                        currentIns.lastSuccessTime = -10000000000L;
                    } //else
                } catch(NoClassDefFoundError ex){
                    ex.printStackTrace();
                    currentIns.lastSuccessTime = -10000000000L;
                }
                catch (Exception ex) {
                    currentIns.lastSuccessTime = -10000000000L;
                }
                catch (Throwable ex) {
                    ex.printStackTrace();
                    currentIns.lastSuccessTime = -10000000000L;
                }
                try{
                    if(conn != null)
                        conn.disconnect();
                    // pendingUpdate is cleared even after a failed request, so a failed immediate
                    // request is not retried automatically.
                    if(currentIns.pendingUpdate) {
                        currentIns.pendingUpdate = false;
                    }
                    // Runs after every request attempt, successful or not, matching the skipped
                    // branches of triggerUpdate.
                    notifyMonitor();
                } catch(Exception exx){
                    currentIns.lastSuccessTime = -10000000000L;
                    exx.printStackTrace();
                }
            } finally {
                // Released on every exit after acquire, including early returns, so later tasks
                // never wait forever.
                if (currentIns.semaphore != null)  //done with workers
                    currentIns.semaphore.release();
            }
            return null;
        }
    }

    /**
     * Acts only while SdkGlobals.recorderActive is true and a RecorderService instance exists; it
     * then calls disconnectService on that service.
     */
    private static void notifyMonitor() {
        if (SdkGlobals.recorderActive) {
            RecorderService mainService = RecorderService.getInstance();
            if (mainService != null)
                mainService.disconnectService();
        }
    }
}

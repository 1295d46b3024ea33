/*
 * Writes a crash report and then passes the crash on. When a thread dies, uncaughtException prints
 * the stack trace and reads the telephony device ID. It then calls writeLogFile, which creates a
 * file named after that ID and the current time in the storage folder fixed at construction. The
 * file gets app and device header lines, followed by the filtered logcat dump. The handler that
 * was the default when the constructor ran is called last, and the static instance field lets
 * other classes reach the one logger.
 */
package dalladex.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Uncaught-exception handler. It writes a text file with device and app details, followed by the
 * current logcat dump, then hands the exception on to the handler that was in place before it.
 */
final class CrashLogger implements Thread.UncaughtExceptionHandler {
    private String logDirectory;
    /**
     * Running total of characters copied from logcat, summed over every call and never reset in
     * this class.
     */
    private int bytesWritten;
    private final Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;
    /**
     * Made by the first RideMonitor; the logs go to the library's folder.
     */
    static CrashLogger instance;

    /**
     * Keeps the application context rather than the one passed in, so a crash handler stored in a
     * static field does not hold an Activity alive. The previous handler is whatever default is
     * set at this moment.
     */
    CrashLogger(Context context) {
        this.context = context.getApplicationContext();
        this.logDirectory = BitUtil.getStoragePath(this.context);
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Returns the full path of the written file, or null if logcat cannot be started or any write
     * fails. outputFileName[0] is set before either step, so the caller gets the name even on
     * failure. buffer must hold at least 10000 chars, because each read asks for that many.
     */
    private String writeLogFile(char[] buffer, String[] outputFileName, String deviceID) {
        FileWriter writer = null;
        InputStreamReader sr = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            // If the package lookup fails, pi stays null and the three app header lines print
            // "(null)".
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String model = Build.MODEL;

        // The compare is case-sensitive. With manufacturer "Maker" and model "X1" the result is
        // "Maker X1"; a model already reading "Maker X1" is left as is.
        if (!model.startsWith(Build.MANUFACTURER)) {
            model = Build.MANUFACTURER + " " + model;
        }

        String time = TimeFormatter.formatCurrentTime();
        String outputDir = this.logDirectory;
        String fileName = outputFileName[0] = "errorLog_" + deviceID + "_" + time + ".txt";

        String file = outputDir + File.separator + fileName;

        File log = new File(file);

        try {
            // -d dumps the current log and exits, so the read loop below ends. -v time prefixes
            // each line with its time. The filter keeps the MyApp and System.err tags at verbose
            // and silences every other tag (*:s).
            Process process = Runtime.getRuntime().exec("logcat -d -v time MyApp:v System.err:v *:s");
            sr = new InputStreamReader(process.getInputStream());
        } catch (IOException e) {
            // Returns before any file is created, so no empty report is left behind.
            return null;
        }

        try {
            writer = new FileWriter(log);
            writer.write("Android-Version: " + android.os.Build.VERSION.SDK_INT + "\n");
            writer.write("Device-Model: " + model + "\n");
            writer.write("AppVersionId: " + (pi == null ? "(null)" : pi.versionCode) + "\n");
            writer.write("AppVersionName: " + (pi == null ? "(null)" : pi.versionName) + "\n");
            writer.write("AppPackageName: " + (pi == null ? "(null)" : pi.packageName) + "\n");
            writer.write("LMSDKVersion: " + "1.44" + "_" + "14" + "\n");

            int read;

            // Copies in chunks of up to 10000 chars until logcat closes its output (-1). A shorter
            // buffer would make read throw IndexOutOfBoundsException.
            while ((read = sr.read(buffer, 0, 10000)) != -1) {
                writer.write(buffer, 0, read);

                bytesWritten += read;
            }

            sr.close();
            writer.close();
            return file;
        } catch (IOException e2) {
            // On a write failure both streams are closed quietly, and the file may remain on disk
            // partly written.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            if (sr != null)
                try {
                    sr.close();
                } catch (IOException e1) {
                }
            return null;
        }
    }

    @Override
    public final synchronized void uncaughtException(Thread thread, Throwable ex) {
        char[] buffer = new char[10000];
        // The trace goes to System.err, which the logcat filter includes, so it can appear in the
        // dump if logcat has already received it.
        ex.printStackTrace();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Stays the literal "null" if the lookup throws, for example on a missing permission or a
        // null manager. A null ID becomes "null" in the file name as well.
        String imei = "null";
        try {
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException se) {
            se.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] outputFileName = new String[1];
        // The returned path is not used; a failed write still lets the previous handler run.
        writeLogFile(buffer, outputFileName, imei);
        TimeFormatter.formatCurrentTime();
        // The handler that was in place before (the platform's, which ends the process) runs last.
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, ex);
    }

    /**
     * Returns the shared static field, which is null until something assigns it.
     */
    static CrashLogger getInstance() {
        return instance;
    }

}

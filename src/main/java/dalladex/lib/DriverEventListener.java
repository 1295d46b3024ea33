package dalladex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * One event row of the clip registry (videoDataDB_v0), and the client's firmware requests. The
 * camera reports its firmware version itself when it connects (RideMonitor.storeCamVersion); the
 * library has no channel to download or install firmware, so both tasks answer with that version
 * (-6006).
 */
final class DriverEventListener
{
    String tid, tripDocName, eventAbsTs, eventEndTs, videoId, extraIns, timeZone;
    int resolution, bitrate, metric, attemptCount;

    /**
     * Mode 1 asks to download the firmware newer than the given version, mode 0 for the latest.
     */
    static final class FirmwareSendTask extends FirmwareVersionTask
    {
        FirmwareSendTask(String currentVersion, String serial, int mode)
        {
            super(mode);
        }

        @Override
        void clearRequest()
        {
            RideMonitor.firmwareVersionRequested = false;
        }
    }

    /**
     * Mode 0 asks for the camera's version, mode 1 to install the downloaded file.
     */
    static final class FirmwareQueryTask extends FirmwareVersionTask
    {
        FirmwareQueryTask(int mode, String fileName)
        {
            super(mode);
        }

        @Override
        void clearRequest()
        {
            RideMonitor.firmwareQueryRequested = false;
        }
    }

    /**
     * Answers a firmware request with the camera's stored version (-6006), then clears the
     * request's flag.
     */
    abstract static class FirmwareVersionTask extends AsyncTask<Void, Void, String>
    {
        private final int mode;

        FirmwareVersionTask(int mode)
        {
            this.mode = mode;
        }

        abstract void clearRequest();

        @Override
        protected String doInBackground(Void... voids)
        {
            return storedCameraVersion();
        }

        @Override
        protected void onPostExecute(String version)
        {
            clearRequest();
            if (version != null && DriverMonitor.stringEventCallback != null)
                DriverMonitor.notifyStringCallback(-6006, mode, new String[] { version });
        }
    }

    private static String storedCameraVersion()
    {
        RideMonitor monitor = RideMonitor.getInstance();
        if (monitor == null || monitor.appContext == null) return null;
        SharedPreferences prefs = monitor.appContext.getSharedPreferences("rideCamVersion", Context.MODE_PRIVATE);
        return prefs.getString("camFirmwareVersion", null);
    }
}

package dalladex.lib;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

/**
 * Storage paths, pref keys, time and byte helpers shared by the recorder, the registries and the
 * client.
 */
final class BitUtil
{
    /**
     * The library's folder, files/dalladex in the app's external files (internal files when there
     * is no external storage). Created when missing.
     */
    static String getStoragePath(Context context)
    {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        File dir = new File(base, "dalladex");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The folder holding the raw recordings of one trip document.
     */
    static String resolveOutputDir(Context context, String tripDocName)
    {
        File dir = new File(getStoragePath(context), "event_" + tripDocName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    static String getVideoFilePath(Context context, String tripDocName, long startTs)
    {
        return resolveOutputDir(context, tripDocName) + "/vid_" + startTs + ".h264";
    }

    static String getGpsFilePath(Context context, String tripDocName, long startTs)
    {
        return resolveOutputDir(context, tripDocName) + "/ins_" + startTs + ".ins";
    }

    static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * The pref holding an asset's configuration, and the one marking it as withdrawn.
     */
    static String prefKey(String orgCode, String assetId)
    {
        return "pref_assetConfig_" + orgCode + "_" + assetId;
    }

    static String altKey(String orgCode, String assetId)
    {
        return "pref_assetConfigRemoved_" + orgCode + "_" + assetId;
    }

    static long nowMillis()
    {
        return System.currentTimeMillis();
    }

    static long readTimestamp()
    {
        return System.currentTimeMillis();
    }

    /**
     * The four bytes at pos of a circular buffer as a big-endian int.
     */
    static int readWord(byte[] data, int pos)
    {
        int n = data.length;
        return ((data[pos % n] & 0xFF) << 24) | ((data[(pos + 1) % n] & 0xFF) << 16)
                | ((data[(pos + 2) % n] & 0xFF) << 8) | (data[(pos + 3) % n] & 0xFF);
    }

    /**
     * The clip rows waiting for their video, read from a registry cursor, which is closed.
     */
    static ArrayList<DriverEventListener> toEventList(Cursor cursor)
    {
        ArrayList<DriverEventListener> events = new ArrayList<>();
        if (cursor == null) return events;
        try {
            while (cursor.moveToNext()) {
                DriverEventListener event = new DriverEventListener();
                event.tid = cursor.getString(cursor.getColumnIndexOrThrow("tid"));
                event.tripDocName = cursor.getString(cursor.getColumnIndexOrThrow("trip_doc_name"));
                event.eventAbsTs = cursor.getString(cursor.getColumnIndexOrThrow("event_abs_ts"));
                event.eventEndTs = cursor.getString(cursor.getColumnIndexOrThrow("event_end_ts"));
                event.videoId = cursor.getString(cursor.getColumnIndexOrThrow("vidid"));
                event.resolution = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_resolution"));
                event.bitrate = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_bitrate"));
                event.metric = cursor.getInt(cursor.getColumnIndexOrThrow("evnt_metric"));
                event.extraIns = cursor.getString(cursor.getColumnIndexOrThrow("evnt_extra_ins"));
                event.attemptCount = cursor.getInt(cursor.getColumnIndexOrThrow("mp4_attempt_count"));
                event.timeZone = cursor.getString(cursor.getColumnIndexOrThrow("ins_text_time_zone"));
                events.add(event);
            }
        } finally {
            ClipRegistry.closeCursor(cursor);
        }
        return events;
    }
}

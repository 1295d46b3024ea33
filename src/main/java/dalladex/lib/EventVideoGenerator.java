/*
 * Runs a one-shot background job that turns pending driving events into video clips and then
 * tidies storage. The constructor builds the worker thread, and start() launches it while holding
 * a wake lock. state moves from 0 to 1 to 2 and never back, so each instance works at most once.
 * The worker lists events from ClipRegistry, drops those past an age-based attempt limit, and
 * tries VideoMuxer on each one. A success sets the generated flag and deletes the raw recording,
 * while a failure raises the stored attempt count. The worker repeats until no event remains or it
 * is interrupted, then removes anything older than four days and empty event folders.
 */
package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;

final class EventVideoGenerator {
    private final int stateIdle;
    private final int stateStarted;
    private final int stateFinished;
    private static String tag;

    private Context context;
    /**
     * Taken once at construction and used without a null check by the listing, retry and cleanup
     * steps.
     */
    private final ClipRegistry database;
    private PowerManager.WakeLock wakeLock;
    Thread worker;
    /**
     * volatile, so isRunning on another thread sees the worker's final write.
     */
    volatile int state;

    static {
        EventVideoGenerator.tag = "EventVideoGenerator";
    }

    EventVideoGenerator(Context context) {
        this.stateIdle = 0;
        this.stateStarted = 1;
        this.stateFinished = 2;
        this.state = 0;
        this.context = context;
        this.database = ClipRegistry.getInstance(context);
        EventVideoGenerator self = this;

        this.worker = new Thread(new Runnable() {
            public final void run() {
                // The first listing is filtered, so events already past their attempt limit do not
                // count as work.
                ArrayList<DriverEventListener> pendingEvents = self.listPendingEvents(true);

                // Reports one callback code when there is work and another when there is none,
                // once before any clip is made.
                if (pendingEvents.size() > 0) {
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-355, 0, 0);
                    }
                } else if (DriverMonitor.eventCallback != null) {
                    DriverMonitor.notifyEventCallback(-356, 0, 0);
                }

                while (pendingEvents.size() > 0) {
                    for (DriverEventListener pendingEvent: pendingEvents) {
                        if (self.generateVideo(pendingEvent)) {

                            // Fetches the registry again instead of using self.database. It may be
                            // null, in which case the flag update is skipped but the raw recording
                            // is still removed.
                            ClipRegistry reader = ClipRegistry.getInstance(self.context);

                            if (reader != null) {
                                String vidID = pendingEvent.videoId;
                                // ensureOpen is called before the database field is touched; the
                                // field can still be null afterwards, hence the check.
                                reader.ensureOpen();
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("event_vid_generated", 1);
                                if (reader.database != null) {
                                    reader.database.update("videoDataDB_v0", contentValues, "vidid=?", new String[]{vidID});
                                }
                            }
                            // Runs after the flag update, and keeps the raw recording when its dvr
                            // value is 1.
                            self.removeEventRecord(pendingEvent);
                        } else if (Thread.currentThread().isInterrupted()) {
                            break;
                        } else {
                            // The count is raised both in memory and in the row; the stored value
                            // is what the next listing filters on.
                            ClipRegistry writer = self.database;
                            String vidID = pendingEvent.videoId;
                            int attempts = pendingEvent.attemptCount + 1;
                            pendingEvent.attemptCount = attempts;
                            writer.ensureOpen();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("mp4_attempt_count", attempts);
                            if (writer.database != null) {
                                writer.database.update("videoDataDB_v0", contentValues, "vidid =?", new String[]{vidID});
                            }
                        }
                    }

                    // Stops between passes as well, leaving the remaining events for a later run.
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }

                    // Re-queries after every pass; the loop ends when the filtered list comes back
                    // empty.
                    pendingEvents = self.listPendingEvents(true);
                }

                // On interrupt all cleanup is skipped and the wake lock is kept, so it is freed
                // only by the one-hour timeout set in start().
                if (!Thread.currentThread().isInterrupted()) {
                    self.cleanupExpired();
                    // A third code is sent only when not even events past their attempt limit
                    // remain.
                    if (self.listPendingEvents(false).size() == 0 && DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-354, 0, 0);
                    }
                    self.deleteEmptyEventDirs();
                    // Cleared only after deleteEmptyEventDirs, which reads worker. Setting it
                    // earlier would make that call throw NullPointerException.
                    self.worker = null;
                    if (self.wakeLock != null && self.wakeLock.isHeld()) {
                        self.wakeLock.release();
                    }
                    self.wakeLock = null;
                }
                // Set on both the normal and the interrupted path, so isRunning turns false either
                // way.
                self.state = self.stateFinished;
            }
        }, "eventVideoGenerator:" + TimeFormatter.formatFileTimestamp());
        CrashLogger.getInstance();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            // A partial wake lock keeps the CPU running while the screen is off.
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EventVideoGenerator.tag);
        }

    }

    /**
     * Only an idle generator starts; later calls do nothing. The one-hour timeout frees the wake
     * lock even if the worker never reaches its release.
     */
    final void start() {
        if (this.state == this.stateIdle) {
            this.state = this.stateStarted;
            if (this.wakeLock != null) {
                this.wakeLock.acquire(60 * 60 * 1000L);
            }
            this.worker.start();
        }
    }

    /**
     * False both before start and after the worker finishes.
     */
    final boolean isRunning() {
        return this.state == this.stateStarted;
    }

    // Returns the event list, dropping events past their attempt limit when the flag is set
    private ArrayList<DriverEventListener> listPendingEvents(boolean filterOld) {
        return EventVideoGenerator.listEvents((this.database), filterOld);
    }


    /**
     * With filterOld false, every listed event is returned, including ones that have run out of
     * attempts.
     */
    private static ArrayList<DriverEventListener> listEvents(ClipRegistry database, boolean filterOld) {
        ArrayList unProcessed = BitUtil.toEventList(database.queryVideoData());

        if (!filterOld) {
            return unProcessed;
        }

        Iterator iter = unProcessed.iterator();

        while (iter.hasNext()) {
            DriverEventListener event = ((DriverEventListener) iter.next());
            // The attempt limit grows by 5 per whole day of age. Example: an event 2.5 days old
            // has a limit of 15 + 5*2 = 25, so it is dropped once 26 attempts have failed.
            int deadline = 15 + 5 * (int) (EventVideoGenerator.ageMillis(event) / (24 * 60 * 60 * 1000L));
            if (event.attemptCount > deadline) {
                iter.remove();
            }
        }

        return unProcessed;
    }

    /**
     * Builds a new muxer per event. Any exception, including a non-numeric timestamp, is caught
     * and reported as false, so it counts as a failed attempt.
     */
    private boolean generateVideo(DriverEventListener event) {
        VideoMuxer muxer = new VideoMuxer(this.context);
        boolean result = false;

        try {
            // An end time before the start fails without calling the muxer; equal times pass with
            // a difference of 0.
            if (Long.valueOf(event.eventEndTs) - Long.valueOf(event.eventAbsTs) <  0) {
                return false;
            }
            result = muxer.createVideo(event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Works in two sweeps. First, every clip row older than four days is deleted along with its
     * raw recording, unless dvr is 1. Then every recorded file older than four days is deleted,
     * whatever its dvr value. Four days is 345,600,000 ms.
     */
    private void cleanupExpired() {
        ArrayList<DriverEventListener> staleEvents = this.listPendingEvents(false);
        for (DriverEventListener event: staleEvents) {
            if (EventVideoGenerator.ageMillis(event) > (4 * 24 * 60 * 60 * 1000L)) {
                ClipRegistry delter = this.database;
                String vidID = event.videoId;
                delter.ensureOpen();
                if (delter.database != null) {
                    delter.database.delete("videoDataDB_v0", "vidid =?", new String[]{vidID});
                }
                this.removeEventRecord(event);
            }
        }

        AppDatabase database = AppDatabase.getInstance(this.context);
        for (RecordedFileInfo fileRecord: database.getDataAccessObject().getAll()) {
            long age = BitUtil.nowMillis() - fileRecord.startTs;
            if (age > (4 * 24 * 60 * 60 * 1000L)) {
                this.deleteRecording(fileRecord);
            }
        }
    }

    /**
     * eventAbsTs is parsed as epoch milliseconds. A non-numeric value throws
     * NumberFormatException.
     */
    private static long ageMillis(DriverEventListener info) {
        return System.currentTimeMillis() - Long.valueOf(info.eventAbsTs);
    }

    /**
     * Matches entries whose names contain "event_" that are directories with no listable files.
     * File.delete removes a directory only when it is empty.
     */
    private void deleteEmptyEventDirs() {
        EventVideoGenerator self = this;
        FilenameFilter filter = new FilenameFilter() {
            public final boolean accept(File file, String name) {
                if (name.contains("event_")) {
                    File dir = new File(file.getAbsolutePath() + File.separator + name);

                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        // A null listing, for example an unreadable folder, is treated as empty;
                        // deleting it fails if it is not.
                        return files == null || files.length == 0;
                    }
                }
                return false;
            }
        };

        File[] emptyDirs = new File(BitUtil.getStoragePath(this.context)).listFiles(filter);

        // Skips deletion when the worker was interrupted; this relies on worker not yet being
        // cleared.
        if (emptyDirs != null && !self.worker.isInterrupted()) {
            for(int i = 0; i < emptyDirs.length; i++) {
                emptyDirs[i].delete();
            }
        }
    }

    /**
     * Finds the raw file by trip name and the event's absolute time. A non-numeric eventAbsTs
     * throws NumberFormatException out of this method.
     */
    private void removeEventRecord(DriverEventListener event) {
        AppDatabase database = AppDatabase.getInstance(this.context);
        RecordedFileInfo eventRecord = database.getDataAccessObject().getEventRawFileInfo(event.tripDocName, Long.parseLong(event.eventAbsTs));
        if (eventRecord != null && eventRecord.dvr != 1) {
            this.deleteRecording(eventRecord);
        }

    }

    /**
     * Deletes the video file and then the GPS file, and removes the row last. The results of
     * File.delete are not checked, so the row goes even if a file remains.
     */
    private void deleteRecording(RecordedFileInfo recordInfo) {
        File videoFile = new File(BitUtil.getVideoFilePath(this.context, recordInfo.tripDocName, recordInfo.startTs));
        videoFile.delete();
        File gpsFile = new File(BitUtil.getGpsFilePath(this.context, recordInfo.tripDocName, recordInfo.startTs));
        gpsFile.delete();
        AppDatabase database = AppDatabase.getInstance(this.context);
        database.getDataAccessObject().deleteRecordedFileInfo(recordInfo.tripDocName, recordInfo.startTs);
    }

    /**
     * Uses the same filtered listing as the worker, and returns false when no registry is
     * available.
     */
    static boolean hasPendingEvents(Context context) {
        ClipRegistry database = ClipRegistry.getInstance(context);
        return database != null && EventVideoGenerator.listEvents((database), true).size() > 0;
    }
}

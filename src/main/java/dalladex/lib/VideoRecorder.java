/*
 * Cuts event clips out of a ring buffer of raw video frames and registers them in the clip
 * database. captureEvent builds a file name and calls noteEventAndStartRecording. Under the
 * writer's lock, that method walks back from the newest frame to a start index, then either
 * schedules a new write on RawStreamWriter's handler thread or merges the event into the recording
 * in progress. RawStreamWriter writes each request to a .h264 file of frame bytes plus an .ins
 * text file of per-frame metadata. A later request cancels earlier ones by raising requestedCount.
 */
package dalladex.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

final class VideoRecorder {
    private final String tag = "VideoRecorder";
    /**
     * Cap on frames per recording after merges: 24 * 60 = 1440, which is 120 seconds at 12 frames
     * per second.
     */
    private final int maxFrames;
    RawStreamWriter generator;
    RingBuffer rawBuffer;
    private int resolution;
    private int bitrate;
    private int requestId;
    boolean stopped = false;
    private String extraIns = "null";
    String tripDocName;
    private String currentVideoId = "";
    private int framesPerSecond;
    Context context;
    /**
     * These fields keep the last event's span bounds, frame times, wall-clock record bounds and
     * frame budget, so the next call can merge into that recording.
     */
    private long lastRecordingStart;
    private long spanEndTime;
    private long eventStartTime;
    private long eventEndTime;
    private long recordStartTime = 0L;
    private long frameEndTime = 0L;
    private int bufferedFrames = 0;
    private final boolean debugMode;
    String outputDir;

    /**
     * Runs write requests one at a time on its own HandlerThread. pending counts requests posted
     * and completedCount counts requests started, so the k-th request sees completedCount == k. A
     * request whose number is at most requestedCount counts as cancelled. lock guards writing and
     * totalFrames against the event code.
     */
    final class RawStreamWriter {
        OnEndListener listener;
        private boolean cancelled = false;
        private int pending = 0;
        int completedCount = 0;
        boolean writing = false;
        final Object lock = new Object();
        int totalFrames = 0;
        /**
         * -1 so that no request is cancelled until a merge sets this.
         */
        int requestedCount = -1;
        HandlerThread thread = new HandlerThread("RawVideoGenerator");
        private Handler handler;

        RawStreamWriter() {
            CrashLogger.getInstance();
            this.thread.start();
            this.handler = new Handler(this.thread.getLooper());
        }

        /**
         * Marks writing at once, before the task runs, so the next event noted under the same lock
         * merges instead of starting a second file. Returns the request number, counted from 1.
         */
        final int scheduleWrite(final int startIndex) {
            this.writing = true;
            this.pending++;
            final RawStreamWriter self = this;
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // The count is taken before the cancel check, so this task's number equals
                        // pending at the time it was posted.
                        self.completedCount++;
                        // Skip requests superseded by a restart, or when recording has stopped
                        if (self.requestedCount >= self.completedCount || self.getOuter().stopped) {
                            // This early return also skips the -353 notification.
                            return;
                        }
                        if (DriverMonitor.eventCallback != null) {
                            DriverMonitor.notifyEventCallback(-352, 0, 0);
                        }
                        self.generateStreamFile(startIndex);
                    } catch (Exception e) {
                        // Clearing writing lets the next event start a fresh recording instead of
                        // merging into the failed one.
                        self.writing = false;
                        e.printStackTrace();
                    }
                    // Posted after a write ends or fails, but not for a skipped request.
                    if (DriverMonitor.eventCallback != null) {
                        DriverMonitor.notifyEventCallback(-353, 0, 0);
                    }
                }
            });
            return this.pending;
        }

        private static void deleteFile(String path) {
            try {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates vid_<time>.h264 and ins_<time>.ins, named after the first frame's system time.
         * Returns startIndex without creating anything if no frame arrives within 1000 ms, and
         * clears writing so the next event starts a new recording.
         */
        final int generateStreamFile(int startIndex) throws Exception {
            LogRecord firstPacket = VideoRecorder.this.rawBuffer.waitForSlot(startIndex, 1000);
            if (firstPacket == null) {
                synchronized (lock) {
                    writing = false;
                }
                return startIndex;
            }
            long startTime = firstPacket.systemTime;
            String videoPath = outputDir + "/" + ("vid_" + startTime) + ".h264";
            String insPath = outputDir + "/" + ("ins_" + startTime) + ".ins";
            deleteFile(insPath);
            deleteFile(videoPath);
            new StringBuilder("writing new file at  ").append(outputDir).append(" ").append(videoPath);
            RecordedFileInfo recordedFileInfo = new RecordedFileInfo();
            recordedFileInfo.startTs = startTime;
            recordedFileInfo.tripDocName = tripDocName;
            recordedFileInfo.dvr = 0;
            // The row is inserted before any frame is written. The finally block deletes it again,
            // with both files, if this request was cancelled in the meantime.
            AppDatabase.getInstance(context).getDataAccessObject().insertRecordedFileInfo(recordedFileInfo);
            File videoFile = new File(videoPath);
            FileOutputStream fileOutputStream = new FileOutputStream(videoFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            File insFile = new File(insPath);
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(insFile));
            try {
                return writeFrames(startIndex, bufferedOutputStream, bufferedWriter);
            } catch (Exception e) {
                e.printStackTrace();
                StringWriter stringWriter = new StringWriter();
                e.printStackTrace(new PrintWriter(stringWriter));
                RideMonitorService.log("Failed at generateStreamFile : " + stringWriter.toString());
                // Logged with its stack trace and rethrown wrapped; run's catch then clears
                // writing.
                throw new Exception(e);
            } finally {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                bufferedWriter.flush();
                bufferedWriter.close();
                // Cancelled here means a merge with an earlier start superseded this request, and
                // its replacement writes new files from the earlier frame.
                if (isCancelled()) {
                    videoFile.delete();
                    insFile.delete();
                    AppDatabase.getInstance(context).getDataAccessObject().deleteRecordedFileInfo(tripDocName, startTime);
                }
            }
        }

        /**
         * Example: request 1 runs with completedCount 1. A merge sets requestedCount to 1, so 1 >=
         * 1 holds and request 1 stops, while request 2 sees 1 >= 2 as false and runs.
         */
        private boolean isCancelled() {
            return requestedCount >= completedCount;
        }

        private int writeFrames(int index, BufferedOutputStream bufferedOutputStream, BufferedWriter bufferedWriter) throws IOException {
            byte[] frameData = rawBuffer.data;
            long lastFrameTime = 0;
            int framesWritten = 0;
            while (true) {
                // Waits with a 10000 ms limit per frame; a null packet ends the recording.
                LogRecord packet = rawBuffer.waitForSlot(index, 10000);
                synchronized (lock) {
                    VideoRecorder videoRecorder = getOuter();
                    // Evaluated under lock, so noteEventAndStartRecording, which reads writing
                    // under the same lock, either merges before the writer stops or sees writing
                    // false and starts a new file. Writing stops when recording is stopped, the
                    // request is cancelled, no frame arrives, a frame has type -1 or an earlier
                    // time than the last, or framesWritten passes totalFrames, which a merge may
                    // raise meanwhile.
                    writing = !videoRecorder.stopped && !isCancelled() && packet != null && packet.type != -1 && packet.systemTime >= lastFrameTime && framesWritten <= totalFrames;
                    if (!writing) {
                        RideMonitorService.log("generateStreamFile: unexpectedly stopped raw file, values stop:" + videoRecorder.stopped + " didCancel:" + isCancelled() + " packetInfo:" + (packet != null ? packet.toString() : "null") + " lastProcessFrameTime:" + lastFrameTime + " framesWritten:" + framesWritten + " totalFramesToWrite:" + totalFrames);
                        OnEndListener onEndListener = listener;
                        // A cancelled request leaves the end time to its replacement. Clearing
                        // listener keeps this listener from firing again.
                        if (onEndListener != null && !isCancelled()) {
                            onEndListener.onEnd(lastFrameTime);
                            listener = null;
                        }
                        // Returns the index of the first frame not written.
                        return index;
                    }
                }
                // Only event-type frames count against totalFrames; other frames are written
                // without using up the budget.
                if (packet.isEventType()) {
                    framesWritten++;
                }
                // satelliteCount holds the frame's byte offset in rawBuffer.data, and accuracy
                // holds its length.
                int offset = packet.satelliteCount;
                int length = packet.accuracy;
                // The frame wraps around the end of the ring buffer
                if (offset + length > frameData.length) {
                    // Example: with 1000 bytes of data, offset 900 and length 250, 100 bytes are
                    // written from 900, then the remaining 150 from 0.
                    bufferedOutputStream.write(frameData, offset, frameData.length - offset);
                    length -= frameData.length - offset;
                    offset = 0;
                }
                if (length > 0) {
                    bufferedOutputStream.write(frameData, offset, length);
                }
                // One CSV line per frame: type, byte length, timeMillis, systemTime, heading,
                // latitude, speed.
                bufferedWriter.write(((int) packet.type) + "," + packet.accuracy + "," + packet.timeMillis + "," + packet.systemTime + "," + packet.heading + "," + packet.latitude + "," + packet.speed + "\n");
                lastFrameTime = packet.systemTime;
                index++;
            }
        }

        final VideoRecorder getOuter() {
            return VideoRecorder.this;
        }
    }

    interface OnEndListener {
        void onEnd(long endTime);
    }

    /**
     * Starts the writer thread at once; outputDir is resolved from the trip name.
     */
    VideoRecorder(Context context, RingBuffer ringBuffer, String tripDocName) {
        this.rawBuffer = ringBuffer;
        this.debugMode = false;
        this.tripDocName = tripDocName;
        this.framesPerSecond = 12;
        this.context = context;
        this.generator = new RawStreamWriter();
        this.maxFrames = 24 * 60;
        this.outputDir = BitUtil.resolveOutputDir(context, tripDocName);
    }

    /**
     * Proceeds only when rawBuffer.closed is true; otherwise it returns the string "null", posting
     * -357 if notifyIfUnavailable is set. A pastSpan of -1 means 9 seconds. The clip name is
     * filePrefix plus the formatted current time plus ".mp4". The returned id may instead be that
     * of a recording this event merges into.
     */
    final String captureEvent(int duration, String filePrefix, int pastSpan, boolean notifyIfUnavailable, String eventData, String extraIns, String eventType, int eventCode, int eventSubCode, float valueX, float valueY, float valueZ, int resolution, int bitrate, long[] recordIdOut) {
        if (!this.rawBuffer.closed) {
            if (notifyIfUnavailable) {
                DriverMonitor.notifyEventCallback(-357, -1, -1);
            }
            return "null";
        }
        if (pastSpan == -1) {
            pastSpan = 9;
        }
        new StringBuilder("captureEvent: event capture requested pastSpan -  ").append(pastSpan).append(", duration - ").append(duration);
        return noteEventAndStartRecording(duration, filePrefix + TimeFormatter.formatCurrentTime() + ".mp4", pastSpan, eventData, extraIns, eventType, eventCode, eventSubCode, valueX, valueY, valueZ, resolution, bitrate, recordIdOut);
    }

    private String noteEventAndStartRecording(int duration, String fileName, int pastSpan, String eventData, String extraIns, String eventType, int eventCode, int eventSubCode, float valueX, float valueY, float valueZ, int resolution, int bitrate, long[] recordIdOut) {
        // Holding the writer's lock keeps writeFrames from changing writing or reading totalFrames
        // between the merge decision and its updates.
        synchronized (this.generator.lock) {
            if (this.stopped) {
                return "null";
            }
            final ClipRegistry registry = ClipRegistry.getInstance();
            if (registry == null) {
                return "null";
            }
            RingBuffer ringBuffer = this.rawBuffer;
            // getTimeSeconds values are offset by pastSpan * 1000 and compared with 5000 and 30000
            // below, so they share the scale of these millisecond spans.
            int writeIndex = ringBuffer.writePos.get();
            long latestTime = ringBuffer.slots[writeIndex].getTimeSeconds();
            long pastSpanMillis = pastSpan * 1000;
            long spanStart = latestTime - pastSpanMillis;
            long durationMillis = duration * 1000;
            // Example: 20 seconds at 12 fps gives 240 frames for a new recording.
            int framesToWrite = this.framesPerSecond * duration;
            RingBuffer ringBuffer2 = this.rawBuffer;
            // writePos is read again, so backSpan equals pastSpanMillis only if no frame was
            // written in between.
            int index = ringBuffer2.writePos.get();
            long spanEnd = spanStart + durationMillis;
            long backSpan = ringBuffer2.slots[index].getTimeSeconds() - spanStart;
            // Jumps back by an estimate of 10 slots per second of backSpan, so the walk below
            // starts near the span start. With pastSpan 9, backSpan is 9000 and candidate is index
            // - 90. A negative candidate is passed through wrapIndex.
            int candidate = index - (int) ((backSpan < 0L ? 0L : backSpan) / 1000L) * 10;
            // If the estimate holds a later systemTime than the newest slot, it does not lie in
            // the past, so the walk starts from the newest slot instead.
            if (ringBuffer2.slots[ringBuffer2.wrapIndex(index)].systemTime < ringBuffer2.slots[ringBuffer2.wrapIndex(candidate)].systemTime) {
                candidate = index;
            }
            // The jump is kept only if it lands at most 30000 before the newest frame.
            if (ringBuffer2.slots[ringBuffer2.wrapIndex(index)].getTimeSeconds() - ringBuffer2.slots[ringBuffer2.wrapIndex(candidate)].getTimeSeconds() <= 30000L) {
                index = candidate;
            }
            long previousTime = ringBuffer2.slots[ringBuffer2.wrapIndex(index)].getTimeSeconds();
            int steps = 0;
            boolean reachedStart = false;
            // Walk back through contiguous frames to the span start, then up to 20 more to a marked frame
            while (true) {
                LogRecord packet = ringBuffer2.slots[ringBuffer2.wrapIndex(index)];
                // After 400 steps the walk gives up and steps back to the last slot it accepted.
                if (steps > 400) {
                    index++;
                    break;
                }
                // A slot continues the walk only if its time is non-zero, not later than the
                // previous slot's, and at most 5000 older. A gap or a jump ends the walk one slot
                // after it, via index++ below.
                if (previousTime >= packet.getTimeSeconds() && packet.getTimeSeconds() != 0L && previousTime - packet.getTimeSeconds() <= 5000L) {
                    previousTime = packet.getTimeSeconds();
                    // The first slot older than spanStart resets steps, so the search for a
                    // type-seven frame counts 20 steps from there. Example: start reached at 310
                    // and a type-seven frame at 302 gives startIndex 302. No type-seven frame from
                    // 310 down to 290 gives 290.
                    if (!reachedStart && spanStart > packet.getTimeSeconds()) {
                        steps = 0;
                        reachedStart = true;
                    }
                    if (!reachedStart) {
                        index--;
                        steps++;
                        continue;
                    }
                    if (steps <= 20) {
                        if (packet.isTypeSeven()) {
                            break;
                        }
                        index--;
                        steps++;
                        continue;
                    }
                }
                index++;
                break;
            }
            int startIndex = ringBuffer2.wrapIndex(index);
            RingBuffer ringBuffer3 = this.rawBuffer;
            // eventStart is the chosen frame's own systemTime, so event bounds follow the frames
            // actually written, while recordStart and recordEnd below follow the wall clock.
            long eventStart = ringBuffer3.slots[ringBuffer3.wrapIndex(startIndex)].systemTime;
            long eventEnd = durationMillis + eventStart;
            long now = BitUtil.nowMillis();
            // Example: duration 20 and pastSpan 9 at wall time T give record bounds T - 9000 to T
            // + 11000.
            long recordStart = now - pastSpanMillis;
            long recordEnd = now + (duration - pastSpan) * 1000;
            new StringBuilder("noteEventAndStartRecording: eventStartTime - ").append(new Date(eventStart)).append(" eventEndTime - ").append("TODO file Name ").append(fileName);
            String videoId = fileName;
            String insertExtraIns;
            long recordingStart;
            int totalFrames;
            // With no file being written, this event starts a new request, and requestId becomes
            // its request number.
            if (!this.generator.writing) {
                totalFrames = this.generator.totalFrames = framesToWrite;
                this.requestId = this.generator.scheduleWrite(startIndex);
                this.extraIns = extraIns;
                insertExtraIns = extraIns;
                recordingStart = spanStart;
            } else {
                // A recording is in progress: merge this event into it
                boolean startsEarlier = spanStart < this.lastRecordingStart;
                videoId = this.currentVideoId;
                long min = Math.min(spanStart, this.lastRecordingStart);
                spanEnd = Math.max(spanEnd, this.spanEndTime);
                // Only the part of the new span outside the current bounds adds frames, rounded to
                // whole seconds. For example, extraAfter 4600 gives (4600 + 500) / 1000 = 5
                // seconds, or 60 frames at 12 fps. The sum is capped at maxFrames.
                long extraAfter = Math.max(recordEnd - this.frameEndTime, 0L);
                long extraBefore = Math.max(this.recordStartTime - recordStart, 0L);
                int framesAfter = (int) ((extraAfter + 500L) / 1000L) * this.framesPerSecond;
                int framesBefore = (int) ((extraBefore + 500L) / 1000L) * this.framesPerSecond;
                totalFrames = Math.min(this.bufferedFrames + framesAfter + framesBefore, this.maxFrames);
                long previousFrameEnd = this.frameEndTime;
                // The bounds grow by the same whole seconds as the frame count, so recordStart and
                // recordEnd stay in step with totalFrames.
                int addedMillis = framesAfter / this.framesPerSecond * 1000;
                recordStart = this.recordStartTime - framesBefore / this.framesPerSecond * 1000;
                eventStart = Math.min(eventStart, this.eventStartTime);
                eventEnd = Math.max(eventEnd, this.eventEndTime);
                long previousStart = this.lastRecordingStart;
                recordEnd = addedMillis + previousFrameEnd;
                recordingStart = min;
                RideMonitorService.log("noteEventAndStartRecording : MergeCase : " + previousStart + " " + recordingStart + " " + spanEnd + " " + framesAfter + " " + framesBefore + " " + totalFrames + " " + recordEnd + " " + eventStart + " " + eventEnd);
                // Merged clips keep the higher resolution and bitrate, and the first extraIns that
                // is not "null".
                resolution = Math.max(this.resolution, resolution);
                bitrate = Math.max(this.bitrate, bitrate);
                if (this.extraIns.equalsIgnoreCase("null") && !extraIns.equalsIgnoreCase("null")) {
                    this.extraIns = extraIns;
                }
                insertExtraIns = this.extraIns;
                registry.ensureOpen();
                ContentValues contentValues = new ContentValues();
                contentValues.put("event_abs_ts", Long.valueOf(eventStart));
                contentValues.put("event_end_ts", Long.valueOf(eventEnd));
                contentValues.put("evnt_resolution", Integer.valueOf(resolution));
                contentValues.put("evnt_bitrate", Integer.valueOf(bitrate));
                contentValues.put("evnt_extra_ins", insertExtraIns);
                if (registry.database != null) {
                    registry.database.update("videoDataDB_v0", contentValues, "vidid =?", new String[]{videoId});
                }
                // Raising totalFrames under the lock lets the running writeFrames loop continue
                // past its old limit.
                this.generator.totalFrames = totalFrames;
                if (startsEarlier) {
                    // Restart the writer from the earlier start; the running request is cancelled
                    RawStreamWriter rawStreamWriter = this.generator;
                    // Setting requestedCount to the running request's number cancels it and every
                    // request numbered below it. Clearing listener keeps the cancelled writer from
                    // recording an end time. The new request writes from the earlier startIndex.
                    rawStreamWriter.requestedCount = this.requestId;
                    rawStreamWriter.listener = null;
                    this.requestId = this.generator.scheduleWrite(startIndex);
                }
            }
            registry.ensureOpen();
            DriverEventListener existing = null;
            if (registry.database != null) {
                // Looks for another video whose event starts at the same frame time; only the
                // first such row is read.
                Cursor cursor = registry.database.query("videoDataDB_v0", null, "event_abs_ts = ? AND vidid <> ?", new String[]{String.valueOf(eventStart), videoId}, null, null, null);
                if (cursor != null && cursor.getCount() != 0) {
                    int tidIndex = cursor.getColumnIndexOrThrow("tid");
                    int tripDocNameIndex = cursor.getColumnIndexOrThrow("trip_doc_name");
                    int eventAbsTsIndex = cursor.getColumnIndexOrThrow("event_abs_ts");
                    int eventEndTsIndex = cursor.getColumnIndexOrThrow("event_end_ts");
                    int videoIdIndex = cursor.getColumnIndexOrThrow("vidid");
                    int resolutionIndex = cursor.getColumnIndexOrThrow("evnt_resolution");
                    int bitrateIndex = cursor.getColumnIndexOrThrow("evnt_bitrate");
                    int metricIndex = cursor.getColumnIndexOrThrow("evnt_metric");
                    int extraInsIndex = cursor.getColumnIndexOrThrow("evnt_extra_ins");
                    int attemptCountIndex = cursor.getColumnIndexOrThrow("mp4_attempt_count");
                    int timeZoneIndex = cursor.getColumnIndexOrThrow("ins_text_time_zone");
                    if (cursor.moveToFirst()) {
                        existing = new DriverEventListener();
                        existing.tid = cursor.getString(tidIndex);
                        existing.tripDocName = cursor.getString(tripDocNameIndex);
                        existing.eventAbsTs = cursor.getString(eventAbsTsIndex);
                        existing.eventEndTs = cursor.getString(eventEndTsIndex);
                        existing.videoId = cursor.getString(videoIdIndex);
                        existing.resolution = cursor.getInt(resolutionIndex);
                        existing.bitrate = cursor.getInt(bitrateIndex);
                        existing.metric = cursor.getInt(metricIndex);
                        existing.extraIns = cursor.getString(extraInsIndex);
                        existing.attemptCount = cursor.getInt(attemptCountIndex);
                        existing.timeZone = cursor.getString(timeZoneIndex);
                        ClipRegistry.closeCursor(cursor);
                    }
                }
                ClipRegistry.closeCursor(cursor);
            }
            if (existing != null) {
                // Another video already starts at this time: extend that one instead
                videoId = existing.videoId;
                resolution = Math.max(existing.resolution, resolution);
                bitrate = Math.max(existing.bitrate, bitrate);
                registry.ensureOpen();
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("vidid", videoId);
                contentValues2.put("event_end_ts", Long.valueOf(eventEnd));
                contentValues2.put("evnt_resolution", Integer.valueOf(resolution));
                contentValues2.put("evnt_bitrate", Integer.valueOf(bitrate));
                if (registry.database != null) {
                    // Every row with this start time takes the adopted videoId and the merged end,
                    // resolution and bitrate.
                    registry.database.update("videoDataDB_v0", contentValues2, "event_abs_ts =?", new String[]{String.valueOf(eventStart)});
                }
            }
            this.generator.listener = null;
            final String endVideoId = videoId;
            final long endRecordingStart = recordingStart;
            final long endSpanEnd = spanEnd;
            final long endEventStart = eventStart;
            // Each call replaces the listener, so only the latest event's videoId receives the
            // final frame time when writeFrames stops.
            this.generator.listener = new OnEndListener() {
                @Override
                public final void onEnd(long endTime) {
                    registry.ensureOpen();
                    ContentValues contentValues3 = new ContentValues();
                    contentValues3.put("event_end_ts", Long.valueOf(endTime));
                    if (registry.database != null) {
                        registry.database.update("videoDataDB_v0", contentValues3, "vidid =?", new String[]{endVideoId});
                    }
                    RideMonitorService.log("onEnd: file " + endVideoId + " endTime updated startTime " + endRecordingStart + " endTime " + endSpanEnd + " frameStartTime " + endEventStart + " frameEndTime " + endTime);
                }
            };
            String startValue = String.valueOf(eventStart);
            String endValue = String.valueOf(eventEnd);
            // A row is inserted for every event, merged or not, and its id is returned through
            // recordIdOut[0].
            recordIdOut[0] = registry.insertVideoRecord(videoId, eventType, eventCode, eventSubCode, eventData, startValue, endValue, valueX, valueY, valueZ, 0, resolution, bitrate, insertExtraIns);
            // These values are saved for the next call's merge branch.
            this.resolution = resolution;
            this.currentVideoId = videoId;
            this.bitrate = bitrate;
            this.lastRecordingStart = recordingStart;
            this.spanEndTime = spanEnd;
            this.eventStartTime = eventStart;
            this.eventEndTime = eventEnd;
            this.recordStartTime = recordStart;
            this.frameEndTime = recordEnd;
            this.bufferedFrames = totalFrames;
            return videoId;
        }
    }
}

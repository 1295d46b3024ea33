/*
 * Rebuilds an event clip by replaying the trip's raw recordings in the order the database returns
 * them. Each index line gives the length of the next frame in the .h264 file. SPS and PPS units
 * are remembered from every frame read, and the muxer is created only at the first in-span key
 * frame once both are known, with them as the track's codec config. nalUnits splits frames on
 * start codes for both the parameter scan and the key-frame test.
 */
package dalladex.lib;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds an event's MP4 from the raw recordings of its trip document. A raw recording is
 * vid_<start>.h264, the camera's H.264 frames back to back, with ins_<start>.ins, one line per
 * frame: type, byte length, camera time, system time, heading, latitude, speed. The frames whose
 * system time lies in the event's span go into files/dalladex/<video id>, starting at a key frame.
 */
final class VideoMuxer
{
    private static final int WIDTH = 1280, HEIGHT = 720;

    private final Context context;

    VideoMuxer(Context context)
    {
        this.context = context;
    }

    /**
     * True when the video was written with at least one frame.
     */
    final boolean createVideo(DriverEventListener event) throws Exception
    {
        long start = Long.parseLong(event.eventAbsTs), end = Long.parseLong(event.eventEndTs);
        File output = new File(BitUtil.getStoragePath(context), event.videoId);
        MediaMuxer muxer = null;
        int track = -1, frames = 0;
        long firstTime = -1;
        byte[] sps = null, pps = null;
        try {
            for (RecordedFileInfo recording : AppDatabase.getInstance(context).getDataAccessObject().getAllFilesInfo(event.tripDocName)) {
                File video = new File(BitUtil.getVideoFilePath(context, recording.tripDocName, recording.startTs));
                File ins = new File(BitUtil.getGpsFilePath(context, recording.tripDocName, recording.startTs));
                // A recording missing either of its files is skipped rather than failing the whole
                // event.
                if (!video.exists() || !ins.exists()) continue;
                try (RandomAccessFile in = new RandomAccessFile(video, "r");
                     BufferedReader lines = new BufferedReader(new FileReader(ins))) {
                    long offset = 0;
                    for (String line; (line = lines.readLine()) != null; ) {
                        String[] f = line.split(",");
                        int length = Integer.parseInt(f[1]);
                        long time = Long.parseLong(f[3]);
                        byte[] frame = new byte[length];
                        in.seek(offset);
                        in.readFully(frame);
                        // Advanced for every line, including those outside the span, because
                        // frames are stored back to back and the index is the only record of their
                        // boundaries.
                        offset += length;
                        for (byte[] nal : nalUnits(frame)) {
                            // Index 4 is the first byte after the four-byte start code; its low
                            // five bits are the H.264 NAL type, 7 for SPS and 8 for PPS.
                            int type = nal.length > 4 ? nal[4] & 0x1f : -1;
                            if (type == 7) sps = nal;
                            else if (type == 8) pps = nal;
                        }
                        if (time < start || time > end) continue;
                        boolean key = hasNal(frame, 5);
                        if (muxer == null) {
                            // Frames in the span before the first usable key frame are dropped,
                            // since a decoder could not start from them.
                            if (!key || sps == null || pps == null) continue;
                            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
                            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            track = muxer.addTrack(format);
                            muxer.start();
                            firstTime = time;
                        }
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Presentation times count from the first written frame. The factor 1000
                        // treats logged times as milliseconds, since BufferInfo takes
                        // microseconds, so a frame logged 40 after the first gets 40000.
                        info.set(0, length, (time - firstTime) * 1000, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        muxer.writeSampleData(track, ByteBuffer.wrap(frame), info);
                        frames++;
                    }
                }
            }
        } finally {
            if (muxer != null) {
                // Runs even when reading throws, so a started muxer is always stopped and
                // released.
                muxer.stop();
                muxer.release();
            }
        }
        // Removes any file left at the output path when nothing was written.
        if (frames == 0) output.delete();
        return frames > 0;
    }

    /**
     * The NAL units of an Annex B frame, each with a four-byte start code.
     */
    private static List<byte[]> nalUnits(byte[] frame)
    {
        List<byte[]> units = new ArrayList<>();
        int begin = -1;
        // A start code is 00 00 01; when a zero precedes it, that zero belongs to a four-byte code
        // and is cut from the end of the previous unit. For 00 00 00 01 67 .. 00 00 00 01 68 ..
        // the units are 67.. and 68...
        for (int i = 0; i + 3 <= frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                if (begin >= 0) units.add(withStartCode(frame, begin, i > 0 && frame[i - 1] == 0 ? i - 1 : i));
                begin = i + 3;
                // Together with the loop's own increment, scanning resumes right after the start
                // code.
                i += 2;
            }
        }
        // The last unit runs to the end of the frame; a frame without any start code yields an
        // empty list.
        if (begin >= 0 && begin < frame.length) units.add(withStartCode(frame, begin, frame.length));
        return units;
    }

    private static byte[] withStartCode(byte[] frame, int from, int to)
    {
        byte[] unit = new byte[4 + to - from];
        // The new array is zero-filled, so setting only this byte gives the start code 00 00 00
        // 01.
        unit[3] = 1;
        System.arraycopy(frame, from, unit, 4, to - from);
        return unit;
    }

    private static boolean hasNal(byte[] frame, int type)
    {
        // Type 5 is an IDR slice, the unit that marks a key frame.
        for (byte[] nal : nalUnits(frame)) if (nal.length > 4 && (nal[4] & 0x1f) == type) return true;
        return false;
    }
}

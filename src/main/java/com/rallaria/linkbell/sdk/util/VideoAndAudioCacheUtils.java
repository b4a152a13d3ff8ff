package com.rallaria.linkbell.sdk.util;

import android.util.Log;

import com.rallaria.easycamsdk.IVPRect;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes played-back video and audio frames to text cache files, one frame per line, so that a
 * record can be replayed or shared later without the device (see readVideoFiles and
 * readAudioFiles in VthreeRemoteSdCardActivity and EventPlayBackActivity).
 * <p>
 * Video line: {@code HEX;a9;ts;f3;f4;f5;f6;rects;nowMs}, where HEX is the frame in upper-case
 * hex, the fields are the saveVideo arguments of those names, and rects is "x,y,w,h" per rect
 * joined by "#", or "-1" when there are none. The readers use fields 0 and 2 to 7 by position.
 * A frame of length 0 gives an empty HEX field, which the readers take as the end of the record.
 * <p>
 * Audio line: {@code HEX}; the end marker saveAudio(path, new byte[1], 1) gives "00".
 */
public class VideoAndAudioCacheUtils {

    private static final Object sLock = new Object();

    /**
     * Appends one video frame line to the file at path (created, with its folder, if missing).
     */
    public static void saveVideo(String path, byte[] data, int len, long ts, int f3, int f4, int f5,
                                 long nowMs, int a9, int f6, IVPRect[] rects) {
        StringBuilder line = new StringBuilder(len * 2 + 64);
        line.append(toHex(data, len)).append(';')
                .append(a9).append(';')
                .append(ts).append(';')
                .append(f3).append(';')
                .append(f4).append(';')
                .append(f5).append(';')
                .append(f6).append(';')
                .append(rectsToString(rects)).append(';')
                .append(nowMs);
        appendLine(path, line.toString());
    }

    /**
     * Appends one audio frame line to the file at path (created, with its folder, if missing).
     */
    public static void saveAudio(String path, byte[] data, int len) {
        appendLine(path, toHex(data, len));
    }

    private static String toHex(byte[] data, int len) {
        if (data == null || len <= 0) {
            return "";
        }
        return StringUtil.toHexString(data, Math.min(len, data.length));
    }

    private static String rectsToString(IVPRect[] rects) {
        if (rects == null) {
            return "-1";
        }
        StringBuilder sb = new StringBuilder();
        for (IVPRect rect : rects) {
            if (rect == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(rect.x).append(',').append(rect.y).append(',')
                    .append(rect.width).append(',').append(rect.height);
        }
        return sb.length() == 0 ? "-1" : sb.toString();
    }

    private static void appendLine(String path, String line) {
        if (path == null) {
            return;
        }
        synchronized (sLock) {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.US_ASCII))) {
                writer.write(line);
                writer.write('\n');
            } catch (IOException e) {
                Log.d("LinkBell", "cache write failed " + path + ": " + e.getMessage());
            }
        }
    }
}

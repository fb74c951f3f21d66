// Stand-in for the native FFmpeg library (the JNI wrapper FFmpegCmd), written from this app's calls.
// It carries out with Android's media APIs the commands FFmpegUtil builds: a one-frame image capture
// ("ffmpeg -ss S -i SRC -f image2 -vframes 1 -an -y DEST") and the probe
// ("ffprobe -i SRC -show_streams -show_format -print_format json"). Anything else fails with onError.
package works.tonny.mobile.ffmpeg;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FFmpegCmd {
    /** Options that take no value; every other "-x" takes the next argument. */
    private static final List<String> FLAGS = Arrays.asList("-an", "-vn", "-sn", "-y", "-n", "-show_streams", "-show_format");
    private static final String[] CODECS = {"video/avc", "h264", "video/hevc", "hevc", "video/mp4v-es", "mpeg4",
            "video/3gpp", "h263", "video/x-vnd.on2.vp8", "vp8", "video/x-vnd.on2.vp9", "vp9", "video/av01", "av1",
            "audio/mp4a-latm", "aac", "audio/3gpp", "amr_nb", "audio/amr-wb", "amr_wb", "audio/mpeg", "mp3",
            "audio/opus", "opus", "audio/vorbis", "vorbis"};

    /** Runs an ffmpeg command on the ffmpeg worker thread: onBegin, onProgress, then onEnd(0, output path) or onError(message). */
    public static void execute(String[] commands, OnHandleListener listener) {
        ThreadPoolUtil.INSTANCE.executeSingleThreadPool(() -> run(commands, listener, false));
    }

    /** Runs an ffprobe command on the ffmpeg worker thread: onBegin, then onEnd(0, ffprobe-style JSON) or onError(message). */
    public static void executeProbe(String[] commands, OnHandleListener listener) {
        ThreadPoolUtil.INSTANCE.executeSingleThreadPool(() -> run(commands, listener, true));
    }

    private static void run(String[] commands, OnHandleListener listener, boolean probe) {
        listener.onBegin();
        String result;
        try {
            Map<String, String> opts = new HashMap<>();
            String output = null;
            for (int i = 1; i < commands.length; i++) {
                String a = commands[i];
                if (a.startsWith("-") && a.length() > 1) {
                    opts.put(a, FLAGS.contains(a) || i + 1 >= commands.length ? "" : commands[++i]);
                } else {
                    output = a;
                }
            }
            String input = opts.get("-i");
            if (input == null || input.isEmpty()) throw new IOException("No input file given");
            if (probe) result = probe(input);
            else if (isFrameCapture(opts, output)) result = capture(input, output, opts, listener);
            else throw new UnsupportedOperationException("Unsupported command: " + String.join(" ", commands));
        } catch (Throwable e) {
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        listener.onEnd(0, result);
    }

    private static boolean isFrameCapture(Map<String, String> opts, String output) {
        if (output == null || opts.containsKey("-vcodec") || opts.containsKey("-vf")) return false;
        String out = output.toLowerCase(Locale.ROOT);
        boolean image = "image2".equals(opts.get("-f")) || out.endsWith(".jpg") || out.endsWith(".jpeg")
                || out.endsWith(".png") || out.endsWith(".webp");
        return image && "1".equals(opts.getOrDefault("-vframes", "1"));
    }

    private static String capture(String input, String output, Map<String, String> opts, OnHandleListener listener) throws Exception {
        File out = new File(output);
        if (out.exists() && !opts.containsKey("-y")) throw new IOException("File '" + output + "' already exists");
        String ss = opts.get("-ss");
        // A position written with a decimal comma ("1,000000") is read as well.
        double seconds = ss == null ? 0 : Double.parseDouble(ss.replace(',', '.'));
        long timeUs = (long) (seconds * 1_000_000L);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(input);
            // This takes the nearest key frame, so the image can lie seconds away from -ss; ffmpeg
            // with -ss before -i decodes up to the exact time.
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) frame = retriever.getFrameAtTime();
            if (frame == null) throw new IOException("No video frame found in " + input);
            listener.onProgress((int) (timeUs / 1000), toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            String lower = output.toLowerCase(Locale.ROOT);
            Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                    : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                if (!frame.compress(format, 90, stream)) throw new IOException("Could not encode " + output);
            }
            return output;
        } finally {
            release(retriever);
        }
    }

    private static String probe(String input) throws Exception {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(input);
            String videoMime = null, audioMime = null;
            float rate = 0;
            try {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(input);
                    for (int i = 0; i < extractor.getTrackCount(); i++) {
                        MediaFormat f = extractor.getTrackFormat(i);
                        String mime = f.getString(MediaFormat.KEY_MIME);
                        if (mime == null) continue;
                        if (mime.startsWith("video/") && videoMime == null) {
                            videoMime = mime;
                            if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                                try { rate = f.getInteger(MediaFormat.KEY_FRAME_RATE); }
                                catch (ClassCastException e) { rate = f.getFloat(MediaFormat.KEY_FRAME_RATE); }
                            }
                        } else if (mime.startsWith("audio/") && audioMime == null) {
                            audioMime = mime;
                        }
                    }
                } finally {
                    extractor.release();
                }
            } catch (Throwable ignored) {
                // codec names and frame rate stay unknown
            }
            String width = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            boolean hasVideo = "yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO)) || width != null || videoMime != null;
            boolean hasAudio = "yes".equals(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)) || audioMime != null;
            if (!hasVideo && !hasAudio && durationMs == null) throw new IOException(input + ": Invalid data found when processing input");
            long duration = toInt(durationMs);
            if (rate <= 0 && Build.VERSION.SDK_INT >= 23) rate = toFloat(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE));
            if (rate <= 0 && Build.VERSION.SDK_INT >= 28 && duration > 0) {
                rate = toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)) * 1000f / duration;
            }

            JSONArray streams = new JSONArray();
            if (hasVideo) {
                // ffprobe always writes r_frame_rate as a fraction (29.97 fps is "30000/1001");
                // here a non-integer rate comes out as a decimal such as "29.97".
                JSONObject v = new JSONObject().put("index", streams.length()).put("codec_type", "video")
                        .put("codec_name", codecName(videoMime)).put("width", toInt(width))
                        .put("height", toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)))
                        .put("r_frame_rate", rate == Math.round(rate) ? Math.round(rate) + "/1" : String.valueOf(rate));
                int rotation = toInt(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (rotation != 0) v.put("side_data_list", new JSONArray().put(new JSONObject().put("rotation", rotation)));
                streams.put(v);
            }
            if (hasAudio) {
                streams.put(new JSONObject().put("index", streams.length()).put("codec_type", "audio").put("codec_name", codecName(audioMime)));
            }
            long size = new File(input).length();
            String bitRate = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitRate == null) bitRate = String.valueOf(duration > 0 ? size * 8000 / duration : 0);
            // ffprobe's format section also names the container and start time; only these five
            // fields are given here.
            JSONObject format = new JSONObject().put("filename", input).put("nb_streams", streams.length())
                    .put("duration", String.format(Locale.ROOT, "%.6f", duration / 1000.0))
                    .put("size", String.valueOf(size)).put("bit_rate", bitRate);
            return new JSONObject().put("streams", streams).put("format", format).toString();
        } finally {
            release(r);
        }
    }

    private static String codecName(String mime) {
        if (mime == null) return "unknown";
        for (int i = 0; i < CODECS.length; i += 2) if (CODECS[i].equalsIgnoreCase(mime)) return CODECS[i + 1];
        return mime.substring(mime.indexOf('/') + 1);
    }

    private static int toInt(String s) {
        try { return s == null ? 0 : (int) Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static float toFloat(String s) {
        try { return s == null ? 0 : Float.parseFloat(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try { retriever.release(); } catch (Exception ignored) { }
    }
}

/*
 * Builds ffmpeg and ffprobe argument arrays and hands them, with a listener, to FFmpegHandler.
 * Each command starts as a fixed template split on single spaces with "-i" left without a path.
 * buildCommand then inserts the source path right after "-i" and, for ffmpeg jobs, appends the
 * output path as the last argument.
 */
package works.tonny.mobile.ffmpeg;

import java.util.Locale;

public class FFmpegUtil {

    /**
     * No-op listener instance; the raw type makes onFinished take a plain Object.
     */
    static final FFmpegProgressListener BLANK_LISTENER = new FFmpegProgressListener() {
        @Override
        public void onProgress(int percent, Object msg) {

        }

        @Override
        public void onStarted() {


        }

        @Override
        public void onFinished(Object info) {

        }
    };

    /**
     * 压缩视频
     *
     * @param srcPath     输入视频文件
     * @param targetPath  输出目标文件
     */
    public static void scaleVideo(String srcPath, String targetPath, int width, int height, FFmpegProgressListener listener) {
        // With width 640 and height 360, the result is "ffmpeg -i src -vcodec libx264 ... -vf
        // scale=640:360 target", where index 2 falls just after "-i".
        String ffmpegCmd = "ffmpeg -i -vcodec libx264 -preset superfast -y -maxrate 2500k -vf scale=" + width + ":" + height;
        FFmpegHandler.executeFFmpegCmd(buildCommand(ffmpegCmd.split(" "), 2, srcPath, targetPath), listener);
    }

    /**
     * 截图
     *
     * @param position 时间(秒)
     */
    public static void captureImage(String src, String dest, float position, FFmpegProgressListener listener) {
        // Locale.ROOT keeps a dot decimal, so 1.5 becomes "1.500000". The tokens ffmpeg, -ss,
        // 1.500000 and -i put the source at index 4.
        String ffmpegCmd = String.format(Locale.ROOT, "ffmpeg -ss %f -i -f image2 -vframes 1 -an -y", position);
        FFmpegHandler.executeFFmpegCmd(buildCommand(ffmpegCmd.split(" "), 4, src, dest), listener);
    }


    /**
     * @param srcPath video file path
     */
    public static void videoInfo(String srcPath, FFmpegProgressListener listener) {
        probeFormat(srcPath, listener);
    }

    // 获取视频信息
    public static void probeFormat(String srcPath, FFmpegProgressListener listener) {
        String str = "ffprobe -i -show_streams -show_format -print_format json";
        // No target is given here, so only the source is inserted after "-i", and ffprobe's JSON
        // output is left for the handler to deliver.
        FFmpegHandler.executeFFprobeCmd(buildCommand(str.split(" "), 2, srcPath), listener);
    }

    private static String[] buildCommand(String[] command, final int index, String input) {

        return buildCommand(command, index, input, null);
    }

    // Inserts input at index and appends target (if any) at the end
    private static String[] buildCommand(String[] command, final int index, String input, String target) {
        // Null command or input, or an index below 2, returns command unchanged with no paths added.
        if (command == null || input == null || index < 2) {
            return command;
        }
        // One extra slot holds the input path and, when there is a target, a second one holds it.
        int newLength = target != null ? command.length + 2 : command.length + 1;
        String[] dst = new String[newLength];

        System.arraycopy(command, 0, dst, 0, index);
        dst[index] = input;
        // This shifts the tokens from index onward one place right. For example, [ffmpeg,-i,-f]
        // with index 2 becomes [ffmpeg,-i,src,-f]. An index greater than command.length makes
        // arraycopy throw.
        System.arraycopy(command, index, dst, index + 1, command.length - index);
        if (target != null) {
            dst[newLength - 1] = target;
        }
        return dst;
    }

}

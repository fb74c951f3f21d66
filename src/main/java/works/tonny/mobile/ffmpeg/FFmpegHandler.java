/*
 * Runs ffmpeg and ffprobe commands through FFmpegCmd and turns each listener callback into a
 * Message on a MpegHandler. That handler calls the caller's FFmpegProgressListener on the looper
 * of the thread that started the command. Begin, error and progress events pass straight through.
 * On end, pending progress messages are removed and one finish message is sent, carrying nothing
 * for ffmpeg and a VideoInfo parsed from the JSON output for ffprobe.
 */
package works.tonny.mobile.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 执行FFmpeg命令和获取结果的操作
 */
public class FFmpegHandler {

    private static final String TAG = FFmpegHandler.class.getSimpleName();

    // 开始
    public static final int MSG_BEGIN = 9012;
    // 在执行
    public static final int MSG_CONTINUE = 2012;
    // 完成
    public static final int MSG_FINISH = 1112;
    // 过程
    public static final int MSG_PROGRESS = 1002;
    // 返回信息
    public static final int MSG_INFO = 2222;
    // 错误信息
    public static final int MSG_ERROR = -2222;
    // Toast
    public static final int MSG_TOAST = 5432;

    /**
     * 运行ffmpeg命令
     * @param commands ffmpeg命令
     * @param ffmpegProgressListener 执行回调
     */
    public static void executeFFmpegCmd(String[] commands, FFmpegProgressListener ffmpegProgressListener) {
        // A null command array returns without running anything or calling the listener.
        if (commands == null){
            return;
        }
        // Built here on the caller's thread, so every listener call is posted back to that thread
        // rather than the one running the command.
        final Handler mHandler = new MpegHandler(ffmpegProgressListener);
        FFmpegCmd.execute(commands, new OnHandleListener() {
            // Set in onBegin and read in onEnd; the anonymous listener instance keeps it between
            // the two calls.
            long startTimestamp = 0;
            @Override
            public void onBegin() {
                Log.i(TAG, "handle onBegin...");
                mHandler.obtainMessage(MSG_BEGIN).sendToTarget();
                startTimestamp = System.currentTimeMillis();
            }

            @Override
            public void onMsg(String message) {
                mHandler.obtainMessage(MSG_INFO, message).sendToTarget();
            }

            @Override
            public void onError(String message) {
                mHandler.obtainMessage(MSG_ERROR, message).sendToTarget();
            }

            @Override
            public void onProgress(int progress, int duration) {
                // progress and duration travel in arg1 and arg2, so no object is allocated for
                // each update.
                mHandler.obtainMessage(MSG_PROGRESS, progress, duration).sendToTarget();
            }

            @Override
            public void onEnd(int resultCode, String resultMsg) {
                // Example: 75300 ms gives seconds 75, min 1 and msec 300, then seconds becomes 15,
                // logged as 1:15.300; msec is not zero-padded, so 5 ms shows as .5.
                long timestamp = System.currentTimeMillis() - startTimestamp;
                long seconds = timestamp/1000;
                long min = seconds/60;
                long msec = timestamp%1000;
                seconds = seconds%60;
                if(min>0){
                    Log.i(TAG, "handle onEnd time="+min+":"+seconds+"."+msec);
                }else{
                    Log.i(TAG, "handle onEnd time="+seconds+"."+msec);
                }

                Log.i(TAG, "<<<<<>>>>>22222" + mHandler + " " + Thread.currentThread());
                // Progress updates still queued are dropped, so they are not delivered after
                // onFinished; the finish message carries no object in this method.
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.obtainMessage(MSG_FINISH).sendToTarget();
            }
        });
    }


    /**
     * Runs ffprobe and reports a VideoInfo through onFinished. Here the handler is a field of the
     * listener, created when the listener is constructed on the caller's thread, so it binds to
     * the same looper as in executeFFmpegCmd.
     */
    public static void executeFFprobeCmd(String[] commands, FFmpegProgressListener ffmpegProgressListener) {
        if (commands == null){
            return;
        }
        Log.i(">>>>>>>>>>>>>>>>>>1", "");
        FFmpegCmd.executeProbe(commands, new OnHandleListener(){
            Handler mHandler = new MpegHandler(ffmpegProgressListener);

            @Override
            public void onBegin() {
                mHandler.obtainMessage(MSG_BEGIN).sendToTarget();
            }

            @Override
            public void onMsg(String message) {
                mHandler.obtainMessage(MSG_INFO, message).sendToTarget();
            }

            @Override
            public void onError(String message) {
                mHandler.obtainMessage(MSG_ERROR, message).sendToTarget();
            }

            @Override
            public void onProgress(int progress, int duration) {
                mHandler.obtainMessage(MSG_PROGRESS, progress, duration).sendToTarget();
            }

            @Override
            public synchronized void onEnd(int resultCode, String resultMsg) {
                // Fields are filled one at a time; if parsing throws partway, for example on a
                // missing codec_name or width, the fields set so far are still sent with
                // MSG_FINISH.
                final VideoInfo videoInfo = new VideoInfo();
                Log.i("////", resultMsg);
                try {
                    JSONObject json = new JSONObject(resultMsg);
                    JSONArray streams = json.optJSONArray("streams");
                    // A missing streams array skips the loop. With several video streams, each one
                    // overwrites the same fields, so the last stream's values remain.
                    for(int i=0; streams!=null && i<streams.length(); i++){
                        JSONObject stream = streams.getJSONObject(i);
                        if("video".equals(stream.getString("codec_type"))){
                            videoInfo.setVideoCodec(stream.getString("codec_name"));
                            videoInfo.setWidth(stream.getInt("width"));
                            videoInfo.setHeight(stream.getInt("height"));
                            JSONArray sideDataList = stream.optJSONArray("side_data_list");
                            for(int j=0; sideDataList!=null && j<sideDataList.length(); j++) {
                                JSONObject sideData = sideDataList.getJSONObject(j);
                                // When there are several side data entries, the last rotation
                                // wins; entries without rotation are skipped.
                                if (sideData.has("rotation"))
                                    videoInfo.setRotation(sideData.getInt("rotation"));
                            }
                            String rateString = stream.getString("r_frame_rate");
                            if(rateString.contains("/")){
                                // "30000/1001" is divided as floats, giving 29.97; a zero
                                // denominator ("0/0" for an unknown rate) leaves the rate at 0.
                                float denominator = NumberUtils.toFloat(StringUtils.substringAfter(rateString, "/"));
                                if (denominator != 0)
                                    videoInfo.setFrameRate(NumberUtils.toFloat(StringUtils.substringBefore(rateString, "/")) / denominator);

                            }else{
                                // A plain rate such as "25" is used as is; toFloat gives 0 for
                                // text it cannot parse.
                                videoInfo.setFrameRate(NumberUtils.toFloat(rateString));
                            }
                        }

                        if("audio".equals(stream.getString("codec_type"))){
                            videoInfo.setAudioCodec(stream.getString("codec_name"));
                        }
                    }

                    // A missing format object leaves bit rate, duration and size at whatever
                    // VideoInfo starts with.
                    JSONObject format = json.optJSONObject("format");
                    if(format!=null){
                        videoInfo.setBitRate(format.getInt("bit_rate"));
                        // Duration arrives in seconds and is stored as truncated milliseconds:
                        // 12.3456 s becomes 12345.
                        videoInfo.setDuration((int)(format.getDouble("duration")*1000));
                        videoInfo.setSize(format.getLong("size"));
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e("ffmpeg", e.getMessage(), e);
                }
                mHandler.removeMessages(MSG_PROGRESS);
                mHandler.obtainMessage(MSG_FINISH, videoInfo).sendToTarget();
                System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+videoInfo);
            }
        });
    }

    /**
     * Dispatches each message to the listener by its what code. The listener is called without a
     * null check for begin, error, finish and progress messages. MSG_INFO, which both executors
     * post, is dropped here, as are MSG_CONTINUE and MSG_TOAST.
     */
    static class MpegHandler extends Handler{

        FFmpegProgressListener progressListener;

        public MpegHandler(FFmpegProgressListener progressListener){
            // Looper.myLooper() is the looper of the constructing thread, so the thread that calls
            // either execute method must have a Looper.
            super(Looper.myLooper());
            this.progressListener = progressListener;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_BEGIN:
                    progressListener.onStarted();
                    break;
                case MSG_ERROR:
                    // obj is the message string passed to onError.
                    String error = (String)msg.obj;
                    Log.e("eeeeeeeeeeeeeeeeeeee", error+" "+progressListener);
                    progressListener.onError(error);
                    break;
                case MSG_FINISH:
                    // obj is null after an ffmpeg run and a VideoInfo after an ffprobe run.
                    Object object = msg.obj;
                    Log.i("::::::::::::::::::::::", this+" "+progressListener);
                    Log.i("::::::::::::::::::::::", String.valueOf(MSG_FINISH));
                    progressListener.onFinished(object);
                    break;
                case MSG_CONTINUE:
                    break;
                case MSG_PROGRESS:
                    int progress = msg.arg1;
                    int duration = msg.arg2;
                    progressListener.onProgress(progress,duration);
                    break;
                case MSG_INFO:
                    break;
                case MSG_TOAST:
                    break;
            }
        }
    }

}

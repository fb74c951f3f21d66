/*
 * A plain holder for probe results. Fields are filled through setters, only width and height have
 * getters, and toString prints every field.
 */
package works.tonny.mobile.ffmpeg;

/** What a probe of a video file found: codecs, frame size and rotation, frame rate, bit rate, duration (ms) and size (bytes). */
public class VideoInfo {
    private String videoCodec;
    private String audioCodec;
    private int width;
    private int height;
    /**
     * Stored as given; width and height are not swapped for it.
     */
    private int rotation;
    private float frameRate;
    private int bitRate;
    /**
     * Milliseconds held in an int, which reaches about 24.8 days before it overflows.
     */
    private int duration;
    /**
     * Kept as a long so sizes above the int limit of about 2 GB still fit.
     */
    private long size;

    public void setVideoCodec(String videoCodec) { this.videoCodec = videoCodec; }
    public void setAudioCodec(String audioCodec) { this.audioCodec = audioCodec; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    public void setRotation(int rotation) { this.rotation = rotation; }
    public void setFrameRate(float frameRate) { this.frameRate = frameRate; }
    public void setBitRate(int bitRate) { this.bitRate = bitRate; }
    public void setDuration(int duration) { this.duration = duration; }
    public void setSize(long size) { this.size = size; }

    @Override
    public String toString() {
        return "VideoInfo{videoCodec=" + videoCodec + ", audioCodec=" + audioCodec + ", width=" + width
                + ", height=" + height + ", rotation=" + rotation + ", frameRate=" + frameRate
                + ", bitRate=" + bitRate + ", duration=" + duration + ", size=" + size + "}";
    }
}

/*
 * Holds a response body with its expected length, plus download state: the target file, bytes
 * written so far and a finished flag. The setters only store values; nothing in the class updates
 * them by itself.
 */
package works.tonny.mobile.common.http;

import java.io.File;

import okhttp3.ResponseBody;

@Deprecated
public class FileResponseBody {

    private ResponseBody responseBody;
    private long totalLength;
    private long writtenLength;
    private boolean finished;
    private File file;

    /**
     * file, writtenLength and finished start as null, 0 and false.
     */
    public FileResponseBody(ResponseBody responseBody, long totalLength) {
        this.responseBody = responseBody;
        this.totalLength = totalLength;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public ResponseBody getResponseBody() {
        return responseBody;
    }


    public long getTotalLength() {
        return totalLength;
    }


    public long getWrittenLength() {
        return writtenLength;
    }

    public void setWrittenLength(long writtenLength) {
        this.writtenLength = writtenLength;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}

/*
 * Progress callback with total and written byte counts and whether writing is done.
 */
package works.tonny.mobile.common.http;

import java.io.File;

public interface ProgressListener {

    void onProgress(File file, long totalLength, long writtenLength, boolean done);

}

/*
 * Request body that streams a file to the sink in reads of up to 64 KiB. It reports progress to an
 * optional ProgressListener: once with zero before the first read, then after each chunk with the
 * running total.
 */
package works.tonny.mobile.common.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class FileRequestBody extends RequestBody {

    private MediaType contentType;
    private File file;
    ProgressListener listener;

    public FileRequestBody(MediaType contentType, File file, ProgressListener listener) {
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return this.contentType;
    }

    @Override
    public long contentLength() {
        // Read from the file system on every call, including each progress report.
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(this.file)) {
            Buffer buf = new Buffer();
            System.out.println(source);
            long total = 0;
            long read;

            if (listener != null) {
                // done is true at this point only for an empty file.
                listener.onProgress(file, contentLength(), 0, 0 == contentLength());
            }

            while ((read = source.read(buf, 64 * 1024)) != -1) {
                sink.write(buf, read);
                total += read;
                if (listener != null) {
                    listener.onProgress(file, contentLength(), total, total == contentLength());
                }
            }
        } catch (Exception e) {
            // Any failure, including one thrown by the listener, reaches OkHttp as an IOException.
            throw new IOException(e);
        }
    }

}

/*
 * Derives a file name for a download from a response's Content-Disposition header, falling back to
 * the URL.
 */
package works.tonny.mobile.common.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.Log;

public class HttpUtils {

    public static String responseFileName(String url, String contentDisposition) {
        String filename = null;
        try {

            if (contentDisposition != null) {
                // Only the extended filename* form is read; a plain filename= parameter is ignored
                // and the URL is used instead.
                filename = StringUtils.substringAfter(contentDisposition, "filename*=");
                if (StringUtils.isNotEmpty(filename)) {
                    // Either the standard "charset'language'encodedName" or "charset encodedName".
                    String separator = filename.contains("'") ? "'" : " ";
                    String encoding = StringUtils.substringBefore(filename, separator);
                    String encoded = StringUtils.substringAfterLast(filename, separator);
                    // For example UTF-8''a%20b.pdf splits into the charset UTF-8 and the text
                    // after the last quote, which decodes to "a b.pdf".
                    filename = URLDecoder.decode(encoded, encoding);

                }
                Log.info("cccc " + filename);

            }

            if (StringUtils.isEmpty(filename)) {
                String filenameEncoding = "utf-8";

                // The last URL segment is percent-encoded as a whole, query included, so
                // file.pdf?v=2 gives file.pdf%3Fv%3D2.
                filename = URLEncoder.encode(StringUtils.substringAfterLast(url, "/"), filenameEncoding);
                Log.info("eeeeeeeeeee " +  filename);
            }
        } catch (UnsupportedEncodingException e) {
            // When the header names an unknown charset, the undecoded filename* value is returned.
            e.printStackTrace();
        }
        return filename;
    }

}

/*
 * Retrofit GET for an image at a path or full URL passed unescaped, with query parameters; without
 * @Streaming the body is buffered in memory.
 */
package works.tonny.mobile.common.http;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public interface ImageRequest {
    @GET("{url}")
    Observable<ResponseBody> download(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, String> args);
}

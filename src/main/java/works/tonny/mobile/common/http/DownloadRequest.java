package works.tonny.mobile.common.http;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;

public interface DownloadRequest {

    /**
     * The encoded path lets a full URL or path pass through without its slashes being escaped.
     * The body is streamed, not held in memory, so it must be read off the main thread.
     */
    @Streaming
    @GET("{url}")
    Observable<ResponseBody> download(@Path(value = "url", encoded = true) String url, @QueryMap Map<String, Object> args);

}

/*
 * Retrofit service that returns raw response bodies as RxJava Observables, used by RequestTask for
 * the FILE data type. @Url takes the path for each call, and @Streaming lets the body be read as
 * it arrives instead of being buffered in memory first. post and get send params as query-string
 * entries, while multipart posts form parts.
 */
package works.tonny.apps.tools.http;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileRetrofitRequest {

    @Streaming
    @POST
    Observable<ResponseBody> post(@Url String url, @QueryMap Map<String, Object> params);

    @Streaming
    @GET
    Observable<ResponseBody> get(@Url String url, @QueryMap Map<String, Object> params);

    @Streaming
    @Multipart
    @POST
    Observable<ResponseBody> multipart(@Url String url, @Part List<MultipartBody.Part> parts);
}

/*
 * Retrofit service that returns response text as RxJava Observables. GET and POST send params as
 * URL query parameters, and multipart POSTs the given parts. Each @Url argument replaces the empty
 * relative path and is resolved against the base URL.
 */
package works.tonny.mobile.common.http;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface TextRequest {

    @GET("")
    Observable<String> get(@Url String url, @QueryMap Map<String, Object> params);

    @POST("")
    Observable<String> post(@Url String url, @QueryMap Map<String, Object> params);

    @Streaming
    @Multipart
    @POST("")
    Observable<String> multipart(@Url String url, @Part List<MultipartBody.Part> params);

}

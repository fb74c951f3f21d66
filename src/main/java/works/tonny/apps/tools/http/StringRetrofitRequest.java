package works.tonny.apps.tools.http;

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

/**
 * Same endpoints as the file variant, but bodies come back as String. Only multipart is streamed,
 * and params are sent as query even for POST.
 */
public interface StringRetrofitRequest {

    @POST
    Observable<String> post(@Url String url, @QueryMap Map<String, Object> params);

    @GET
    Observable<String> get(@Url String url, @QueryMap Map<String, Object> params);

    @Streaming
    @Multipart
    @POST
    Observable<String> multipart(@Url String url, @Part List<MultipartBody.Part> parts);
}

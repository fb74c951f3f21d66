/*
 * Call-based counterpart of TextRequest that returns Retrofit Calls of String. It adds a POST that
 * sends a String as the request body. Calls run only when executed or enqueued, and a String
 * result needs a converter such as the one useStringConverterFactory adds.
 */
package works.tonny.mobile.common.http;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * <p>
 * 文本请求接口
 *
 */
public interface TextSyncRequest {

    @GET("")
    Call<String> get(@Url String url, @QueryMap Map<String, Object> params);

    @POST("")
    Call<String> post(@Url String url, @QueryMap Map<String, Object> params);

    @POST("")
    Call<String> post(@Url String url, @Body String body);

    @Streaming
    @Multipart
    @POST("")
    Call<String> multipart(@Url String url, @Part List<MultipartBody.Part> params);
}

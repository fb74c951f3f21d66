/*
 * Retrofit converter factory that lets a service method return FileResponseBody, wrapping the raw
 * body with its content length without reading it. For every other return type, and for all
 * request bodies, it returns null, so Retrofit asks the next factory.
 */
package works.tonny.mobile.common.http;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import works.tonny.mobile.common.Log;

@Deprecated
public class ProgressBodyConverterFactory extends Converter.Factory {

    public static ProgressBodyConverterFactory create() {
        return new ProgressBodyConverterFactory();
    }

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (FileResponseBody.class.equals(type)) {
            return new Converter<ResponseBody, FileResponseBody>() {
                @Override
                public FileResponseBody convert(ResponseBody value) {
                    Log.info(value);
                    Log.info(value.contentLength());

                    // The length is -1 when the response gives none.
                    return new FileResponseBody(value, value.contentLength());
                }
            };
        }
        return null;
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return null;
    }

}

/*
 * Builds and runs one HTTP call through Retrofit and RxJava, and reports the outcome to a
 * RequestProcess callback. Callers set the callback and add named params, then call execute.
 * execute splits the url for logging and picks the streaming file service or the String service.
 * It then builds the call from the params: a multipart form if any File was added, otherwise a
 * query map sent as POST or GET. The call runs on the io scheduler, and results go to an observer
 * on the Android main thread. For string requests the observer parses the XML reply into a
 * JSONObject, optionally caches it under the url, and passes it on.
 */
package works.tonny.apps.tools.http;

import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

import retrofit2.HttpException;
import retrofit2.Response;

import works.tonny.mobile.common.Application;
import works.tonny.mobile.common.ExceptionHandler;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.http.FileRequestBody;
import works.tonny.mobile.common.http.ProgressListener;
import works.tonny.mobile.common.utils.Cache;
import works.tonny.mobile.common.utils.XML2JsonObject;
import works.tonny.mobile.demo6.CSVApplication;

/**
 * Each instance holds one request's url, params and flags; the param lists are read when execute
 * runs, so only params added before that call are sent.
 */
public class RequestTask {

    private String url;
    /**
     * FILE selects the streaming ResponseBody service and FileObserver; every other value uses the
     * String service with XML parsing and optional caching.
     */
    private HttpRequest.DataType type;
    /**
     * Set only by the File overload of addParam and never cleared; once true every param of this
     * task is sent as a multipart form part and method is ignored.
     */
    private boolean multipart;
    /**
     * paramNames and paramValues are parallel lists: index i of one matches index i of the other.
     * Every addParam must add to both.
     */
    private List<String> paramNames = new ArrayList<>();
    private List<Object> paramValues = new ArrayList<>();
    private RequestTask.RequestProcess requestProcess;
    /**
     * Only Post selects the POST call in the query-map path; any other value, including null,
     * sends GET.
     */
    private HttpRequest.Method method;
    /**
     * Handed to every FileRequestBody built for File params so it can observe upload progress;
     * non-multipart requests never use it.
     */
    private ProgressListener progressListener;
    /**
     * Defaults to true; when false the parsed result of a successful string response is not stored
     * in Cache.
     */
    private boolean cache = true;

    public RequestTask(String url, HttpRequest.Method method, HttpRequest.DataType type) {
        this.type = type;
        this.url = url;
        this.method = method;
    }

    /**
     * Same as the three-argument constructor, but lets the caller turn off storing the result in
     * Cache.
     */
    public RequestTask(String url, HttpRequest.Method method, HttpRequest.DataType type, boolean cache) {
        this.type = type;
        this.url = url;
        this.method = method;
        this.cache = cache;
    }

    public void setRequestProcess(RequestProcess requestProcess) {
        this.requestProcess = requestProcess;
    }

    public void executeOnExecutor(Executor executor) {
        execute();
    }

    public void addParam(String name, String value) {
        paramNames.add(name);
        paramValues.add(value);
    }

    /**
     * The int is boxed to Integer and ends up sent as its decimal text.
     */
    public void addParam(String name, int value) {
        paramNames.add(name);
        paramValues.add(value);
    }

    public void addParam(String name, File file) {
        paramNames.add(name);
        paramValues.add(file);
        multipart = true;
    }

    /**
     * Only the File overload sets multipart, so a File passed through this Object overload, with
     * no other File params, goes into the query map instead of a form part.
     */
    public void addParam(String name, Object value) {
        paramNames.add(name);
        paramValues.add(value);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Precondition: setRequestProcess has been called, because beforeRequest is invoked
     * unconditionally; an exception thrown before an observer exists is caught with no callback.
     */
    public void execute() {
        AbstractObserver observer = null;
        try {
            String host, path;
            if (url.contains("://")) {
                StringUtils.substringBetween(url, "");
                int index = url.indexOf("://");
                int pathStart = url.indexOf("/", index + 3);
                if (pathStart > 0) {
                    host = url.substring(0, pathStart);
                    path = url.substring(pathStart);
                } else {
                    host = url;
                    path = "";
                }
            } else {
                // In both branches host is only used in the log line; path is what reaches the
                // Retrofit call.
                host = Application.getHost();
                path = url;
            }
            Log.info(host + path);
            // Called with null, before any network work, on the caller's thread.
            requestProcess.beforeRequest(null);
            Observable observable;
            if (this.type == HttpRequest.DataType.FILE) {
                FileRetrofitRequest retrofit = CSVApplication.createRetrofit(FileRetrofitRequest.class);
                observable = createObservable(path, retrofit).subscribeOn(Schedulers.io());
                observer = new FileObserver();
            } else {
                if (cache) {
                    Cache.getCoreInstance().getJsonObject(url);
                } else {
                    Log.error("不缓存");
                }
                StringRetrofitRequest retrofit = CSVApplication.createRetrofit(StringRetrofitRequest.class);
                observable = createObservable(path, retrofit).subscribeOn(Schedulers.io());
                observer = new StringObserver();
            }
            if (this.type == HttpRequest.DataType.FILE) {
                // For FILE the body reaches onProgress on an io thread, before the hop to the main
                // thread, so a streamed body can be read without blocking the UI.
                observable = observable.observeOn(Schedulers.io()).doOnNext(body -> requestProcess.onProgress((ResponseBody) body));
            }
            // Everything the observer does, including the Toast in executeFailure and
            // RequestProcess.execute, runs on the Android main thread.
            observable.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        } catch (Exception e) {
            // Reached for exceptions thrown after an observer is created, for example while
            // subscribing, and routes them straight into that observer's failure path.
            if (observer != null) observer.onError(e);
        }
    }

    /**
     * Turns the parallel param lists into a call on the file service. Multipart mode sends every
     * param as a part, so repeated names all appear. The query-map mode keeps only one value per
     * name.
     */
    private Observable createObservable(String path, FileRetrofitRequest request) {
        Observable observable = null;
        if (multipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            int i = 0;
            while (i < paramNames.size()) {
                Object o = paramValues.get(i);
                Log.info(paramNames.get(i) + " =  " + o);
                if (o instanceof File) {
                    File file = (File) o;
                    // Each File becomes a streamed part named by its param name, with the file's
                    // own name as filename, wrapped so progressListener sees upload progress.
                    FileRequestBody fileRequestBody = new FileRequestBody(MediaType.parse("multipart/form-data"), file, progressListener);
                    builder.addFormDataPart(paramNames.get(i), file.getName(), fileRequestBody);
                } else {
                    // String.valueOf turns a null value into the text "null" here, unlike the
                    // query-map branch, which sends "".
                    builder.addFormDataPart(paramNames.get(i), String.valueOf(o));
                }
                i++;
            }
            // Multipart always goes through the @POST multipart call, whatever method is set.
            return request.multipart(path, builder.build().parts());
        } else {
            // A HashMap keeps only the last value for a repeated name: addParam("a","1") then
            // addParam("a","2") sends a=2, and insertion order is not kept.
            Map<String, Object> params = new HashMap<>();
            for (int i = 0; i < paramNames.size(); i++) {
                Object value = this.paramValues.get(i);
                // A null value becomes "" because Retrofit's @QueryMap rejects null values.
                if (value == null) value = "";
                params.put(paramNames.get(i), value);
            }
            Log.info(params);
            if (method == HttpRequest.Method.Post) {
                observable = request.post(path, params);
            } else {
                observable = request.get(path, params);
            }
        }
        return observable;
    }

    /**
     * Builds the same call as the FileRetrofitRequest overload, with the same multipart, null and
     * method rules, but on the String service so the Observable emits the response text.
     */
    private Observable createObservable(String path, StringRetrofitRequest request) {
        Observable observable = null;
        if (multipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (int i = 0; i < paramNames.size(); i++) {
                Object o = paramValues.get(i);
                Log.info(paramNames.get(i) + " =  " + o);
                if (o instanceof File) {
                    File file = (File) o;
                    FileRequestBody fileRequestBody = new FileRequestBody(MediaType.parse("multipart/form-data"), file, progressListener);
                    builder.addFormDataPart(paramNames.get(i), file.getName(), fileRequestBody);
                } else {
                    builder.addFormDataPart(paramNames.get(i), String.valueOf(o));
                }
            }
            return request.multipart(path, builder.build().parts());
        } else {
            Map<String, Object> params = new HashMap<>();
            for (int i = 0; i < paramNames.size(); i++) {
                String paramName = paramNames.get(i);
                Object value = this.paramValues.get(i);
                // A null value becomes "" because Retrofit's @QueryMap rejects null values.
                if (value == null) value = "";
                params.put(paramName, value);
            }
            Log.info(params);
            if (method == HttpRequest.Method.Post) {
                observable = request.post(path, params);
            } else {
                observable = request.get(path, params);
            }
        }
        return observable;
    }

    public void cancel() {
    }

    /**
     * Do-nothing Observer base; both subclasses call super first, and execute may call onError on
     * it directly for setup failures.
     */
    class AbstractObserver<T> implements Observer<T> {
        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onNext(T value) {
        }

        @Override
        public void onError(Throwable e) {
            if (e instanceof HttpException) {
                Response response = ((HttpException) e).response();
                int code = response.code();
                code = response.code();
            }
        }

        @Override
        public void onComplete() {
        }
    }

    /**
     * Keeps the last ResponseBody from onNext and passes it to RequestProcess.execute only on
     * completion, after onProgress has already seen it on the io thread.
     */
    class FileObserver extends AbstractObserver<ResponseBody> {
        /**
         * Stays null if the stream completes without emitting, in which case execute receives
         * null.
         */
        private ResponseBody responseBody;

        @Override
        public void onSubscribe(Disposable d) {
            super.onSubscribe(d);
        }

        @Override
        public void onNext(ResponseBody value) {
            super.onNext(value);
            Log.debug("Next");
            responseBody = value;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.error(e);
            try {
                requestProcess.executeFailure(e);
            } catch (Exception e1) {
                // A failure inside the failure callback is only printed, so it does not loop back
                // into onError.
                e1.printStackTrace();
            }
        }

        @Override
        public void onComplete() {
            super.onComplete();
            Log.debug("Complete");
            try {
                requestProcess.execute(responseBody);
            } catch (Exception e) {
                // An exception thrown by execute is reported through onError, so executeFailure
                // receives it.
                onError(e);
            }
        }
    }

    /**
     * Parses the String response, then on completion caches it and delivers the JSONObject; parse,
     * HTTP and callback errors all end in executeFailure.
     */
    class StringObserver extends AbstractObserver<String> {
        private JSONObject result;
        /**
         * Needed because onNext catches the parse exception itself, so the stream does not fail
         * and Rx still calls onComplete afterwards.
         */
        private boolean failed;

        @Override
        public void onSubscribe(Disposable d) {
            super.onSubscribe(d);
        }

        @Override
        public void onNext(String value) {
            try {
                // Responses are parsed from XML into a JSONObject; a parse failure goes to
                // onError, and then nothing is cached or handed to execute.
                result = XML2JsonObject.parse(value);
            } catch (Exception e) {
                failed = true;
                onError(e);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            Log.error(url);
            Log.error(e);
            try {
                requestProcess.executeFailure(e);
            } catch (Exception e1) {
                // Unlike FileObserver, a failure in the failure callback is passed to
                // ExceptionHandler instead of printed.
                ExceptionHandler.handle(e1);
            }
        }

        @Override
        public void onComplete() {
            if (failed) return;
            // The cache key is the full url given to the constructor, not the split path.
            if (cache) Cache.getCoreInstance().cache(url, result);
            try {
                Log.info(">>>>>>>>>>>>>>>>>" + result);
                requestProcess.execute(result);
            } catch (Exception e) {
                // An exception from execute is reported through onError; failed is not set, but
                // nothing else runs after this point.
                onError(e);
            }
        }
    }

    protected void onPreExecute() {
    }

    /**
     * Callback set on each task. Every hook has a default that does nothing, except the two
     * executeFailure overloads, which show a short Toast. Subclasses override only what they need.
     */
    public abstract static class RequestProcess {

        /**
         * 失败
         */
        public void executeFailure(int code) {
            Toast.makeText(CSVApplication.getContext(), "访问失败", Toast.LENGTH_SHORT).show();
        }

        /**
         * 失败
         */
        public void executeFailure(Object errors) {
            // The observers pass a Throwable, which is not an int, so overload resolution picks
            // this Object version.
            Toast.makeText(CSVApplication.getContext(), "访问失败", Toast.LENGTH_SHORT).show();
        }

        public void beforeRequest(HttpRequest httpRequest) {
        }

        /**
         * Receives the parsed JSONObject for string requests or the ResponseBody for FILE, always
         * on the main thread.
         */
        public void execute(Object result) {
        }

        /**
         * Runs on an io thread for FILE requests, before execute receives the same body.
         */
        public void onProgress(ResponseBody responseBody) {
        }

        public void onProgress(RequestBody requestBody) {
        }

    }
}

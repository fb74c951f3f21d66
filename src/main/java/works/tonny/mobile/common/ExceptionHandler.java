/*
 * Reports errors raised elsewhere. Retrofit RxJava2 HttpException errors are only logged by
 * message. Anything else is logged in full and shown as a short toast on the given context, or
 * else on the application context when that is not null.
 */
package works.tonny.mobile.common;

import android.content.Context;
import android.widget.Toast;

import retrofit2.adapter.rxjava2.HttpException;

public class ExceptionHandler {
    /**
     * 没有指定context时使用这个方法
     * @param e
     */
    public static void handle(Throwable e){
        ExceptionHandler.handle(null, e);
    }
    public static void handle(Context context, Throwable e){
        // HttpException只记录日志，不弹Toast
        if(e instanceof HttpException) {
            Log.error(e.getMessage());
            return;
        }
        Log.error(e);
        if(context != null)
            Toast.makeText(context, "出了点问题", Toast.LENGTH_SHORT).show();
        else{
            if(Application.getContext() != null)
                Toast.makeText(Application.getContext(), "出了点问题", Toast.LENGTH_SHORT).show();
        }
    }
}

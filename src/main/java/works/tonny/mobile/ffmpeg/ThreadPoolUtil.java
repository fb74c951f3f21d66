/*
 * Holds one process-wide single-thread executor, so submitted jobs run one at a time, in
 * submission order.
 */
package works.tonny.mobile.ffmpeg;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPoolUtil {

    public static ThreadPoolUtil INSTANCE = new ThreadPoolUtil();

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns the executor instead of the Future, so the caller cannot get this task's result or
     * exception.
     */
    ExecutorService executeSingleThreadPool(Runnable runnable) {
        executor.submit(runnable);
        return executor;
    }

    <T> Future<T> executeSingleThreadPool(Callable<T> r) {
        return executor.submit(r);
    }

}

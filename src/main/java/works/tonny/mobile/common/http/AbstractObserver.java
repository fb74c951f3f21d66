/*
 * Adapts an RxJava Observer so a subclass handles only the last emitted item, once the stream
 * completes; onError is left for the subclass to implement.
 */
package works.tonny.mobile.common.http;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class AbstractObserver<T> implements Observer<T> {

    protected T t;

    @Override
    public void onSubscribe(Disposable d) {

    }


    @Override
    public void onNext(T t) {
        this.t = t;
    }

    @Override
    public void onComplete() {
        try {
            // Gets null if nothing was emitted, and an exception thrown by the subclass goes to
            // onError.
            onComplete(t);
        } catch (Exception e) {
            onError(e);
        }
    }

    public abstract void onComplete(T t);

}

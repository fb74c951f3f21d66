/*
 * Wraps one LiveData value in a ViewModel so observers keep it across configuration changes.
 */
package works.tonny.mobile.common.utils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DataViewModel<T> extends ViewModel {

    private MutableLiveData<T> data=new MutableLiveData<>();

    public void setData(T data) {
        // postValue lets any thread publish; observers see it later on the main thread.
        this.data.postValue(data);
    }

    public MutableLiveData<T> getData() {
        return data;
    }
}

package works.tonny.mobile.common.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Each kind of list change travels on its own LiveData, so an observer can apply an increment
 * instead of rebuilding the whole list.
 */
public class ListViewModel<T> extends ViewModel {
	private MutableLiveData<List<T>> list = new MutableLiveData<>();
	private MutableLiveData<List<T>> prependList = new MutableLiveData<>();
	private MutableLiveData<List<T>> appendList = new MutableLiveData<>();
	private MutableLiveData<T> prependData = new MutableLiveData<>();
	private MutableLiveData<T> appendData = new MutableLiveData<>();
	private MutableLiveData<Integer> position = new MutableLiveData<>();
	
	public interface ListObserver<T> {
		void onChange(List<T> data);
		void onPrepend(List<T> data);
		void onAppend(List<T> data);
		void onPrepend(T data);
		void onAppend(T data);
		void onDelete(int position);
	}
	
	/**
	 * Each registration holds the lifecycle owner; calling this twice for one owner delivers every
	 * event twice.
	 */
	public void observe(LifecycleOwner lifecycleOwner, ListObserver<T> observer) {
		// LiveData replays its latest value to a new observer: a late subscriber gets the whole
		// list again, but not the last prepend, append or delete, which it has already seen.
		list.observe(lifecycleOwner, data -> observer.onChange(data));
		observeNew(prependList, lifecycleOwner, data -> observer.onPrepend(data));
		observeNew(appendList, lifecycleOwner, data -> observer.onAppend(data));
		observeNew(prependData, lifecycleOwner, data -> observer.onPrepend(data));
		observeNew(appendData, lifecycleOwner, data -> observer.onAppend(data));
		observeNew(position, lifecycleOwner, data -> observer.onDelete(data));
	}

	/**
	 * Like LiveData.observe, but the value the LiveData holds already is not handed over again.
	 */
	private static <V> void observeNew(MutableLiveData<V> data, LifecycleOwner lifecycleOwner, Observer<V> observer) {
		V replayed = data.getValue();
		boolean[] fresh = {replayed == null};
		data.observe(lifecycleOwner, value -> {
			if (fresh[0] || value != replayed) observer.onChanged(value);
			fresh[0] = true;
		});
	}

	/**
	 * May be called from any thread; each value is set on the main thread in its own turn, so
	 * values sent before the main thread runs are all delivered, in order.
	 */
	private static <V> void send(MutableLiveData<V> data, V value) {
		new Handler(Looper.getMainLooper()).post(() -> data.setValue(value));
	}
	
	public void setList(List<T> data) {
		send(this.list, data);
	}
	
	public void prependList(List<T> data) {
		send(this.prependList, data);
	}
	
	public void appendList(List<T> data) {
		send(this.appendList, data);
	}
	
	public void prependData(T data) {
		send(this.prependData, data);
	}
	
	public void appendData(T data) {
		send(this.appendData, data);
	}
	
	public void delete(int position) {
		send(this.position, position);
	}
	
	public MutableLiveData<List<T>> getList() {
		return list;
	}
	
	public MutableLiveData<List<T>> getPrependList() {
		return prependList;
	}
	
	public MutableLiveData<List<T>> getAppendList() {
		return appendList;
	}
	
	
	
}

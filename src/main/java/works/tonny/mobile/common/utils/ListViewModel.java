package works.tonny.mobile.common.utils;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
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
		// LiveData replays its latest value to a new observer, so a late subscriber also receives
		// the last prepend, append or delete again.
		list.observe(lifecycleOwner, data -> observer.onChange(data));
		prependList.observe(lifecycleOwner, data -> observer.onPrepend(data));
		appendList.observe(lifecycleOwner, data -> observer.onAppend(data));
		prependData.observe(lifecycleOwner, data -> observer.onPrepend(data));
		appendData.observe(lifecycleOwner, data -> observer.onAppend(data));
		position.observe(lifecycleOwner, data -> observer.onDelete(data));
	}
	
	public void setList(List<T> data) {
		// postValue may be called from any thread, but values posted before the main thread runs
		// are merged and only the last is delivered.
		this.list.postValue(data);
	}
	
	public void prependList(List<T> data) {
		this.prependList.postValue(data);
	}
	
	public void appendList(List<T> data) {
		this.appendList.postValue(data);
	}
	
	public void prependData(T data) {
		this.prependData.postValue(data);
	}
	
	public void appendData(T data) {
		this.appendData.postValue(data);
	}
	
	public void delete(int position) {
		this.position.postValue(position);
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

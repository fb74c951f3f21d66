/*
 * ViewModel holding three observable lists for a forum user page: favorites, fans and followed
 * users. Setters use postValue, so they may be called from background threads; observers receive
 * the value later on the main thread, and several quick posts may deliver only the last.
 */
package works.tonny.mobile.demo6.bbs;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class BbsInfoViewModel extends ViewModel {
    private MutableLiveData<List<Favorite>> favoriteList = new MutableLiveData<>();
    private MutableLiveData<List<Fan>> fansList = new MutableLiveData<>();
    private MutableLiveData<List<Fan>> concernList = new MutableLiveData<>();

    public void setFavoriteList(List<Favorite> list) {
        this.favoriteList.postValue(list);
    }

    public MutableLiveData<List<Favorite>> getFavoriteList() {
        return favoriteList;
    }

    public MutableLiveData<List<Fan>> getFansList() {
        return fansList;
    }

    public void setFansList(List<Fan> list) {
        this.fansList.postValue(list);
    }

    public MutableLiveData<List<Fan>> getConcernList() {
        return concernList;
    }

    public void setConcernList(List<Fan> concernList) {
        this.concernList.postValue(concernList);
    }
}

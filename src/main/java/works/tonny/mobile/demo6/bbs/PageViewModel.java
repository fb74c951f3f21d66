/*
 * Holds a forum page's state as LiveData: a tools map, a survey map, a column and a URL. The tools
 * map feeds five derived labels (message, concern, fans, collection, likes), each a fixed prefix
 * followed by one field of the map. Transformations.map recomputes them each time setTools is
 * called, but only while they are observed. columnData and urlData pass the column and URL through
 * unchanged, giving observers read-only views. The setters use setValue, so they must be called on
 * the main thread.
 */
package works.tonny.mobile.demo6.bbs;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

import java.util.Map;

import works.tonny.mobile.common.utils.ListViewModel;
import works.tonny.mobile.demo6.TopItem;

public class PageViewModel extends ViewModel {
    private MutableLiveData<Map<String, Object>> tools = new MutableLiveData<>();
    private MutableLiveData<Map<String, Object>> survey = new MutableLiveData<>();
    private MutableLiveData<Column> column = new MutableLiveData<>();
    private MutableLiveData<String> url = new MutableLiveData<>();

    private LiveData<String> message = Transformations.map(tools,
            new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> input) {
                    return "@消息 " + (String) input.get("message");
                }
            });

    /**
     * This label and the three below use string concatenation, so any value type works:
     * {"concern": 5} gives "关注 5", and a missing key gives the prefix followed by "null".
     */
    private LiveData<String> concern = Transformations.map(tools,
            new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> input) {
                    return "关注 " + input.get("concern");
                }
            });

    private LiveData<String> fans = Transformations.map(tools,
            new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> input) {
                    return "粉丝 " + input.get("fans");
                }
            });

    private LiveData<String> collection = Transformations.map(tools,
            new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> input) {
                    return "收藏 " + input.get("collection");
                }
            });

    private LiveData<String> likes = Transformations.map(tools,
            new Function<Map<String, Object>, String>() {
                @Override
                public String apply(Map<String, Object> input) {
                    return "获赞 " + input.get("likes");
                }
            });

    /**
     * This identity mapping exposes the column only as LiveData, so observers cannot set it;
     * changes go through setColumn.
     */
    private LiveData<Column> columnData = Transformations.map(column,
            new Function<Column, Column>() {
                @Override
                public Column apply(Column input) {
                    return input;
                }
            });

    private LiveData<String> urlData = Transformations.map(url,
            new Function<String, String>() {
                @Override
                public String apply(String input) {
                    return input;
                }
            });

    /**
     * Unlike the other getters, this returns the mutable survey holder itself, so callers can also
     * post values to it directly.
     */
    public MutableLiveData<Map<String, Object>> getSurvey() {
        return survey;
    }

    public LiveData<String> getMessage() {
        return message;
    }

    public LiveData<String> getConcern() {
        return concern;
    }

    public LiveData<String> getFans() {
        return fans;
    }

    public LiveData<String> getCollection() {
        return collection;
    }

    public LiveData<String> getLikes() {
        return likes;
    }

    public LiveData<Column> getColumnData() {
        return columnData;
    }

    /**
     * One call updates all five tools-derived labels at once for any active observers.
     */
    public void setTools(Map<String, Object> data) {
        tools.setValue(data);
    }

    public void setSurvey(Map<String, Object> data) {
        survey.setValue(data);
    }

    public void setColumn(Column c) {
        column.setValue(c);
    }

    public void setUrl(String data) {
        url.setValue(data);
    }

    public LiveData<String> getUrlData() {
        return urlData;
    }

    /**
     * A nested subclass that fixes ListViewModel's item type to TopItem and adds no members of its
     * own.
     */
    public static class ColumnTopViewModel extends ListViewModel<TopItem> {

    }
}

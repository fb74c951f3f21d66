/*
 * Holds one reissue row as four strings. create copies the title, blood, date and states keys from
 * a response map into the setters. Because the class is Serializable, a whole item can be passed
 * between screens.
 */
package works.tonny.mobile.demo6.breed;

import java.io.Serializable;
import java.util.Map;

/**
 * One breeding-certificate reissue request of the member's list, filled from a parsed response map.
 */
public class FanyuZhengshuItem implements Serializable {
    private String title;
    private String blood;
    private String date;
    private String states;

    /**
     * Keys missing from the map leave the matching fields null.
     */
    public static FanyuZhengshuItem create(Map<String, Object> map) {
        FanyuZhengshuItem item = new FanyuZhengshuItem();
        // Each value is cast to String, so a non-String value under a key throws
        // ClassCastException, and a null map throws NullPointerException.
        item.setTitle((String) map.get("title"));
        item.setBlood((String) map.get("blood"));
        item.setDate((String) map.get("date"));
        item.setStates((String) map.get("states"));
        return item;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStates() {
        return states;
    }

    public void setStates(String states) {
        this.states = states;
    }
}

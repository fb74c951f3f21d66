package works.tonny.mobile.demo6.breed;

import java.io.Serializable;
import java.util.Map;

/**
 * One pedigree-certificate reissue request of the member's list, filled from a parsed response map.
 */
public class XuetongzhengshuBuZuoItem implements Serializable {
    private String title;
    private String blood;
    private String oldblood;
    private String date;
    private String states;

    /**
     * Keys missing from the map leave the matching fields null.
     */
    public static XuetongzhengshuBuZuoItem create(Map<String, Object> map) {
        XuetongzhengshuBuZuoItem item = new XuetongzhengshuBuZuoItem();
        item.setTitle((String) map.get("title"));
        item.setBlood((String) map.get("blood"));
        item.setOldblood((String) map.get("oldblood"));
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

    public String getOldblood() {
        return oldblood;
    }

    public void setOldblood(String oldblood) {
        this.oldblood = oldblood;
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

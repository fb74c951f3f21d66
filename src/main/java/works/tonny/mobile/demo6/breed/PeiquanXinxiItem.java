/*
 * Holds one breeding-proof list row and builds it from a parsed server record. create() reads
 * eight keys from the map and stores each through its setter. A missing key leaves that field
 * null, and a value that is not a String throws ClassCastException at its cast. The class is
 * Serializable, so a whole item can be handed to another screen, as the list's click handler does.
 */
package works.tonny.mobile.demo6.breed;

import java.io.Serializable;
import java.util.Map;

public class PeiquanXinxiItem implements Serializable {
    private String id;
    private String title;
    private String url;
    private String fblood;
    private String mblood;
    private String date;
    private String apptime;
    private String summary;

    /**
     * Each key name matches its field name exactly, for example "fblood" fills fblood; the map is
     * only read, not kept.
     */
    public static PeiquanXinxiItem create(Map<String, Object> map){
        PeiquanXinxiItem item = new PeiquanXinxiItem();
        item.setId((String)map.get("id"));
        item.setTitle((String)map.get("title"));
        item.setUrl((String)map.get("url"));
        item.setFblood((String)map.get("fblood"));
        item.setMblood((String)map.get("mblood"));
        item.setDate((String)map.get("date"));
        item.setApptime((String)map.get("apptime"));
        item.setSummary((String)map.get("summary"));

        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFblood() {
        return fblood;
    }

    public void setFblood(String fblood) {
        this.fblood = fblood;
    }

    public String getMblood() {
        return mblood;
    }

    public void setMblood(String mblood) {
        this.mblood = mblood;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getApptime() {
        return apptime;
    }

    public void setApptime(String apptime) {
        this.apptime = apptime;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}

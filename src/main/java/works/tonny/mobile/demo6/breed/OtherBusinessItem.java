/*
 * Holds one other-business row as four strings. create copies the title, catalogName, date and
 * states keys of a response map into the setters. Because the class is Serializable, an item can
 * be handed between screens whole.
 */
package works.tonny.mobile.demo6.breed;

import java.io.Serializable;
import java.util.Map;

/**
 * One other-business request of the member's list, filled from a parsed response map.
 */
public class OtherBusinessItem implements Serializable {
    private String title;
    private String catalogName;
    private String date;
    private String states;

    /**
     * Keys missing from the map leave the matching fields null.
     */
    public static OtherBusinessItem create(Map<String, Object> map) {
        OtherBusinessItem item = new OtherBusinessItem();
        item.setTitle((String) map.get("title"));
        // The key is camel-cased, catalogName, unlike the lower-case keys beside it; a map using
        // another spelling leaves the field null.
        item.setCatalogName((String) map.get("catalogName"));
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

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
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

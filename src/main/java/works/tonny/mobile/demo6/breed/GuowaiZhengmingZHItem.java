/*
 * Holds one conversion row as four strings. create copies the title, provenum, date and states
 * keys from a response map through the setters. Because the class is Serializable, an item can
 * travel whole as an Intent extra.
 */
package works.tonny.mobile.demo6.breed;

import java.io.Serializable;
import java.util.Map;

/**
 * One foreign mating-certificate conversion of the member's list, filled from a parsed response map.
 */
public class GuowaiZhengmingZHItem implements Serializable {
    private String title;
    private String provenum;
    private String date;
    private String states;

    /**
     * Keys missing from the map leave the matching fields null.
     */
    public static GuowaiZhengmingZHItem create(Map<String, Object> map) {
        GuowaiZhengmingZHItem item = new GuowaiZhengmingZHItem();
        item.setTitle((String) map.get("title"));
        // The certificate number is read from the provenum key; a non-String value there throws
        // ClassCastException.
        item.setProvenum((String) map.get("provenum"));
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

    public String getProvenum() {
        return provenum;
    }

    public void setProvenum(String provenum) {
        this.provenum = provenum;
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

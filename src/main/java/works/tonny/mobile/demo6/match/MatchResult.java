package works.tonny.mobile.demo6.match;

import java.io.Serializable;
import java.util.Map;

/**
 * One match result of a dog (match name, date, group, grade, placing, photo), filled from a
 * server map by parse; values are kept as the strings the server sent.
 */
public class MatchResult implements Serializable {
    private String name;
    private String date;
    private String zubie;
    private String jibie;
    private String num;
    private String isShow;
    private String img;

    /**
     * Every field is overwritten on each call: absent keys become null, and non-string values
     * throw ClassCastException.
     */
    public void parse(Map<String, Object> dataMap) {
        name = (String) dataMap.get("name");
        date = (String) dataMap.get("date");
        zubie = (String) dataMap.get("zubie");
        jibie = (String) dataMap.get("jibie");
        num = (String) dataMap.get("num");
        // "0" hides the photo icon in the list.
        isShow = (String) dataMap.get("isShow");
        img = (String) dataMap.get("img");
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public String getZubie() {
        return zubie;
    }

    public String getJibie() {
        return jibie;
    }

    public String getNum() {
        return num;
    }

    public String getIsShow() {
        return isShow;
    }

    public String getImg() {
        return img;
    }
}

package works.tonny.mobile.demo6.bbs;

import java.io.Serializable;
import java.util.Map;

/**
 * One forum column (tab), filled from a server map by parse; the create and check rights come from
 * the column page's menu and are set by the client.
 */
public class Column implements Serializable {
    private String id;
    private String name;
    private String url;
    private boolean check;
    private boolean create;

    /**
     * Only id, name and url come from the map, and absent keys give null. check and create keep
     * their current values, which are false on a new object.
     */
    public void parse(Map<String, Object> map) {
        id = (String) map.get("id");
        name = (String) map.get("name");
        url = (String) map.get("url");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    @Override
    public String toString() {
        return "Column{id='" + id + "', name='" + name + "', url='" + url + "', check=" + check + ", create=" + create + '}';
    }
}

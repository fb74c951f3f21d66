/*
 * Plain data holder for the signed-in member; Application turns it into JSON with Gson and back,
 * so values are stored under the field names and a renamed field no longer loads from saved data.
 * A new instance has every string null, searchable false and an empty properties map.
 */
package works.tonny.mobile.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in member as the app keeps it; Application persists it between runs.
 */
public class User implements Serializable {

    public enum LoginType {
        Custom
    }

    /**
     * A null username marks the empty user that Application hands out when nobody is signed in.
     */
    private String username;
    private String password;
    private String name;
    private String phone;
    private String header;
    private String membertype;
    private boolean searchable;
    /**
     * Extra pairs beyond the fixed fields; adding an existing key replaces its value and an
     * unknown key reads as null.
     */
    private Map<String, String> properties = new HashMap<>();

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getMembertype() {
        return membertype;
    }

    public void setMembertype(String membertype) {
        this.membertype = membertype;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getProperty(String key) {
        return properties.get(key);
    }
}

/*
 * Holds one favorited topic as parsed from a server map. parse reads each field under its own key:
 * text fields are cast to String, and counts and flags go through NumberUtils.toInt, which yields
 * 0 for a missing or non-numeric value. The getters return only what parse stored, so a Favorite
 * read before parse has nulls and zeros.
 */
package works.tonny.mobile.demo6.bbs;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * One favorited topic, filled from a server map by parse with the topic fields of TopItem; flags
 * and counts are read as ints like there.
 */
public class Favorite implements Serializable {
    private String id;
    private String img; // 发布人头像
    private String name; // 标题
    private String nickname;
    private String date;
    /**
     * Parsed from text: "12" becomes 12, while null or "12a" becomes 0.
     */
    private int likesnum;
    private String url;
    private String type; // 栏目
    /**
     * Like the other int fields below, this stays 0 when the server omits it, so a missing flag
     * cannot be told apart from one sent as "0".
     */
    private int isVideo;
    private String videoImg;
    private String videoPath;
    private int isReply;
    private int isdelete;
    private int istop;
    private String member;
    private int myCollection;
    private int myConcern;
    private int mylike;

    /**
     * The map must not be null, and each value must be a String or null; any other type, such as
     * an Integer, makes its cast throw ClassCastException.
     */
    public void parse(Map<String, Object> map) {
        id = (String) map.get("id");
        img = (String) map.get("img");
        name = (String) map.get("name");
        nickname = (String) map.get("nickname");
        date = (String) map.get("date");
        likesnum = NumberUtils.toInt((String) map.get("likesnum"));
        url = (String) map.get("url");
        type = (String) map.get("type");
        isVideo = NumberUtils.toInt((String) map.get("isVideo"));
        videoImg = (String) map.get("videoImg");
        videoPath = (String) map.get("videoPath");
        isReply = NumberUtils.toInt((String) map.get("isReply"));
        isdelete = NumberUtils.toInt((String) map.get("isdelete"));
        istop = NumberUtils.toInt((String) map.get("istop"));
        member = (String) map.get("member");
        myCollection = NumberUtils.toInt((String) map.get("myCollection"));
        myConcern = NumberUtils.toInt((String) map.get("myConcern"));
        mylike = NumberUtils.toInt((String) map.get("mylike"));
    }

    /**
     * The getters do no conversion; they return the values parse stored.
     */
    public String getId() {
        return id;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDate() {
        return date;
    }

    public int getLikesnum() {
        return likesnum;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    public int getIsVideo() {
        return isVideo;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public int getIsReply() {
        return isReply;
    }

    public int getIsdelete() {
        return isdelete;
    }

    public int getIstop() {
        return istop;
    }

    public String getMember() {
        return member;
    }

    public int getMyCollection() {
        return myCollection;
    }

    public int getMyConcern() {
        return myConcern;
    }

    public int getMylike() {
        return mylike;
    }
}

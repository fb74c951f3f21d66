package works.tonny.mobile.demo6.bbs;

import java.io.Serializable;
import java.util.Map;

/**
 * One forum message to the user (a reply to one of their topics), filled from a server map by
 * parse; every field is kept as the raw string the server sent.
 */
public class Message implements Serializable {
    private String nickname;
    private String img;
    private String name;
    private String content;
    private String date;
    private String replyMessageId;
    private String isdelete;

    /**
     * isdelete stays the server's text here, unlike the int in Favorite. Absent keys give null,
     * and a non-string value fails the cast.
     */
    public void parse(Map<String, Object> map) {
        nickname = (String) map.get("nickname");
        img = (String) map.get("img");
        name = (String) map.get("name");
        content = (String) map.get("content");
        date = (String) map.get("date");
        replyMessageId = (String) map.get("replyMessageId");
        isdelete = (String) map.get("isdelete");
    }

    public String getNickname() {
        return nickname;
    }

    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getReplyMessageId() {
        return replyMessageId;
    }

    public String getIsdelete() {
        return isdelete;
    }
}

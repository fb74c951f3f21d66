/*
 * A serializable record for one member entry in the forum lists, with every field stored as a
 * String. parse fills all nine fields from a response map. FollowActivity then reads the fields
 * back through the getters to show counts, open details and unfollow.
 */
package works.tonny.mobile.demo6.bbs;

import java.io.Serializable;
import java.util.Map;

public class Fan implements Serializable {
    private String id;
    private String img;
    /**
     * Sent as the "memberConcern" request parameter when FollowActivity unfollows this member.
     */
    private String memberConcern;
    private String nickname;
    /**
     * The fan, topic and following counts are kept as text, so FollowActivity can hand them
     * straight to text views without any number conversion.
     */
    private String fansnum;
    private String cardnum;
    private String concernnum;
    private String url;

    /**
     * Opened by FollowActivity in FollowDetailActivity when a row is tapped; this is separate from
     * url.
     */
    private String urlinfo;

    /**
     * Each key is looked up and cast to String. A key that is absent leaves its field null. A
     * value of another type, such as a JSON number, throws ClassCastException. A null map throws
     * NullPointerException on the first lookup. Calling parse again on the same object overwrites
     * every field, including with nulls for keys the new map lacks.
     */
    public void parse(Map<String, Object> dataMap) {
        this.setId((String)dataMap.get("id"));
        this.setNickname((String)dataMap.get("nickname"));
        this.setMemberConcern((String)dataMap.get("memberConcern"));
        this.setImg((String)dataMap.get("img"));
        this.setUrl((String)dataMap.get("url"));
        this.setFansnum((String)dataMap.get("fansnum"));
        this.setCardnum((String)dataMap.get("cardnum"));
        this.setConcernnum((String)dataMap.get("concernnum"));

        this.setUrlinfo((String)dataMap.get("urlinfo"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getMemberConcern() {
        return memberConcern;
    }

    public void setMemberConcern(String memberConcern) {
        this.memberConcern = memberConcern;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFansnum() {
        return fansnum;
    }

    public void setFansnum(String fansnum) {
        this.fansnum = fansnum;
    }

    public String getCardnum() {
        return cardnum;
    }

    public void setCardnum(String cardnum) {
        this.cardnum = cardnum;
    }

    public String getConcernnum() {
        return concernnum;
    }

    public void setConcernnum(String concernnum) {
        this.concernnum = concernnum;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlinfo() {
        return urlinfo;
    }

    public void setUrlinfo(String urlinfo) {
        this.urlinfo = urlinfo;
    }

    @Override
    public String toString() {
        return "Fan{" +
                "id='" + id + '\'' +
                ", img='" + img + '\'' +
                ", memberConcern='" + memberConcern + '\'' +
                ", nickname='" + nickname + '\'' +
                ", fansnum='" + fansnum + '\'' +
                ", cardnum='" + cardnum + '\'' +
                ", concernnum='" + concernnum + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}

/*
 * Holds one feed entry as plain typed fields and fills them from a string-keyed map through parse,
 * which reads each field from the key of the same name. Text fields take the map value as it is.
 * Counters and 0/1 flags are parsed from strings into ints, so a missing or malformed value
 * becomes 0 instead of an error. The getters and setters expose every field unchanged, and
 * toString prints all of them in declaration order.
 */
package works.tonny.mobile.demo6;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import works.tonny.mobile.common.VersionedObject;

/**
 * Extends VersionedObject, but nothing in this class reads or writes inherited state, so parse and
 * toString cover only the fields declared here.
 */
public class TopItem extends VersionedObject {

    /**
     * Kept as text. parse copies the map value directly, so this is null when the key is absent.
     */
    private String id;

    private String name; // 碎片化信息标题

    private String nickname; // 昵称

    /**
     * Parsed with NumberUtils.toInt, so an absent or non-numeric value such as "abc" gives 0, the
     * same as an explicit "0".
     */
    private int orderNo; // 排序

    private String type; // 碎片化信息类型

    /**
     * Unlike the yes/no flags below, this one stays a String, so callers compare text rather than
     * ints.
     */
    private String isEssential; //  是否是重点关注

    /**
     * Kept as the raw string from the map; no date parsing happens here.
     */
    private String date; // 时间

    private String updateMember; // 更新人

    /**
     * num and likesnum are separate counters. parse fills each from its own key, and neither is
     * derived from the other.
     */
    private int num; // 点赞数

    private int looknum; // 阅读数

    private int isReply; // 是否回复

    private int isdelete; // 是否删除

    private int istop; // 是否置顶

    private String img; // 缩略图

    private String url; // url地址

    private int likesnum; // 假 点赞数

    private String summary; // 总结

    /**
     * parse turns a missing key into 0, which reads as the 否 case.
     */
    private int isVideo; // 是否视频集锦 0 否 1 是

    private String videoImg; // 视频封面图路径

    private String videoPath; // 视频路径

    private String imgpathone; // 左一

    private String imgpathtwo; // 中间

    private String imgpaththree; // 右边

    private String member; // 发布人

    /**
     * myCollection, myConcern and mylike are parsed like the other int flags, so an absent key
     * reads as 0.
     */
    private int myCollection; // 根据人名称 判断是否收藏

    private int myConcern; // 根据人名称

    private int mylike; //根据人名称

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(int orderNo) {
        this.orderNo = orderNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsEssential() {
        return isEssential;
    }

    public void setIsEssential(String isEssential) {
        this.isEssential = isEssential;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUpdateMember() {
        return updateMember;
    }

    public void setUpdateMember(String updateMember) {
        this.updateMember = updateMember;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getLooknum() {
        return looknum;
    }

    public void setLooknum(int looknum) {
        this.looknum = looknum;
    }

    public int getIsReply() {
        return isReply;
    }

    public void setIsReply(int isReply) {
        this.isReply = isReply;
    }

    public int getIsdelete() {
        return isdelete;
    }

    public void setIsdelete(int isdelete) {
        this.isdelete = isdelete;
    }

    public int getIstop() {
        return istop;
    }

    public void setIstop(int istop) {
        this.istop = istop;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getLikesnum() {
        return likesnum;
    }

    public void setLikesnum(int likesnum) {
        this.likesnum = likesnum;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getIsVideo() {
        return isVideo;
    }

    public void setIsVideo(int isVideo) {
        this.isVideo = isVideo;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public void setVideoImg(String videoImg) {
        this.videoImg = videoImg;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getImgpathone() {
        return imgpathone;
    }

    public void setImgpathone(String imgpathone) {
        this.imgpathone = imgpathone;
    }

    public String getImgpathtwo() {
        return imgpathtwo;
    }

    public void setImgpathtwo(String imgpathtwo) {
        this.imgpathtwo = imgpathtwo;
    }

    public String getImgpaththree() {
        return imgpaththree;
    }

    public void setImgpaththree(String imgpaththree) {
        this.imgpaththree = imgpaththree;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public int getMyCollection() {
        return myCollection;
    }

    public void setMyCollection(int myCollection) {
        this.myCollection = myCollection;
    }

    public int getMyConcern() {
        return myConcern;
    }

    public void setMyConcern(int myConcern) {
        this.myConcern = myConcern;
    }

    public int getMylike() {
        return mylike;
    }

    public void setMylike(int mylike) {
        this.mylike = mylike;
    }

    /**
     * Overwrites every declared field from map, so a reused instance keeps no old values. A key
     * the map lacks sets a String field to null and an int field to 0. Each value is cast to
     * String before use, so the map must hold strings even for numeric keys; an Integer under
     * "num" would throw ClassCastException at the cast.
     */
    public void parse(Map<String, Object> map) {

        id = (String) map.get("id");
        name = (String) map.get("name");
        nickname = (String) map.get("nickname");
        // Example: "3" gives 3, while " 3" or "3.0" gives 0, because toInt accepts only a plain
        // integer string.
        orderNo = NumberUtils.toInt((String)map.get("orderNo"));
        type = (String) map.get("type");
        isEssential = (String) map.get("isEssential");
        date = (String)map.get("date");
        updateMember = (String) map.get("updateMember");
        // The counters below follow the same rule: a null from a missing key passes through the
        // cast, and toInt returns 0.
        num = NumberUtils.toInt((String)map.get("num"));
        looknum = NumberUtils.toInt((String)map.get("looknum"));
        isReply = NumberUtils.toInt((String)map.get("isReply"));
        isdelete = NumberUtils.toInt((String)map.get("isdelete"));
        istop = NumberUtils.toInt((String)map.get("istop"));
        img = (String) map.get("img");
        url = (String) map.get("url");
        likesnum = NumberUtils.toInt((String)map.get("likesnum"));
        summary = (String) map.get("summary");
        isVideo = NumberUtils.toInt((String)map.get("isVideo"));
        videoImg = (String) map.get("videoImg");
        videoPath = (String)map.get("videoPath");
        imgpathone = (String)map.get("imgpathone");
        imgpathtwo = (String)map.get("imgpathtwo");
        imgpaththree = (String)map.get("imgpaththree");
        member = (String) map.get("member");
        myCollection = NumberUtils.toInt((String)map.get("myCollection"));
        myConcern = NumberUtils.toInt((String)map.get("myConcern"));
        mylike = NumberUtils.toInt((String)map.get("mylike"));
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and ints are not, so a null String prints
        // with its quotes, e.g. name='null'.
        return "TopItem{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", nickname='" + nickname + '\'' +
                ", orderNo=" + orderNo +
                ", type='" + type + '\'' +
                ", isEssential='" + isEssential + '\'' +
                ", date='" + date + '\'' +
                ", updateMember='" + updateMember + '\'' +
                ", num=" + num +
                ", looknum=" + looknum +
                ", isReply=" + isReply +
                ", isdelete=" + isdelete +
                ", istop=" + istop +
                ", img='" + img + '\'' +
                ", url='" + url + '\'' +
                ", likesnum=" + likesnum +
                ", summary='" + summary + '\'' +
                ", isVideo=" + isVideo +
                ", videoImg='" + videoImg + '\'' +
                ", videoPath='" + videoPath + '\'' +
                ", imgpathone='" + imgpathone + '\'' +
                ", imgpathtwo='" + imgpathtwo + '\'' +
                ", imgpaththree='" + imgpaththree + '\'' +
                ", member='" + member + '\'' +
                ", myCollection=" + myCollection +
                ", myConcern=" + myConcern +
                ", mylike=" + mylike +
                '}';
    }
}

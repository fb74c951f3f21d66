/*
 * Holds one breeding-exam record as thirteen strings, each set and read through its own plain
 * accessor. No field is parsed or checked, so dates, states and numbers keep whatever text the
 * source supplied. Because the class is Serializable, a whole record can be passed between screens
 * as an Intent extra.
 */
package works.tonny.mobile.demo6.breed;

import java.io.Serializable;

/**
 * One breeding exam record: the dog, the official (name, mobile), the member, its state and, while it awaits
 * confirmation, the url to confirm it at.
 */
public class BreedExam implements Serializable {
    private String name;
    private String title;
    private String cname;
    private String blood;
    private String ename;
    private String birthdate;
    /**
     * Kept as text: no date type or format check happens here, so sorting or comparing these
     * values needs parsing elsewhere.
     */
    private String date;
    /**
     * The state stays as the source's text; nothing here maps it to a fixed set of values.
     */
    private String states;
    private String sex;
    private String mobile;
    private String earid;
    /**
     * Only meaningful while the record awaits confirmation; otherwise it may stay null.
     */
    private String url;
    private String member;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEarid() {
        return earid;
    }

    public void setEarid(String earid) {
        this.earid = earid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }
}

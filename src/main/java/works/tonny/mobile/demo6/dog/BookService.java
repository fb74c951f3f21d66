/*
 * Serializable bean holding one dog's fields as plain strings: blood number, Chinese and English
 * names, ear number, sex, birth date, chip id, image, member, status and status icon. Every field
 * starts null and is changed only through its setter; no parsing, checking or conversion happens
 * here, so values keep exactly the form they were set in.
 */
package works.tonny.mobile.demo6.dog;

import java.io.Serializable;

/**
 * One dog picked for a service booking, as the confirm screen shows it.
 */
public class BookService implements Serializable {
    private String blood;
    private String cname;
    private String ename;
    private String earid;
    private String sex;
    private String birthdate;
    private String chipid;
    private String img;
    private String member;
    private String status;
    private String zticon;

    /**
     * Each getter returns the stored string unchanged, which is null until the matching setter has
     * been called.
     */
    public String getBlood() {
        return blood;
    }

    public void setBlood(String blood) {
        this.blood = blood;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getEname() {
        return ename;
    }

    public void setEname(String ename) {
        this.ename = ename;
    }

    public String getEarid() {
        return earid;
    }

    public void setEarid(String earid) {
        this.earid = earid;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * chipid, img, member and zticon have setters but no getters in this class, so code outside it
     * cannot read these four values back.
     */
    public void setChipid(String chipid) {
        this.chipid = chipid;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setZticon(String zticon) {
        this.zticon = zticon;
    }
}

/*
 * Holds one member order as plain text fields and builds it from a parsed response map through
 * create, which copies twelve keys one to one into the matching setters. Every field stays a
 * String exactly as the map delivered it, including amounts such as balance and the date, so any
 * parsing or formatting is left to the caller. The class is Serializable and has only String
 * fields, so a whole item can be put into an Intent or Bundle as one Serializable extra.
 */
package works.tonny.mobile.demo6.order;

import java.io.Serializable;
import java.util.Map;

/**
 * One order of the member, filled from a parsed response map (list row or detail item).
 */
public class OrderItem implements Serializable {
    private String id;
    private String title;
    private String catalogId;
    private String catalogName;
    /**
     * The amount as the server's text, for example "12.50". No numeric check is made, so an empty
     * or malformed value passes through unchanged.
     */
    private String balance;
    private String date;
    private String state;
    private String applytype;
    private String info;
    private String submit;
    private String signStatus;
    private String url;

    /**
     * Keys missing from the map leave the matching fields null.
     */
    public static OrderItem create(Map<String, Object> map) {
        // Each get is cast straight to String, so an absent key gives null. A value of another
        // type, such as an Integer or a nested Map from the parser, throws ClassCastException, and
        // then no item is returned.
        OrderItem item = new OrderItem();
        item.setId((String) map.get("id"));
        item.setTitle((String) map.get("title"));
        item.setCatalogId((String) map.get("catalogId"));
        item.setCatalogName((String) map.get("catalogName"));
        item.setBalance((String) map.get("balance"));
        item.setDate((String) map.get("date"));
        item.setState((String) map.get("state"));
        item.setApplytype((String) map.get("applytype"));
        item.setInfo((String) map.get("info"));
        item.setSubmit((String) map.get("submit"));
        item.setSignStatus((String) map.get("signStatus"));
        item.setUrl((String) map.get("url"));
        return item;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public void setCatalogId(String catalogId) {
        this.catalogId = catalogId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getApplytype() {
        return applytype;
    }

    public void setApplytype(String applytype) {
        this.applytype = applytype;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getSubmit() {
        return submit;
    }

    public void setSubmit(String submit) {
        this.submit = submit;
    }

    public String getSignStatus() {
        return signStatus;
    }

    public void setSignStatus(String signStatus) {
        this.signStatus = signStatus;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Holds the parts of a resolved site link as independent text values, each stored unchanged by its
 * setter and returned unchanged by its getter. No field depends on another, so setting pageType
 * does not clear or fill pageId, postId or brandId. Readers must check each value for null before
 * using it.
 */
package com.brareza.pishgammobile.items;

/**
 * A site link resolved to an in-app page. Only the fields the server sends are set; the others stay
 * null.
 */
public class PageInfoItem {

    private String brandId;
    /**
     * entry is stored by setEntry like the rest and stays null until then.
     */
    private String entry;
    private String moduleCode;
    /**
     * off, order, sort and special are all text, so a numeric or flag value such as "1" must be
     * parsed by the caller.
     */
    private String off;
    private String order;
    private String pageId;
    private String pageType;
    /**
     * pageUrl is stored beside pageId; neither is derived from the other.
     */
    private String pageUrl;
    private String postId;
    private String q;
    private String sort;
    private String special;
    /**
     * status and task are plain strings as well; nothing here limits them to a fixed set of
     * values.
     */
    private String status;
    private String task;
    /**
     * title is stored as given, with no trimming.
     */
    private String title;

    public String getBrandId() {
        return this.brandId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setEntry(String entry) {
        this.entry = entry;
    }

    public String getModuleCode() {
        return this.moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getOff() {
        return this.off;
    }

    public void setOff(String off) {
        this.off = off;
    }

    public String getOrder() {
        return this.order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getPageId() {
        return this.pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageType() {
        return this.pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getPageUrl() {
        return this.pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getPostId() {
        return this.postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getQ() {
        return this.q;
    }

    public void setQ(String q) {
        this.q = q;
    }

    public String getSort() {
        return this.sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getSpecial() {
        return this.special;
    }

    public void setSpecial(String special) {
        this.special = special;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTask() {
        return this.task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

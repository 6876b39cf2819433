/*
 * Holds one page entry with its id, image, module, order, parent, and both page and menu titles.
 * All values are text, set through setters after construction.
 */
package com.brareza.pishgammobile.items;

public class StickyPageItem {

    private String pageId;
    private String pageImage;
    private String pageModule;
    /**
     * pageOrder is a String, so sorting on it directly compares text and puts "10" before "2".
     * Parse it first when ordering pages.
     */
    private String pageOrder;
    /**
     * pageParent is plain text with no link to other StickyPageItem objects; nothing here resolves
     * or checks it.
     */
    private String pageParent;
    private String pageTitle;
    private String menuTitle;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPageImage() {
        return pageImage;
    }

    public void setPageImage(String pageImage) {
        this.pageImage = pageImage;
    }

    public String getPageModule() {
        return pageModule;
    }

    public void setPageModule(String pageModule) {
        this.pageModule = pageModule;
    }

    public String getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(String pageOrder) {
        this.pageOrder = pageOrder;
    }

    public String getPageParent() {
        return pageParent;
    }

    public void setPageParent(String pageParent) {
        this.pageParent = pageParent;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }
}

/*
 * Holds one article's values, set field by field through setters and read back through getters,
 * with no checks or conversion in between. Every String field starts null and comments starts at 0
 * until its setter runs, so readers must allow for unset values.
 */
package com.brareza.pishgammobile.items;

/**
 * One article (blog post) of the article list or article page. Text values are kept as received.
 */
public class ArticleItem {

    /**
     * The comment count is a plain int; unlike the other values it is numeric, so an unset count
     * reads as 0 rather than null.
     */
    private int comments;
    private String date;
    private String hit;
    private String id;
    /**
     * image and thumb are separate values; setting one never changes the other.
     */
    private String image;
    private String pageText;
    private String subTitle;
    private String thumb;
    private String title;

    public void setComments(int comments) {
        this.comments = comments;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHit() {
        return this.hit;
    }

    public void setHit(String hit) {
        this.hit = hit;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPageText() {
        return this.pageText;
    }

    public void setPageText(String pageText) {
        this.pageText = pageText;
    }

    public String getSubTitle() {
        return this.subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getThumb() {
        return this.thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

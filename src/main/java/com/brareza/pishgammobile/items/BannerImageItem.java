package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One banner of a banners widget. Serializable so lists of banners can travel in an Intent.
 * position is numeric text and type is "prefix-width"; neither is checked here.
 */
public class BannerImageItem implements Serializable {

    private String banner;
    private String order;
    private String position;
    private String title;
    private boolean transparent;
    private String type;
    private String url;

    public String getBanner() {
        return this.banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getPosition() {
        return this.position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getTransparent() {
        return this.transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

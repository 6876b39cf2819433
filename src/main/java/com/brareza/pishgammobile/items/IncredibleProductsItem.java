/*
 * Carries the data for one discounted product with a countdown: title, prices, image references, a
 * discount percent, a status code, and a start and end time. Each value is reached through a
 * getter and setter pair, with no checks and no derived values.
 */
package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One timed special-offer product of the incredible products widget. Serializable, though no
 * screen passes it in an Intent and nothing stores it.
 */
public class IncredibleProductsItem implements Serializable {

    private String id;
    private String off_id;
    private String image;
    private String image_url;
    private String image_file;
    private String title;
    private String subtitle;
    private String currency;
    private String old_price;
    /**
     * Both prices are text, so any comparison or sum must parse them first. Nothing here keeps
     * price, old_price and off_percent consistent with each other.
     */
    private String price;
    /**
     * Numeric fields that are never set read as 0, following Java field defaults.
     */
    private int product_status;
    /**
     * timer_start and timer_end are stored as given. No code here checks that start comes before
     * end or fixes their unit.
     */
    private long timer_start;
    private long timer_end;
    private int off_percent;

    public String getCurrency() {
        return this.currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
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

    /**
     * The accessors use camel case, as in getImageUrl, while the fields keep underscores, as in
     * image_url, so the two sets of names differ.
     */
    public String getImageUrl() {
        return this.image_url;
    }

    public void setImageUrl(String image_url) {
        this.image_url = image_url;
    }

    public String getImageFile() {
        return this.image_file;
    }

    public void setImageFile(String image_file) {
        this.image_file = image_file;
    }

    public String getOffId() {
        return this.off_id;
    }

    public void setOffId(String off_id) {
        this.off_id = off_id;
    }

    public int getOffPercent() {
        return this.off_percent;
    }

    public void setOffPercent(int off_percent) {
        this.off_percent = off_percent;
    }

    public String getOldPrice() {
        return this.old_price;
    }

    public void setOldPrice(String old_price) {
        this.old_price = old_price;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getProductStatus() {
        return this.product_status;
    }

    public void setProductStatus(int product_status) {
        this.product_status = product_status;
    }

    public String getSubTitle() {
        return this.subtitle;
    }

    public void setSubTitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getTimerEnd() {
        return this.timer_end;
    }

    public void setTimerEnd(long timer_end) {
        this.timer_end = timer_end;
    }

    public long getTimerStart() {
        return this.timer_start;
    }

    public void setTimerStart(long timer_start) {
        this.timer_start = timer_start;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One variant of a product. Serializable so lists of variants can travel in an Intent. status tells
 * whether the variant is in stock.
 */
public class VariantItem implements Serializable {

    private String oldPrice;
    private String price;
    private boolean status;
    private String title;
    private String uniqueId;

    public void setOldPrice(String oldPrice) {
        this.oldPrice = oldPrice;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean getStatus() {
        return this.status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}

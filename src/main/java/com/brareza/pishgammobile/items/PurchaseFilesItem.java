/*
 * Describes one purchased downloadable file and the product it belongs to. Its underscore-style
 * accessor pairs store and return values unchanged.
 */
package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * Every field is a String or a long, so the whole object can be serialized without extra handling.
 */
public class PurchaseFilesItem implements Serializable {

    /**
     * date is kept as text in whatever form it was supplied; nothing here parses or validates it.
     */
    private String date;
    private String file_link;
    private String file_title;
    private String id;
    private String product_id;
    private String product_link;
    private String product_title;
    /**
     * size is a number while size_title is separate text. Setting one does not update the other,
     * so both must be filled to stay consistent.
     */
    private long size;
    private String size_title;

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFile_link() {
        return this.file_link;
    }

    public void setFile_link(String file_link) {
        this.file_link = file_link;
    }

    public String getFile_title() {
        return this.file_title;
    }

    public void setFile_title(String file_title) {
        this.file_title = file_title;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProduct_link() {
        return this.product_link;
    }

    public void setProduct_link(String product_link) {
        this.product_link = product_link;
    }

    public String getProduct_id() {
        return this.product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getProduct_title() {
        return this.product_title;
    }

    public void setProduct_title(String product_title) {
        this.product_title = product_title;
    }

    public long getSize() {
        return this.size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getSize_title() {
        return this.size_title;
    }

    public void setSize_title(String size_title) {
        this.size_title = size_title;
    }
}

package com.brareza.pishgammobile.items;

/**
 * One live-search row (page, brand or product) or a section title row, which has no id.
 */
public class SearchResultItem {

    private String image;
    private String title;
    private String uniqueId;

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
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

/*
 * Holds a title and a uniqueId, each stored unchanged by its setter and null until set.
 */
package com.brareza.pishgammobile.items;

/**
 * A sub-page entry: its title and page id.
 */
public class ResultItem {

    private String title;
    private String uniqueId;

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

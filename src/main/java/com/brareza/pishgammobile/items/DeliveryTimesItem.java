package com.brareza.pishgammobile.items;

/**
 * One delivery time slot: the title shown and the value sent back to the server.
 */
public class DeliveryTimesItem {

    private String title;
    private String value;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

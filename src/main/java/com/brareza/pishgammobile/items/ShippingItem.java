/*
 * Holds one shipping method's id, label, name and price, each stored as given by its setter.
 */
package com.brareza.pishgammobile.items;

/**
 * One shipping method; price stays text as received.
 */
public class ShippingItem {

    private String id;
    /**
     * label and name are separate texts; setting one never fills the other.
     */
    private String label;
    private String name;
    private String price;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}

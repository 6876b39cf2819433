package com.brareza.pishgammobile.items;

/**
 * Header row of the product details list.
 */
public class StickyDetailsHeader {

    private String label;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

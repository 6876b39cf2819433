package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One attribute row of a product. Serializable so lists of rows can travel in an Intent.
 */
public class DetailsItem implements Serializable {

    private String label;
    private String order;
    private String type;
    private String value;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

package com.brareza.pishgammobile.items;

/**
 * Body row of the product details list; headerId is the numeric text of its header's index.
 */
public class StickyDetailsItem {

    private String headerId;
    private String label;
    private String type;
    private String value;

    public String getHeaderId() {
        return this.headerId;
    }

    public void setHeaderId(String headerId) {
        this.headerId = headerId;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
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

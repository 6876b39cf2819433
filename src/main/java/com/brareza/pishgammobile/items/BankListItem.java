package com.brareza.pishgammobile.items;

/**
 * One online payment gateway shown in the bank chooser; filled from a PaymentMethodItem.
 */
public class BankListItem {

    private String id;
    private String title;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

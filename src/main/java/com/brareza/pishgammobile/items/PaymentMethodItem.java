/*
 * Holds one payment method's id, name, title and online flag, each stored unchanged by its setter.
 */
package com.brareza.pishgammobile.items;

/**
 * One payment method; online tells whether it goes through a bank gateway.
 */
public class PaymentMethodItem {

    private String id;
    private String name;
    /**
     * online is a primitive boolean, so a method whose flag was never set reads false.
     */
    private boolean online;
    private String title;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getOnline() {
        return this.online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

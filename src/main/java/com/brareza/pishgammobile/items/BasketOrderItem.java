/*
 * Holds the header values of one order, set through setters and read through getters with no
 * validation. basketId is the only link between this header and its product lines, so both sides
 * must carry the same text for them to match. String fields start null and counter starts at 0.
 */
package com.brareza.pishgammobile.items;

/**
 * Header of one placed order; the product lines are separate BasketOrderProduct objects sharing basketId.
 */
public class BasketOrderItem {

    private String address;
    private String basketId;
    /**
     * basketPrice stays text, so any sum or comparison needs parsing by the caller.
     */
    private String basketPrice;
    /**
     * counter is the only int value here; until setCounter runs it reads 0.
     */
    private int counter;
    private String date;
    private String family;
    private String orderCode;
    private String statusTitle;

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBasketId() {
        return this.basketId;
    }

    public void setBasketId(String basketId) {
        this.basketId = basketId;
    }

    public String getBasketPrice() {
        return this.basketPrice;
    }

    public void setBasketPrice(String basketPrice) {
        this.basketPrice = basketPrice;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getDate() {
        return this.date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFamily() {
        return this.family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getOrderCode() {
        return this.orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getStatusTitle() {
        return this.statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }
}

/*
 * Holds the price breakdown and basket details shown for a payment as separate text fields, each
 * with a plain getter and setter. The class computes nothing and keeps no field in step with
 * another.
 */
package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * Implements Serializable and has only String fields, so all of its state can be serialized.
 */
public class InfoPaymentItem implements Serializable {

    /**
     * sumPrice is stored on its own rather than derived from the item, service, tax and post
     * prices, so whoever fills this object must supply a total that matches them.
     */
    private String sumPrice;
    private String itemPrice;
    private String servicePrice;
    private String taxPrice;
    private String postPrice;
    private String basketAddress;
    private String basketFamily;
    /**
     * The discount description and the discount price are separate fields. Either may be null when
     * no discount was set, since there is no constructor that gives defaults.
     */
    private String basketDiscountDescription;
    private String basketDiscountPrice;

    public String getSumPrice() {
        return sumPrice;
    }

    public void setSumPrice(String sumPrice) {
        this.sumPrice = sumPrice;
    }

    public String getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(String itemPrice) {
        this.itemPrice = itemPrice;
    }

    public String getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(String servicePrice) {
        this.servicePrice = servicePrice;
    }

    public String getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(String taxPrice) {
        this.taxPrice = taxPrice;
    }

    public String getPostPrice() {
        return postPrice;
    }

    public void setPostPrice(String postPrice) {
        this.postPrice = postPrice;
    }

    public String getBasketAddress() {
        return basketAddress;
    }

    public void setBasketAddress(String basketAddress) {
        this.basketAddress = basketAddress;
    }

    public String getBasketFamily() {
        return basketFamily;
    }

    public void setBasketFamily(String basketFamily) {
        this.basketFamily = basketFamily;
    }

    public String getBasketDiscountDescription() {
        return basketDiscountDescription;
    }

    public void setBasketDiscountDescription(String basketDiscountDescription) {
        this.basketDiscountDescription = basketDiscountDescription;
    }

    public String getBasketDiscountPrice() {
        return basketDiscountPrice;
    }

    public void setBasketDiscountPrice(String basketDiscountPrice) {
        this.basketDiscountPrice = basketDiscountPrice;
    }

}

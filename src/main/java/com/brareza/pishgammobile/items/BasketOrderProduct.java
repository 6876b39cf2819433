/*
 * Holds one product line of a placed order, linked to its header only by equal basketId text. Each
 * value is stored as passed to its setter and returned unchanged. Prices and count stay strings,
 * so any arithmetic needs parsing by the caller.
 */
package com.brareza.pishgammobile.items;

/**
 * One product line of a placed order. firstItem and lastItem mark the line's place inside its order
 * and both default to false.
 */
public class BasketOrderProduct {

    private String basketId;
    /**
     * basketPrice is held on each line as well; nothing here checks it against the header's
     * basketPrice.
     */
    private String basketPrice;
    private String count;
    /**
     * firstItem and lastItem are independent flags. A one-line order may need both true, and
     * setting one never clears the other.
     */
    private boolean firstItem;
    private boolean lastItem;
    private String price;
    private String productId;
    /**
     * sumPrice is stored text, not derived from price and count. For example, price "100" and
     * count "3" leave sumPrice null unless it is set too.
     */
    private String sumPrice;
    private String thumb;
    private String title;
    private String variantTitle;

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

    public String getCount() {
        return this.count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setFirstItem(boolean firstItem) {
        this.firstItem = firstItem;
    }

    public boolean getLastItem() {
        return this.lastItem;
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSumPrice() {
        return this.sumPrice;
    }

    public void setSumPrice(String sumPrice) {
        this.sumPrice = sumPrice;
    }

    public String getThumb() {
        return this.thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVariantTitle() {
        return this.variantTitle;
    }

    public void setVariantTitle(String variantTitle) {
        this.variantTitle = variantTitle;
    }
}

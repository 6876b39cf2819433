/*
 * Holds one cart line, set through setters and read through getters without checks. productId and
 * variantId are kept as separate texts. Only sumPrice is numeric, so it can be totaled without
 * parsing, while price and count must be parsed by the caller.
 */
package com.brareza.pishgammobile.items;

/**
 * One line of the shopping cart. sumPrice is a boxed Long and stays null until set, while the
 * other prices stay text as received.
 */
public class BasketProductItem {

    private String code;
    /**
     * count is text, so count "2" and price "500" must both be parsed before a product of 1000 can
     * be formed; nothing here parses them.
     */
    private String count;
    private String imageUrl;
    private String price;
    private String productId;
    /**
     * Because sumPrice is a boxed Long, getSumPrice returns null before setSumPrice runs. Unboxing
     * that null, as in total += item.getSumPrice(), throws NullPointerException.
     */
    private Long sumPrice;
    private String productUnit;
    private String title;
    private String type;
    /**
     * variantId and variantTitle are set separately, so a line can carry one without the other.
     */
    private String variantId;
    private String variantTitle;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCount() {
        return this.count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getPrice() {
        return this.price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProductId() {
        return this.productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public Long getSumPrice() {
        return this.sumPrice;
    }

    public void setSumPrice(Long sumPrice) {
        this.sumPrice = sumPrice;
    }

    public String getProductUnit() {
        return this.productUnit;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVariantId() {
        return this.variantId;
    }

    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    public String getVariantTitle() {
        return this.variantTitle;
    }

    public void setVariantTitle(String variantTitle) {
        this.variantTitle = variantTitle;
    }
}

/*
 * Holds one stored message, filled field by field through setters, with each value kept as passed
 * in.
 */
package com.brareza.pishgammobile.items;

/**
 * One stored push message, read back from the local database.
 */
public class MessageItem {

    /**
     * expireDate is an int, so an unset expiry reads 0 rather than null. How the number encodes
     * time is decided by whoever sets it.
     */
    private int expireDate;
    private String image;
    private String message;
    private String messageId;
    /**
     * notificationUrl is kept separate from image; either may be null if its setter was never
     * called.
     */
    private String notificationUrl;
    private String title;

    public void setExpireDate(int expireDate) {
        this.expireDate = expireDate;
    }

    public String getImage() {
        return this.image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getNotificationUrl() {
        return this.notificationUrl;
    }

    public void setNotificationUrl(String notificationUrl) {
        this.notificationUrl = notificationUrl;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One slide of an image slider. Serializable so lists of slides can travel in an Intent. The title
 * accessors keep the getTilte/setTilte spelling that callers use.
 */
public class SliderImageItem implements Serializable {

    private String imageUrl;
    private String link;
    private String tilte;

    public String getImageUrl() {
        return this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTilte() {
        return this.tilte;
    }

    public void setTilte(String tilte) {
        this.tilte = tilte;
    }
}

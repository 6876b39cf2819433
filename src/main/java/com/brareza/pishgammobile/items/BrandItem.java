/*
 * Holds one brand's id, name, image name and slug as plain text, set and read through accessors
 * with no checks. Every field starts null until its setter runs.
 */
package com.brareza.pishgammobile.items;

/**
 * One brand; imageName is the image name or address as received.
 */
public class BrandItem {

    private String id;
    private String imageName;
    private String name;
    /**
     * slug is stored beside name and is never derived from it.
     */
    private String slug;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageName() {
        return this.imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
}

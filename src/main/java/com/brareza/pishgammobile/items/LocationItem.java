package com.brareza.pishgammobile.items;

/**
 * A state or a city: its id and display name.
 */
public class LocationItem {

    private String id;
    private String name;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

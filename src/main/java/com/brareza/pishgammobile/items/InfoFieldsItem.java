/*
 * Holds the shop's contact values, each stored unchanged by its setter. phone, postalbox and
 * postalcode stay text, so leading zeros and separators are kept.
 */
package com.brareza.pishgammobile.items;

/**
 * The shop's own contact data as received; unset fields stay null.
 */
public class InfoFieldsItem {

    private String city;
    private String name;
    private String phone;
    private String postalbox;
    private String postalcode;
    /**
     * shortname is a separate value from name; neither is derived from the other.
     */
    private String shortname;
    /**
     * state is stored as given, with no lookup against any list of states.
     */
    private String state;

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostalbox(String postalbox) {
        this.postalbox = postalbox;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public void setShortname(String shortname) {
        this.shortname = shortname;
    }

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }
}

/*
 * Holds one visibility flag per address form field, each a String stored unchanged by its setter
 * and returned unchanged by its getter. Because the flags stay text, callers compare them as
 * strings, so "2" and " 2" differ. No parsing or range check happens here, and an unset flag reads
 * null rather than any default.
 */
package com.brareza.pishgammobile.items;

/**
 * Visibility flags of the address form fields, one string per field as received (for example "0"
 * hidden, "2" required).
 */
public class SiteFieldsItem {

    private String address;
    private String description;
    private String email;
    private String family;
    /**
     * location is a single flag and is not split into separate state and city flags.
     */
    private String location;
    private String mobile;
    private String name;
    private String postalcode;
    /**
     * tel and mobile have separate flags, so one can be shown while the other is hidden.
     */
    private String tel;

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFamily() {
        return this.family;
    }

    public void setFamily(String family) {
        this.family = family;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPostalcode() {
        return this.postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getTel() {
        return this.tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}

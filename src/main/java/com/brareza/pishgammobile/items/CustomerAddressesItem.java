/*
 * Holds one customer address, filled through setters and read through getters with no validation
 * or formatting. Because the class is Serializable and its fields are Strings or a boolean, the
 * whole object can be written into a Bundle or Intent and read back on the other side. Its
 * serialized form follows the field list, so adding, removing or renaming fields changes what can
 * be read back.
 */
package com.brareza.pishgammobile.items;

import java.io.Serializable;

/**
 * One customer address. Serializable so it can be put into Bundles and Intents. The *_id fields
 * hold ids, while city and state hold display names; nothing keeps the two in step.
 */
public class CustomerAddressesItem implements Serializable {

    private String address;
    private String address_id;
    /**
     * checked starts false. Because it is not a transient field, it is serialized with the rest,
     * so a checked state survives a trip through an Intent.
     */
    private boolean checked;
    private String city;
    private String city_id;
    /**
     * description starts null, like every String field here, until its setter runs.
     */
    private String description;
    private String email;
    private String family;
    private String mobile;
    private String name;
    /**
     * postalcode, mobile and tel are held as text rather than numbers, so a value such as "0123"
     * keeps its leading zero.
     */
    private String postalcode;
    private String state;
    private String state_id;
    private String tel;

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress_id() {
        return this.address_id;
    }

    public void setAddress_id(String address_id) {
        this.address_id = address_id;
    }

    public boolean getChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getCity() {
        return this.city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity_id() {
        return this.city_id;
    }

    public void setCity_id(String city_id) {
        this.city_id = city_id;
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

    public String getState() {
        return this.state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState_id() {
        return this.state_id;
    }

    public void setState_id(String state_id) {
        this.state_id = state_id;
    }

    public String getTel() {
        return this.tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}

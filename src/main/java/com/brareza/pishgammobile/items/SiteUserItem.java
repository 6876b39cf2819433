/*
 * Holds the signed-in user's profile values, each set through its own setter and kept as passed
 * in, with no parsing or checks.
 */
package com.brareza.pishgammobile.items;

/**
 * Profile of the signed-in user as received; unset fields stay null.
 */
public class SiteUserItem {

    private String about;
    private String avatar;
    private String email;
    /**
     * gender is text with no mapping here; an unset gender reads null.
     */
    private String gender;
    private String id;
    private String mobile;
    private String nickname;
    /**
     * regdate is stored as text, so any date arithmetic needs the caller to parse it first.
     */
    private String regdate;
    private String url;
    /**
     * username is kept apart from nickname and email; none of the three is derived from another.
     */
    private String username;

    public void setAbout(String about) {
        this.about = about;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getEmail() {
        return this.email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMobile() {
        return this.mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return this.nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRegdate(String regdate) {
        this.regdate = regdate;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}

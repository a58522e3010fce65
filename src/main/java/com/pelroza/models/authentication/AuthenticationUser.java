/*
 * A data holder for a user, with snake_case fields that a reflection-based parser reads and
 * writes. It also has string constants naming JSON and account fields. The constants are not tied
 * to the fields: FULL_NAME, NAME, USERNAME, IDENTIFICATION and SOURCE_ID have no field here. Only
 * getFullName derives a value.
 */
package com.pelroza.models.authentication;

import java.util.Date;

/**
 * The user as sign-in and sign-up send it and as the server's token answers fill it (Gson reads
 * the fields by these names).
 */
public class AuthenticationUser {

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String FULL_NAME = "full_name";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String IDENTIFICATION = "identification";
    public static final String PASSWORD = "password";
    public static final String PHONE = "phone";
    public static final String DEVICE_ID = "device_id";
    public static final String SCOPE = "scope";
    /**
     * The account user-data key of the user's server id.
     */
    public static final String SOURCE_ID = "source_id";

    /**
     * The field names are the wire keys, so renaming a field changes the JSON name it maps to.
     */
    private String first_name;
    private String last_name;
    private String email;
    private String password;
    private String phone;
    private String device_id;
    /**
     * No key constant exists for this field; only the field name names it.
     */
    private String registration_id;
    /**
     * The access, refresh and type token fields are set together from one token answer and read
     * back through their getters.
     */
    private String access_token;
    private String refresh_token;
    private String token_type;
    private String scope;
    /**
     * Held as a Date; nothing in this class computes it from a number of seconds.
     */
    private Date expired_date;

    /**
     * The no-argument constructor lets reflection create an empty instance before filling the
     * fields.
     */
    public AuthenticationUser() {
    }

    /**
     * The getter and setter names keep the fields' underscores.
     */
    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    /**
     * The first and last names joined by a space.
     */
    public String getFullName() {
        // A null part counts as empty, and trim drops the joining space: "Ann" and null give
        // "Ann", and both null give an empty string, never null.
        return ((first_name == null ? "" : first_name) + " " + (last_name == null ? "" : last_name)).trim();
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getRegistration_id() {
        return registration_id;
    }

    public void setRegistration_id(String registration_id) {
        this.registration_id = registration_id;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Date getExpired_date() {
        return expired_date;
    }

    public void setExpired_date(Date expired_date) {
        this.expired_date = expired_date;
    }
}

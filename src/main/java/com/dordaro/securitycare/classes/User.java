/*
 * Holds a person's account: contact and place details, the activation code and its verification
 * answer, a messaging token, alert status, an online flag and several timestamps. It carries no
 * logic; every value goes in through a setter or the mapping and comes back unchanged from its
 * getter.
 */
package com.dordaro.securitycare.classes;

/**
 * A record under users/<uid>. The database maps it by property name, so it keeps the no-argument
 * constructor and a getter and setter for every stored property.
 */
public class User {

    private String id;
    private String phone;
    private String name;
    private String city;
    private String state;
    private String activationCode;
    /**
     * Text, as the code verification answers it, e.g. "1".
     */
    private String activationStatus;
    private String tokenId;
    /**
     * 0 is safe, 1 is in alert.
     */
    private int status;
    /**
     * A primitive, so it is false until set and never null.
     */
    private boolean online;
    /**
     * This and the other long fields default to 0 until set, so code that reads them cannot tell a
     * missing value from a stored 0.
     */
    private long createdAt;
    private long limitDate;
    private long lastUpdatedCode;
    private long lastLocationUpdate;

    /**
     * The empty constructor leaves every field null, 0 or false.
     */
    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getActivationStatus() {
        return activationStatus;
    }

    /**
     * Stores the text unchanged, so an equals("1") check fails for "01" or " 1".
     */
    public void setActivationStatus(String activationStatus) {
        this.activationStatus = activationStatus;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any int is accepted; only 0 and 1 carry the meanings given on the field.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getLimitDate() {
        return limitDate;
    }

    public void setLimitDate(long limitDate) {
        this.limitDate = limitDate;
    }

    public long getLastUpdatedCode() {
        return lastUpdatedCode;
    }

    public void setLastUpdatedCode(long lastUpdatedCode) {
        this.lastUpdatedCode = lastUpdatedCode;
    }

    public long getLastLocationUpdate() {
        return lastLocationUpdate;
    }

    public void setLastLocationUpdate(long lastLocationUpdate) {
        this.lastLocationUpdate = lastLocationUpdate;
    }
}

/*
 * A failure record that starts empty and is filled through setters: the user who hit the failure,
 * the phone it happened on, where it happened, what it said, and when.
 */
package com.dordaro.securitycare.classes;

/**
 * A failure record pushed under errors. Its name hides java.lang.Error wherever it is imported.
 */
public class Error {

    /**
     * Stored as passed in; the class does not check it against any signed-in user.
     */
    private String userID;
    private String phoneModel;
    /**
     * Where it failed, as "File.java:method".
     */
    private String location;
    /**
     * Free text, with no limit on its length or content.
     */
    private String message;
    private long timestamp;

    /**
     * Every field starts null or zero, so a record pushed before its setters run carries those
     * defaults.
     */
    public Error() {
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

/*
 * Holds four facts about the app and device as a plain bean: each field has a getter and a setter,
 * and the constructor takes nothing, so a field stays null or zero until its setter runs.
 */
package com.dordaro.securitycare.classes;

/**
 * Written under users/<uid>/debugInfo at each login.
 */
public class DebugInfo {

    private String appVersion;
    private String deviceModel;
    /**
     * The Android API level.
     */
    private int deviceVersion;
    private long lastAccess;

    /**
     * Leaves both strings null and both numbers zero; callers fill them through the setters before
     * the record is written.
     */
    public DebugInfo() {
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(int deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }
}

package com.dordaro.securitycare.classes;

public class Alert {

    private String key;
    private String name;
    /**
     * 1 is in alert, 0 is safe, any other value is not activated.
     */
    private int status;

    public Alert(String key, String name, int status) {
        this.key = key;
        this.name = name;
        this.status = status;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }
}

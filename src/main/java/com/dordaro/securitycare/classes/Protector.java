package com.dordaro.securitycare.classes;

public class Protector {

    /**
     * Null when no account is registered with the phone.
     */
    private String name;
    private String phone;

    public Protector(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}

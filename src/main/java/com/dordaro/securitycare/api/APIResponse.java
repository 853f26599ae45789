package com.dordaro.securitycare.api;

/**
 * Gson fills the fields by name from the JSON body, e.g.
 * {"error":0,"code":"protecao","activation":"1"}.
 */
public class APIResponse {

    /**
     * 0 means accepted.
     */
    private int error;
    private String code;
    private String activation;
    /**
     * Sent when the code is rejected.
     */
    private String errorMessage;

    public int getError() {
        return error;
    }

    public String getCode() {
        return code;
    }

    public String getActivation() {
        return activation;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

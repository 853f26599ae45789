package com.dordaro.securitycare.utils;

public class Refs {
    //Google Cloud API URL
    public static final String API_BASE_URL = "https://functions.example/";

    //Permissions request codes
    public static final int PERMISSION_REQUEST_CODE = 201;
    /**
     * These codes are matched in the result callbacks, so each value must stay distinct from the
     * others.
     */
    public static final int CONTACTS_PERMISSION_REQUEST_CODE = 202;

    //Activities request codes
    public static final int MAIN_ACTIVITY_REQUEST_CODE = 101;
    public static final int CONTACT_CHOOSE_REQUEST_CODE = 301;

    //SharedPreferences references
    public static final String SP_CODE_STATUS = "code_status";
    /**
     * Renaming a key leaves values already stored under the old key unread.
     */
    public static final String SP_ALERT_STATUS = "alert_status";
}

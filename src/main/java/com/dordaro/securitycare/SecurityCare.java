/*
 * Holds app-wide static state that other code reads and writes directly: the current user, nearby
 * users keyed by string, the last known location and a few flags. It also builds log tags that
 * point at the calling source line.
 */
package com.dordaro.securitycare;

import android.app.Application;
import android.location.Location;

import com.dordaro.securitycare.classes.User;

import java.util.HashMap;

public class SecurityCare extends Application {
    public static String verificationId;

    public static User currentUser = new User();

    public static boolean isBottomSheetOpen = false;
    public static boolean isFirstTime = false;

    public static Location userLocation;

    public static HashMap<String, User> nearbyUsers = new HashMap<>();

    public static String getTag() {
        StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
        String tag = "";

        for (int i = 0; i < stackTraceElement.length; i++) {
            if (stackTraceElement[i].getMethodName().equals("getTag")) {
                tag = "(" + stackTraceElement[i+1].getFileName() + ":" + stackTraceElement[i+1].getLineNumber() + ")";
            }
        }

        return tag;
    }

    public static String phoneNumberRef;
}

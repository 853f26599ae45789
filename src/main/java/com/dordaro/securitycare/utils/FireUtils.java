/*
 * Static shortcuts to the default Firebase Auth and Realtime Database instances, and to the
 * signed-in user's ID used in per-user paths.
 */
package com.dordaro.securitycare.utils;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FireUtils {

    //static objects
    public static FirebaseAuth getAuth() {
        return FirebaseAuth.getInstance();
    }

    public static DatabaseReference getDatabaseRef() {
        return FirebaseDatabase.getInstance().getReference();
    }
    public static String getUID() {
        // Needs a signed-in user, because getCurrentUser() returns null when nobody is signed in.
        return getAuth().getCurrentUser().getUid();
    }
}

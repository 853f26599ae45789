// Stand-in for Firebase Authentication: the signed-in user. The uid is derived from the phone
// number, so the same phone always gets the same uid.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

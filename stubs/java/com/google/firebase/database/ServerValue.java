// Stand-in for Firebase Realtime Database: placeholders the database replaces when they are written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {
    // Written as the current time in milliseconds.
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}

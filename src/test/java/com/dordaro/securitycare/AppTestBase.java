package com.dordaro.securitycare;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordaro.securitycare.classes.User;
import com.dordaro.securitycare.server.ApiServer;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What every test shares: fresh stand-ins and app state, the API stand-in server, location granted,
 * and small steps a tester takes (run the main looper, sign in, write and read the database).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void resetApp() {
        FirebaseDatabase.reset();
        FirebaseAuth.reset();
        FirebaseMessaging.reset();
        SecurityCare.currentUser = new User();
        SecurityCare.isFirstTime = false;
        SecurityCare.isBottomSheetOpen = false;
        SecurityCare.userLocation = null;
        SecurityCare.nearbyUsers.clear();
        app = RuntimeEnvironment.getApplication();
        ApiServer.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A request still waiting for the database when a test ends must not hold up the next test. */
    @After
    public void stopApiServer() {
        ApiServer.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: HTTP answers come from other threads. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Lays a list out on a phone-sized area, so that its rows are bound. */
    protected static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The code the sign-in stand-in logged for the phone, as the SMS would show it. */
    protected static String smsCode(String phone) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        for (int i = logs.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": verification code (\\d{6})").matcher(logs.get(i).msg);
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("no code sent to " + phone);
    }

    /** Signs in with the phone as a user does, and returns the uid. */
    protected static String signIn(String phone) {
        String[] id = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 2, TimeUnit.MINUTES, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) { }

                    @Override
                    public void onVerificationFailed(FirebaseException e) { }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                });
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(id[0], smsCode(phone)));
        idle();
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** A user record as registration writes it, with the fields the tests vary. */
    protected static Map<String, Object> user(String phone, String name, int status, boolean online) {
        Map<String, Object> user = new HashMap<>();
        user.put("phone", phone);
        user.put("name", name);
        user.put("status", status);
        user.put("online", online);
        user.put("activationCode", "protecao");
        user.put("lastLocationUpdate", 1000L);
        return user;
    }

    /** Signs in with the phone, stores its user record and makes it the app's current user. */
    protected static String signedInUser(String phone, String name) {
        String uid = signIn(phone);
        put("users/" + uid, user(phone, name, 0, true));
        SecurityCare.currentUser = read("users/" + uid).getValue(User.class);
        SecurityCare.currentUser.setId(uid);
        return uid;
    }

    protected static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    protected static void put(String path, Object value) {
        ref(path).setValue(value);
        idle();
    }

    protected static DataSnapshot read(String path) {
        DataSnapshot[] snapshot = new DataSnapshot[1];
        ref(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                snapshot[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
        idle();
        return snapshot[0];
    }
}

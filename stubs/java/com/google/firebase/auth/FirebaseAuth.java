// Stand-in for Firebase Authentication: phone sign-in kept in the app's process. A credential
// signs in when its code is the one PhoneAuthProvider logged for its verification id. Auth state
// listeners are called on the main looper once when added and on every sign-in and sign-out.
// Tests: call FirebaseAuth.reset() between tests; it signs out without telling anyone and drops
// the listeners and the pending verifications.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public static void reset() {
        synchronized (instance) {
            instance.currentUser = null;
            instance.listeners.clear();
        }
        synchronized (PhoneAuthProvider.verifications) {
            PhoneAuthProvider.verifications.clear();
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Sets the language of the SMS text; no SMS is sent here.
    public void useAppLanguage() {
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String[] verification;
        synchronized (PhoneAuthProvider.verifications) {
            verification = PhoneAuthProvider.verifications.get(credential.verificationId);
        }
        if (verification == null || !verification[1].equals(credential.smsCode)) {
            post(() -> source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid.")));
            return source.getTask();
        }
        String uid = UUID.nameUUIDFromBytes(verification[0].getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid);
        synchronized (this) {
            currentUser = user;
        }
        notifyListeners();
        post(() -> source.setResult(new AuthResult(user)));
        return source.getTask();
    }

    public void signOut() {
        synchronized (this) {
            currentUser = null;
        }
        notifyListeners();
    }

    public void addAuthStateListener(AuthStateListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }
        post(() -> deliver(listener));
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        List<AuthStateListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (AuthStateListener listener : current) {
            post(() -> deliver(listener));
        }
    }

    // A listener removed before its turn is not called.
    private void deliver(AuthStateListener listener) {
        boolean active;
        synchronized (this) {
            active = listeners.contains(listener);
        }
        if (active) {
            listener.onAuthStateChanged(this);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

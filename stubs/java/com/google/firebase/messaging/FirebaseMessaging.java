// Stand-in for Firebase Cloud Messaging: there is no push server here, so it only keeps the set
// of topics this install is subscribed to (getSubscribedTopics, for testers). Tasks complete on
// the main looper. Tests: call FirebaseMessaging.reset() between tests to empty the set.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new TreeSet<>();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public static void reset() {
        synchronized (instance) {
            instance.topics.clear();
        }
    }

    public synchronized Set<String> getSubscribedTopics() {
        return new TreeSet<>(topics);
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (this) {
            topics.add(topic);
        }
        return done();
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        synchronized (this) {
            topics.remove(topic);
        }
        return done();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(null));
        return source.getTask();
    }
}

// Stand-in for Firebase Realtime Database: an in-memory replacement, in the app's process.
// The tree is kept as nested maps that are never changed once built (a write rebuilds the maps
// along its path), so a snapshot can hold a node without copying it. On first use the tree is
// loaded from /firebase_seed.json on the classpath. Events and write completions are posted to
// the main looper, as the real client delivers them. Every access locks this object, so other
// threads (e.g. a stand-in HTTP server) may read and write too.
// Tests: call FirebaseDatabase.reset() between tests (Robolectric runs them all in one JVM); it
// drops all data and listeners, and the seed is loaded again on next use.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private boolean loaded;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public static void reset() {
        synchronized (instance) {
            instance.loaded = false;
            instance.root = null;
            instance.registrations.clear();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized Object read(List<String> path) {
        load();
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        load();
        root = put(root, path, 0, value);
        for (Registration registration : new ArrayList<>(registrations)) {
            if (related(registration.query.path, path)) {
                registration.update(read(registration.query.path));
            }
        }
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now <= lastPushTime;
        if (sameTime) {
            now = lastPushTime;
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            // Same millisecond: count the random part up by one, so keys stay in order.
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) {
                lastPushRandom[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastPushRandom[i]++;
            }
        } else {
            for (int i = 0; i < 12; i++) {
                lastPushRandom[i] = random.nextInt(64);
            }
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        }
        return new String(key);
    }

    synchronized void addValueListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener, null);
        registrations.add(registration);
        registration.update(read(query.path));
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener);
        registrations.add(registration);
        registration.update(read(query.path));
    }

    synchronized void removeListener(Query query, Object listener) {
        registrations.removeIf(registration -> (registration.valueListener == listener
                || registration.childListener == listener) && registration.query.sameSpec(query));
    }

    private synchronized boolean isActive(Registration registration) {
        return registrations.contains(registration);
    }

    private void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/firebase_seed.json")) {
            if (in != null) {
                root = ValueMapper.toTree(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class));
            }
        } catch (IOException e) {
            throw new DatabaseException("Could not read /firebase_seed.json", e);
        }
    }

    // Returns a copy of node with value at path (null removes it); maps left empty disappear.
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(ValueMapper.KEY_ORDER);
        if (node instanceof Map) {
            map.putAll(ValueMapper.asMap(node));
        }
        String key = path.get(index);
        Object child = put(map.get(key), path, index + 1, value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // One listener added with addValueEventListener or addChildEventListener, with what it was
    // last told (the query's value, or its children in query order).
    private class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        boolean started;
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        // Called with the lock held, with the node now at the query's location.
        void update(Object node) {
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            if (valueListener != null) {
                Object value = query.view(node);
                if (started && Objects.equals(value, last)) {
                    return;
                }
                started = true;
                last = value;
                post(() -> {
                    if (isActive(this)) {
                        valueListener.onDataChange(new DataSnapshot(key, value));
                    }
                });
                return;
            }
            LinkedHashMap<String, Object> children = query.children(node);
            Map<String, Object> before = started ? ValueMapper.asMap(last) : new LinkedHashMap<>();
            started = true;
            last = children;
            List<Runnable> events = new ArrayList<>();
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!children.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    events.add(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                String previousName = previous;
                if (!before.containsKey(entry.getKey())) {
                    events.add(() -> childListener.onChildAdded(snapshot, previousName));
                } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                    events.add(() -> childListener.onChildChanged(snapshot, previousName));
                }
                previous = entry.getKey();
            }
            if (events.isEmpty()) {
                return;
            }
            post(() -> {
                for (Runnable event : events) {
                    if (!isActive(this)) {
                        return;
                    }
                    event.run();
                }
            });
        }
    }
}

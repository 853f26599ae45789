// Stand-in for Firebase Realtime Database: a location in the in-memory tree of FirebaseDatabase.
// Writes change the tree at once; their Tasks and completion listeners finish on the main looper.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(ValueMapper.split(pathString));
        return new DatabaseReference(database, childPath);
    }

    public DatabaseReference push() {
        return child(database.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        setValue(value, null, (error, ref) -> source.setResult(null));
        return source.getTask();
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value, null, listener);
    }

    // The priority is not kept: nothing here orders by priority.
    public void setValue(Object value, Object priority, CompletionListener listener) {
        database.write(path, ValueMapper.toTree(value));
        FirebaseDatabase.post(() -> {
            if (listener != null) {
                listener.onComplete(null, this);
            }
        });
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}

// Stand-in for Firebase Realtime Database: a location with an optional ordering, range and limit,
// evaluated against the in-memory tree of FirebaseDatabase. Listeners get their events on the
// main looper.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    private static final int BY_KEY = 1;
    private static final int BY_CHILD = 2;

    final FirebaseDatabase database;
    final List<String> path;
    private int orderBy;
    private List<String> orderPath;
    private boolean hasStart;
    private Object start;
    private boolean hasEnd;
    private Object end;
    private int limit;
    private boolean limitLast;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.orderPath = orderPath;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        query.limit = limit;
        query.limitLast = limitLast;
        return query;
    }

    /**
     * Calling an orderBy method a second time just replaces the ordering here, whereas Firebase
     * throws IllegalArgumentException when orderBy calls are combined.
     */
    public Query orderByChild(String childPath) {
        Query query = copy();
        query.orderBy = BY_CHILD;
        query.orderPath = ValueMapper.split(childPath);
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderBy = BY_KEY;
        return query;
    }

    /**
     * The later bound simply wins here; Firebase throws when a start bound is set twice through
     * startAt or equalTo.
     */
    public Query startAt(String value) {
        Query query = copy();
        query.hasStart = true;
        query.start = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.hasEnd = true;
        query.end = value;
        return query;
    }

    public Query equalTo(String value) {
        return startAt(value).endAt(value);
    }

    /**
     * A limit of zero or less means no limit in this stub, and a second limit replaces the first;
     * Firebase throws IllegalArgumentException in both cases.
     */
    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = false;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = true;
        return query;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addValueListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = view(database.read(path));
        FirebaseDatabase.post(() -> listener.onDataChange(new DataSnapshot(key, value)));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeListener(this, listener);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && orderBy == other.orderBy && Objects.equals(orderPath, other.orderPath)
                && hasStart == other.hasStart && Objects.equals(start, other.start)
                && hasEnd == other.hasEnd && Objects.equals(end, other.end)
                && limit == other.limit && limitLast == other.limitLast;
    }

    // The value a value listener sees: the node itself, or for an ordered or filtered query its
    // matching children in query order (null when none match).
    Object view(Object node) {
        if (orderBy == 0 && !hasStart && !hasEnd && limit == 0) {
            return node;
        }
        Map<String, Object> children = children(node);
        return children.isEmpty() ? null : children;
    }

    // The node's children that the query matches, in query order.
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : ValueMapper.asMap(node).entrySet()) {
                if ((!hasStart || compareToBound(entry, start) >= 0) && (!hasEnd || compareToBound(entry, end) <= 0)) {
                    entries.add(entry);
                }
            }
        }
        entries.sort((a, b) -> {
            int result = orderBy == BY_CHILD ? ValueMapper.compareValues(childValue(a), childValue(b)) : 0;
            return result != 0 ? result : ValueMapper.KEY_ORDER.compare(a.getKey(), b.getKey());
        });
        if (limit > 0 && entries.size() > limit) {
            entries = limitLast ? entries.subList(entries.size() - limit, entries.size()) : entries.subList(0, limit);
        }
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private int compareToBound(Map.Entry<String, Object> entry, Object bound) {
        if (orderBy == BY_CHILD) {
            return ValueMapper.compareValues(childValue(entry), bound);
        }
        // With no orderBy call the bound is compared with the key here, while Firebase orders and
        // filters such a query by priority, which this stub does not keep.
        return ValueMapper.KEY_ORDER.compare(entry.getKey(), (String) bound);
    }

    private Object childValue(Map.Entry<String, Object> entry) {
        Object node = entry.getValue();
        for (String key : orderPath) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }
}

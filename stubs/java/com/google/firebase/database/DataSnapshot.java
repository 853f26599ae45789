// Stand-in for Firebase Realtime Database: an unchanging copy of the data at a location (or of a
// query's matching children, in query order) at the time of the event.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return ValueMapper.toPlain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) ValueMapper.convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        // Firebase throws unless the indicator directly subclasses GenericTypeIndicator with a
        // type argument; this stub falls back to getValue() and takes the first argument of any
        // generic superclass.
        Type type = typeIndicator.getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return (T) getValue();
        }
        return (T) ValueMapper.convert(value, ((ParameterizedType) type).getActualTypeArguments()[0]);
    }

    public DataSnapshot child(String path) {
        List<String> keys = ValueMapper.split(path);
        Object node = value;
        for (String childKey : keys) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(childKey) : null;
        }
        return new DataSnapshot(keys.isEmpty() ? key : keys.get(keys.size() - 1), node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ValueMapper.asMap(value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}

// Stand-in for Firebase Realtime Database: turns written values into tree nodes and tree nodes
// back into the types asked for. A node is a String, Boolean, Long, Double, or a map sorted by
// key; whole numbers are kept as Long, lists as maps keyed "0", "1", ... and plain objects
// through their public getters (written) and setters (read), as the real client does.
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class ValueMapper {
    // Keys that are 32-bit integers come first, in numeric order, then the others as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private ValueMapper() {
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /**
     * Empty segments are dropped and no key is checked, whereas Firebase throws DatabaseException
     * for paths containing '.', '#', '$', '[' or ']'.
     */
    static List<String> split(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(key);
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) < 9.007199254740992E15) {
                return (long) number;
            }
            return number;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            Map<?, ?> source = (Map<?, ?>) value;
            // The local clock at write time stands in for the server time that Firebase writes.
            if (source.size() == 1 && "timestamp".equals(source.get(".sv"))) {
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                // Keys of any type are turned into strings, while Firebase throws when serializing
                // a Map whose keys are not strings.
                putChild(map, String.valueOf(entry.getKey()), toTree(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            // Any Collection is written as a list here, Sets included; Firebase accepts only Lists
            // and throws for other Collections.
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(map, String.valueOf(index++), toTree(item));
            }
        } else {
            // Only public getters are read here; Firebase also writes public fields and honours
            // @Exclude and @PropertyName.
            for (Method method : value.getClass().getMethods()) {
                String property = getterProperty(method);
                if (property != null) {
                    try {
                        putChild(map, property, toTree(method.invoke(value)));
                    } catch (ReflectiveOperationException e) {
                        throw new DatabaseException("Could not read " + property + " of " + value.getClass().getName(), e);
                    }
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object node) {
        if (node != null) {
            map.put(key, node);
        }
    }

    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.isBridge()
                || method.getReturnType() == void.class || method.getDeclaringClass() == Object.class
                || method.getDeclaringClass().getName().startsWith("android.")) {
            return null;
        }
        if (name.startsWith("get") && name.length() > 3) {
            return propertyName(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    // getOnline / isOnline / setOnline -> "online"; the leading capitals are lowered ("URL" -> "url").
    private static String propertyName(String rest) {
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // What DataSnapshot.getValue() gives: maps, lists (for keys 0..n-1), String, Boolean, Long, Double.
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = asMap(node);
        // Only keys exactly 0..n-1 become a list here, whereas Firebase also turns a sparse map of
        // integer keys into a list padded with nulls when the largest key is below twice the key
        // count.
        if (isList(map)) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) {
                list.add(toPlain(map.get(String.valueOf(i))));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return result;
    }

    private static boolean isList(Map<String, Object> map) {
        for (int i = 0; i < map.size(); i++) {
            if (!map.containsKey(String.valueOf(i))) {
                return false;
            }
        }
        return true;
    }

    static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            // The key type argument is ignored here; Firebase throws unless a Map's key type is
            // String.
            if (Map.class.isAssignableFrom(raw)) {
                return convertMap(node, arguments[1]);
            }
            if (Collection.class.isAssignableFrom(raw)) {
                return convertList(node, arguments[0]);
            }
            return convert(node, raw);
        }
        if (!(type instanceof Class) || type == Object.class) {
            return toPlain(node);
        }
        Class<?> valueType = (Class<?>) type;
        if (valueType == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw mismatch(node, valueType);
        }
        if (valueType == Boolean.class || valueType == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw mismatch(node, valueType);
        }
        if (valueType == Integer.class || valueType == int.class) {
            double number = number(node, valueType).doubleValue();
            if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + node);
            }
            return ((Number) node).intValue();
        }
        if (valueType == Long.class || valueType == long.class) {
            return number(node, valueType).longValue();
        }
        if (valueType == Double.class || valueType == double.class) {
            return number(node, valueType).doubleValue();
        }
        if (valueType == Float.class || valueType == float.class) {
            return number(node, valueType).floatValue();
        }
        if (Map.class.isAssignableFrom(valueType)) {
            return convertMap(node, Object.class);
        }
        if (Collection.class.isAssignableFrom(valueType)) {
            return convertList(node, Object.class);
        }
        // Enums fall through to the bean path, so a String node throws here, whereas Firebase
        // reads an enum from its name.
        return convertBean(node, valueType);
    }

    private static Number number(Object node, Class<?> valueType) {
        if (node instanceof Number) {
            return (Number) node;
        }
        throw mismatch(node, valueType);
    }

    private static DatabaseException mismatch(Object node, Class<?> valueType) {
        return new DatabaseException("Failed to convert value of type " + node.getClass().getName()
                + " to " + valueType.getSimpleName());
    }

    private static Map<String, Object> convertMap(Object node, Type valueType) {
        if (!(node instanceof Map)) {
            throw new DatabaseException("Expected a Map while deserializing, but got a " + node.getClass().getName());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : asMap(node).entrySet()) {
            result.put(entry.getKey(), convert(entry.getValue(), valueType));
        }
        return result;
    }

    private static List<Object> convertList(Object node, Type itemType) {
        if (!(node instanceof Map) || !isList(asMap(node))) {
            throw new DatabaseException("Expected a List while deserializing, but got a " + node.getClass().getName());
        }
        List<Object> result = new ArrayList<>();
        for (int i = 0; i < asMap(node).size(); i++) {
            result.add(convert(asMap(node).get(String.valueOf(i)), itemType));
        }
        return result;
    }

    // Properties the class has no setter for are ignored.
    private static Object convertBean(Object node, Class<?> valueType) {
        if (!(node instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + node.getClass().getName()
                    + " to type " + valueType.getName());
        }
        Map<String, Object> map = asMap(node);
        try {
            Object bean = valueType.getConstructor().newInstance();
            for (Method method : valueType.getMethods()) {
                String name = method.getName();
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1 || method.isBridge()
                        || !name.startsWith("set") || name.length() <= 3) {
                    continue;
                }
                String property = propertyName(name.substring(3));
                // A key with no matching setter is skipped silently, while Firebase also sets
                // public fields and logs a warning for properties it cannot set.
                if (map.containsKey(property)) {
                    method.invoke(bean, convert(map.get(property), method.getGenericParameterTypes()[0]));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + valueType.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize to " + valueType.getName(), e);
        }
    }

    // Order of values in orderByChild: null, false, true, numbers, strings, then maps.
    static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        return value instanceof String ? 3 : 4;
    }
}

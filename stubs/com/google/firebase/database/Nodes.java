// Part of the stand-in for the Firebase Realtime Database (not a Firebase class): the pure tree
// code. A node is null (nothing), a String, Long, Double or Boolean, or a TreeMap of child key to
// child node sorted in key order. Lists are stored as children "0", "1", ... A node is never
// changed once built; a write builds new maps along its path and shares the rest.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
final class Nodes {

    /** Integer keys first, numerically, then the other keys in String order. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean aInt = isIntegerKey(a);
            boolean bInt = isIntegerKey(b);
            if (aInt && bInt) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            if (aInt != bInt) {
                return aInt ? -1 : 1;
            }
            return a.compareTo(b);
        }
    };

    private Nodes() {
    }

    /** True for keys such as "0", "42" or "-7"; false for "007", "-0", "" or very long digits. */
    static boolean isIntegerKey(String key) {
        int start = key.startsWith("-") ? 1 : 0;
        int length = key.length() - start;
        if (length < 1 || length > 18) {
            return false;
        }
        if (key.charAt(start) == '0' && (length > 1 || start == 1)) {
            return false;
        }
        for (int i = start; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }

    /** Copies a value the app writes into a node. Empty maps and lists become null. */
    static Object fromValue(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof Boolean) {
            return Boolean.valueOf((Boolean) value);
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9.0e18) {
                return Long.valueOf((long) d);
            }
            return Double.valueOf(d);
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = entry.getKey() == null ? "" : entry.getKey().toString();
                if (key.isEmpty() || key.contains("/")) {
                    throw new IllegalArgumentException("Invalid key in stand-in database: '" + key + "'");
                }
                putChild(children, key, fromValue(entry.getValue()));
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(children, String.valueOf(i), fromValue(list.get(i)));
            }
        } else {
            throw new IllegalArgumentException("Stand-in database cannot store " + value.getClass().getName());
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object child) {
        if (child != null) {
            children.put(key, child);
        }
    }

    /** Copies a node out as HashMap, ArrayList (keys exactly 0..n-1) or a plain value. */
    static Object toValue(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = (Map<String, Object>) node;
        if (isList(children)) {
            List<Object> list = new ArrayList<>();
            for (Object child : children.values()) {
                list.add(toValue(child));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    private static boolean isList(Map<String, Object> children) {
        int i = 0;
        for (String key : children.keySet()) {
            if (!key.equals(String.valueOf(i))) {
                return false;
            }
            i++;
        }
        return true;
    }

    static Object get(Object node, String[] segments) {
        for (String segment : segments) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(segment);
        }
        return node;
    }

    /**
     * Returns a new node equal to node with value placed at segments[from..]. Maps left empty
     * become null, so empty parents vanish.
     */
    static Object put(Object node, String[] segments, int from, Object value) {
        if (from == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        String key = segments[from];
        Object child = put(copy.get(key), segments, from + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /**
     * The keys of children a query keeps, in query order. With orderKey, children are ordered by
     * their child orderKey (absent, false, true, numbers, strings, then objects), ties by key.
     * With equalValue, only children whose child orderKey is that String are kept.
     */
    static List<String> queryKeys(final Map<String, Object> children, String orderKey, String equalValue) {
        final String[] orderPath = split(orderKey);
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            if (equalValue == null || equalValue.equals(get(entry.getValue(), orderPath))) {
                keys.add(entry.getKey());
            }
        }
        keys.sort(new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int result = compareValues(get(children.get(a), orderPath), get(children.get(b), orderPath));
                return result != 0 ? result : KEY_ORDER.compare(a, b);
            }
        });
        return keys;
    }

    private static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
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
            return ((Boolean) value) ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}

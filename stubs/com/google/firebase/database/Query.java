// Stand-in for the Firebase Realtime Database query: a location plus an optional orderByChild
// key and equalTo value, read from the in-memory tree kept by FirebaseDatabase.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public class Query {

    // Location without leading or trailing '/', "" for the root.
    final String path;
    final String orderKey;
    final String equalValue;

    Query(String path, String orderKey, String equalValue) {
        this.path = path;
        this.orderKey = orderKey;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        if (key == null || Nodes.split(key).length == 0) {
            throw new IllegalArgumentException("orderByChild needs a child key");
        }
        return new Query(path, key, equalValue);
    }

    /** Keeps only the children whose orderByChild child is this String. Call orderByChild first. */
    public Query equalTo(String value) {
        if (orderKey == null) {
            throw new IllegalStateException("The stand-in database supports equalTo only after orderByChild");
        }
        return new Query(path, orderKey, value);
    }

    /**
     * The listener gets the current data (posted to the main thread, never during this call)
     * and again after every write at, above or below this location, until it is removed.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, false);
        return listener;
    }

    /** The listener gets the current data once, posted to the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.addListener(this, listener, true);
    }

    /** Removes the listener from this location, whichever query of the location it was added through. */
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.removeListener(path, listener);
    }

    /** The data this query sees in the given tree. */
    DataSnapshot snapshot(Object root) {
        String[] segments = Nodes.split(path);
        String key = segments.length == 0 ? null : segments[segments.length - 1];
        Object node = Nodes.get(root, segments);
        if (orderKey == null) {
            return new DataSnapshot(key, node, null);
        }
        if (!(node instanceof Map)) {
            return new DataSnapshot(key, equalValue == null ? node : null, null);
        }
        Map<String, Object> children = (Map<String, Object>) node;
        List<String> keys = Nodes.queryKeys(children, orderKey, equalValue);
        TreeMap<String, Object> kept = new TreeMap<>(Nodes.KEY_ORDER);
        for (String childKey : keys) {
            kept.put(childKey, children.get(childKey));
        }
        return new DataSnapshot(key, kept.isEmpty() ? null : kept, keys);
    }
}

// Stand-in for the Firebase Realtime Database snapshot: the data at one location, taken at the
// moment of a write (or of adding the listener).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class DataSnapshot {

    private final String key;
    // Internal tree node (see Nodes). Nodes are never changed after they are built, so the
    // snapshot can hold one without copying it.
    private final Object node;
    // Order of the children for a query snapshot; null means normal key order.
    private final List<String> order;

    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    /** The last segment of the location, or null for the root. */
    public String getKey() {
        return key;
    }

    /**
     * A fresh copy of the data: HashMap, ArrayList, String, Long, Double, Boolean, or null when
     * nothing is stored here. The caller may change it freely.
     */
    public Object getValue() {
        return Nodes.toValue(node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            Iterable<String> keys = order != null ? order : map.keySet();
            for (String childKey : keys) {
                children.add(new DataSnapshot(childKey, map.get(childKey), null));
            }
        }
        return children;
    }
}

// Stand-in for the Firebase Realtime Database reference: a location in the in-memory tree kept
// by FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(String path) {
        super(path, null, null);
    }

    /** The location below this one; pathString may contain '/'. */
    public DatabaseReference child(String pathString) {
        String[] segments = Nodes.split(pathString);
        if (segments.length == 0) {
            throw new IllegalArgumentException("child needs a non-empty path");
        }
        String childPath = String.join("/", segments);
        return new DatabaseReference(path.isEmpty() ? childPath : path + "/" + childPath);
    }

    /** A new child location with a fresh key that sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.nextPushKey());
    }

    /** The last segment of the location, or null for the root. */
    public String getKey() {
        if (path.isEmpty()) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Replaces the data here with a copy of value (Map, List, String, Boolean or Number).
     * Null, an empty map or an empty list deletes it.
     */
    public void setValue(Object value) {
        FirebaseDatabase.write(this, value, null);
    }

    /** As setValue(value); the listener is called with a null error after the listener callbacks of this write. */
    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.write(this, value, listener);
    }

    public void removeValue() {
        FirebaseDatabase.write(this, null, null);
    }
}

// Stand-in for the Firebase Realtime Database error. The in-memory stand-in never fails, so
// nothing creates one; the class exists so callers compile.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

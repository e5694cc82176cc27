// Stand-in for the Firebase Realtime Database error. The in-memory stand-in never fails, so
// nothing creates one; the class exists so callers compile.
package com.google.firebase.database;

public class DatabaseError {
}

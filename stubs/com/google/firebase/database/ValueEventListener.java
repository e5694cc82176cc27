// Stand-in for the Firebase Realtime Database value listener interface.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by the stand-in: the in-memory tree has no permissions and no network. */
    void onCancelled(DatabaseError databaseError);
}

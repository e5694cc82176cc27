// Stand-in for Firebase Authentication: no passwords, tokens or server. It only remembers
// which user is signed in. Tests and local runs set that user with signIn().
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** The signed-in user, or null when nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Stand-in only: makes the given user the signed-in user. Passing null signs out. */
    public void signIn(FirebaseUser user) {
        currentUser = user;
    }
}

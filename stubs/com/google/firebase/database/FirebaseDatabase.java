// Stand-in for the Firebase Realtime Database: one in-memory tree per process, no server.
// Listener and completion callbacks are posted to the main Looper, never run inside the call
// that caused them. Stand-in-only hooks: reset() and listenerCount(), for tests.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    // All state is guarded by FirebaseDatabase.class.
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static int generation;
    private static long lastPushTime;
    private static long pushCount;

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /**
     * Stand-in only: drops the whole tree and every registered listener. Callbacks already
     * posted for them (completion listeners included) are not delivered.
     */
    public static synchronized void reset() {
        root = null;
        registrations.clear();
        generation++;
    }

    /** Stand-in only: how many listeners are registered and not yet removed or delivered once. */
    public static synchronized int listenerCount() {
        return registrations.size();
    }

    static synchronized void addListener(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        registrations.add(registration);
        deliver(registration, query.snapshot(root));
    }

    static synchronized void removeListener(String path, ValueEventListener listener) {
        Iterator<Registration> iterator = registrations.iterator();
        while (iterator.hasNext()) {
            Registration registration = iterator.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                iterator.remove();
            }
        }
    }

    static synchronized void write(final DatabaseReference ref, Object value, final DatabaseReference.CompletionListener done) {
        String[] segments = Nodes.split(ref.path);
        root = Nodes.put(root, segments, 0, Nodes.fromValue(value));
        for (Registration registration : registrations) {
            if (!registration.once && related(registration.query.path, ref.path)) {
                deliver(registration, registration.query.snapshot(root));
            }
        }
        if (done != null) {
            final int writeGeneration = generation;
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (FirebaseDatabase.class) {
                        if (generation != writeGeneration) {
                            return;
                        }
                    }
                    done.onComplete(null, ref);
                }
            });
        }
    }

    /** Twenty characters: eight for the time, twelve for a counter, so later keys sort later. */
    static synchronized String nextPushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        pushCount++;
        return encode(lastPushTime, 8) + encode(pushCount, 12);
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % PUSH_CHARS.length()));
            number = number / PUSH_CHARS.length();
        }
        return new String(chars);
    }

    /** True when one path is the other or lies below it. */
    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private static void deliver(final Registration registration, final DataSnapshot snapshot) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.class) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                    if (registration.once) {
                        registrations.remove(registration);
                    }
                }
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

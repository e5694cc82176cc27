// Stand-in for the OneSignal push service: it delivers nothing. Each notification is logged and
// a copy is added to the public list sent, which a run or test can read and clear.
package com.onesignal;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OneSignal {

    public interface PostNotificationResponseHandler {
        void onSuccess(JSONObject response);

        void onFailure(JSONObject response);
    }

    /** Stand-in only: every notification posted so far, oldest first. */
    public static final List<JSONObject> sent = new ArrayList<>();

    private static final String TAG = "OneSignal";

    /** Logs the notification and keeps a copy in sent; the handler, if any, is never called. */
    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        Log.i(TAG, "Stand-in, not delivered: " + json);
        try {
            synchronized (sent) {
                sent.add(new JSONObject(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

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

    public static void postNotification(JSONObject json, PostNotificationResponseHandler handler) {
        Log.i(TAG, "Stand-in, not delivered: " + json);
        JSONObject response = new JSONObject();
        try {
            synchronized (sent) {
                sent.add(new JSONObject(json.toString()));
                response.put("id", "stand-in-" + sent.size());
            }
            response.put("recipients", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (handler != null) {
            handler.onSuccess(response);
        }
    }
}

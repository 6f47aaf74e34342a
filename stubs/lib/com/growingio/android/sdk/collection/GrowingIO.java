// Stand-in for the GrowingIO SDK's tracker: no analytics service here, events and user attributes are logged.
package com.growingio.android.sdk.collection;

import android.util.Log;

import org.json.JSONObject;

public class GrowingIO {
    private static final String TAG = "GrowingIO";
    private static final GrowingIO sInstance = new GrowingIO();

    public static GrowingIO getInstance() {
        return sInstance;
    }

    public void track(String event, JSONObject variables) {
        Log.i(TAG, "track " + event + " " + variables);
    }

    public void setPeopleVariable(JSONObject variables) {
        Log.i(TAG, "people " + variables);
    }
}

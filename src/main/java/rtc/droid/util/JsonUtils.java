/*
 * Wraps JSONObject.put so a JSONException is logged rather than thrown to the caller.
 */
package rtc.droid.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static void putSafely(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            RtcLogger.error(TAG, "jsonPut error: " + e.getMessage());
        }
    }
}

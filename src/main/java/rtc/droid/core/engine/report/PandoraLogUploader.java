/*
 * Reads a log file into a one-element JSON array payload and builds an ingest URL ending in an
 * access token fetched over HTTP GET. A single lazily created instance holds the two URLs and a
 * TokenCache, and that cache reads tokenUrl from its enclosing instance. getUploadUrl goes through
 * TokenCache.getToken, which refreshes before returning, so each call to getUploadUrl performs one
 * GET.
 */
package rtc.droid.core.engine.report;

import rtc.droid.util.HttpRequest;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PandoraLogUploader {

    public static PandoraLogUploader instance = null;
    public String tokenUrl = "https://auth.example/shortvideo/log/token";
    public String ingestUrl = "https://ingest.example/api/v1/data?host=rtc_sdk_log&sourcetype=json&repo=rtc_sdk_log&token=";
    public PandoraLogUploader() {
        tokenCache = new TokenCache();
    }

    public static PandoraLogUploader getInstance() {
        if (instance == null) {
            instance = new PandoraLogUploader();
        }
        return instance;
    }

// 序列化字节文件内容
    public String buildLogPayload(File file, String origin) {
        String payload;

        StringBuilder stringBuilder = new StringBuilder();
        // The origin text comes before the file's lines and ends up inside the "raw" field; the
        // "origin" JSON field holds the file name instead.
        if (origin != null) {
            stringBuilder.append(origin);
        }
        String line;
        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(file));
            // readLine strips line terminators and a "\n" is added after each line. For lines "a"
            // and "b" with a null origin, raw becomes "a\nb\n", with a trailing newline.
            while ((line = br.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }
            br.close();
        }
        catch (IOException e) {
            // On a read error, whatever text was gathered before the failure is still used.
            RtcLogger.error("PandoraManager", "Error on reading file");
        }

        payload = stringBuilder.toString();
        // Returns null only when the origin is null or empty and no file text was read.
        if (payload.length() == 0)
            return null;

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        // The result has the form [{"origin": file name, "raw": text, "timestamp": last-modified
        // time in epoch milliseconds}].
        JsonUtils.putSafely(jsonObject, "origin", file.getName());
        JsonUtils.putSafely(jsonObject, "raw", stringBuilder.toString());
        JsonUtils.putSafely(jsonObject, "timestamp", file.lastModified());
        jsonArray.put(jsonObject);

        return jsonArray.toString();
    }

    private class TokenCache {
        /**
         * 20 × 60 × 1000 = 1,200,000 ms.
         */
        public final long ttlMillis = 20 * 60 * 1000;  //20min
        public long fetchedAtMillis = System.currentTimeMillis();
        public String token;

        public String getToken() {
            refreshToken();
            return token;
        }

        public final void refreshToken() {
            String response = null;
            try {
                HttpRequest httpReq = new HttpRequest("GET", tokenUrl, null);
                // When send returns null or the JSON fails to parse, the old token and
                // fetchedAtMillis are kept; optString yields "" if the response has no "token"
                // key.
                if ((response = httpReq.send(false)) != null) {
                    JSONObject tokenJson = new JSONObject(response);
                    token = tokenJson.optString("token");
                    fetchedAtMillis = System.currentTimeMillis();
                }
            } catch (JSONException e) {
                RtcLogger.error("PandoraManager", "GET token error:" + e.toString());
            }
        }
    }
    public TokenCache tokenCache;
    /**
     * If no fetch has succeeded yet, token is null and string concatenation appends the text
     * "null".
     */
    public String getUploadUrl() {
        return  ingestUrl + tokenCache.getToken();
    }
}

/*
 * Gathers crash data through chained setters and sends it by handing itself to a ReportSender.
 * Thread, throwable and custom parameters are only stored and read back through getters; toJson
 * serializes just the report fields.
 */
package com.qiniu.droid.qcrash;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportBuilder {

    public Context context;
    public Thread thread;
    public Throwable throwable;
    /**
     * Keys are unique, so putting an existing key replaces its value.
     */
    public Map<String, String> customParams = new HashMap<String, String>();
    public Map<String, String> reportFields = new HashMap<String, String>();

    public ReportBuilder(Context context) {
        this.context = context;
    }

    public ReportBuilder setThread(Thread thread) {
        this.thread = thread;
        return this;
    }

    public Thread getThread() {
        return thread;
    }

    public ReportBuilder setThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    /**
     * Copies every entry of params; a null map throws NullPointerException.
     */
    public ReportBuilder putCustomParams(Map<String, String> params) {
        customParams.putAll(params);
        return this;
    }

    public ReportBuilder putCustomParam(String key, String val) {
        customParams.put(key, val);
        return this;
    }

    public String getCustomParam(String key) {
        return customParams.get(key);
    }

    /**
     * Stored under the enum constant's name, the same key getReportField looks up.
     */
    public ReportBuilder putReportField(ReportField key, String val) {
        reportFields.put(key.name(), val);
        return this;
    }

    public String getReportField(ReportField key) {
        return reportFields.get(key.name());
    }

    public JSONObject toJson() throws JSONException {

        // Fields {K: "v"} become {"__logs__": [{"K": "v"}]}: one object in a one-element array.
        JSONObject root = new JSONObject();

        JSONArray logs = new JSONArray();
        JSONObject log = new JSONObject(reportFields);
        logs.put(log);
        root.put("__logs__", logs);

        return root;
    }

    /**
     * Exceptions from sendReport are logged, not thrown, so callers see no failure; Errors still
     * propagate.
     */
    public void send() {
        ReportSender sender = new ReportSender(context, this);
        try {
            sender.sendReport();
            CrashLog.logInfo("ReportBuilder", "ReportBuilder build report success");
        } catch (Exception e) {
            CrashLog.logError("ReportBuilder", "ReportBuilder build report failed " + e);
        }
    }
}

/*
 * Sends one stored report as a UTF-8 JSON POST to the URL given at construction and returns the
 * HTTP status; it makes one attempt and does not retry.
 */
package com.qiniu.droid.qcrash;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs one stored report's JSON to its report_url.
 */
public class ReportUploader {
    public final String json;
    public final String url;

    public ReportUploader(String json, String url) {
        this.json = json;
        this.url = url;
    }

    /**
     * Returns the HTTP status of the response; a failed connection throws instead.
     */
    public int call() throws IOException {
        byte[] body = json.getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The length is the UTF-8 byte count, not json.length(), so a body with multi-byte
            // characters still matches its Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(body);
            outputStream.close();
            // An error status such as 500 is returned here, not thrown.
            return connection.getResponseCode();
        } finally {
            // Runs even when writing throws, so the connection is released on every path.
            connection.disconnect();
        }
    }
}

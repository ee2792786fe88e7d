/*
 * Uploads, on one background thread, the reports left on disk by earlier runs, one file after
 * another.
 */
package com.qiniu.droid.qcrash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartupReportSender {
  public void sendCachedReports() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        for (File report : FileManager.getInstance().listReportFiles()) {
          try (BufferedReader reader = new BufferedReader(new FileReader(report))) {
            // Only the first line of the file is read, and only the first entry of its "__logs__"
            // array is sent.
            JSONObject log = new JSONObject(reader.readLine())
                    .getJSONArray("__logs__").getJSONObject(0);
            // report_url is taken out of the entry before upload and used as the target; a file
            // without it is never sent and stays on disk.
            String reportUrl = (String) log.remove("report_url");
            String jsonString = new JSONObject().put("__logs__", new JSONArray().put(log)).toString();
            if (reportUrl != null) {
              int responseCode = new ReportUploader(jsonString, reportUrl).call();
              if (responseCode == HttpURLConnection.HTTP_OK) {
                CrashLog.logInfo("ApplicationStartupProcessor", "sendReport" + report.getName() + " success");
                // Files are deleted only after HTTP 200; any other response or exception keeps the
                // file for the next start, and the loop moves on.
                report.delete();
              } else {
                CrashLog.logWarn("ApplicationStartupProcessor", "sendReport " + report.getName() +
                        " failed, responseCode = " + responseCode);
              }
            } else {
              CrashLog.logWarn("ApplicationStartupProcessor", "sendReport failed," +
                      report.getName() + " not found report_url");
            }
          } catch (Exception e) {
            CrashLog.logWarn("ApplicationStartupProcessor", "sendReport " + report.getName() + " failed " + e);
          }
        }
      }
    }).start();
  }
}

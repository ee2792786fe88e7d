package com.qiniu.droid.qcrash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Owns the crash dir: the native handler writes its crash files there, and each report is stored
 * there as one JSON line in a file "report_*.json" until StartupReportSender sends it.
 */
public class FileManager {
    private static final String REPORT_PREFIX = "report_";
    private static final String REPORT_SUFFIX = ".json";

    public static final FileManager INSTANCE = new FileManager();
    /**
     * Null until init runs; saveReport and listReportFiles need init to have run first.
     */
    public File logDir;

    public static FileManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        logDir = new File(context.getFilesDir(), "qcrash");
        // The mkdirs result is ignored; if the dir is missing, saveReport throws IOException and
        // listReportFiles returns an empty array.
        logDir.mkdirs();
    }

    public File getLogDir() {
        return logDir;
    }

    /**
     * A trace that is not reported is deleted, since nothing else reads it.
     */
    public void handleTraceFile(File traceFile) {
        traceFile.delete();
    }

    /**
     * Stores the report in a new file with a name of its own, so reports never overwrite each
     * other.
     */
    public void saveReport(String json) throws IOException {
        // createTempFile puts random digits between prefix and suffix, for example
        // report_8312764.json, which the filter in listReportFiles matches.
        File report = File.createTempFile(REPORT_PREFIX, REPORT_SUFFIX, logDir);
        // FileWriter uses the platform default charset, which is UTF-8 on Android.
        FileWriter writer = new FileWriter(report);
        try {
            writer.write(json);
        } finally {
            writer.close();
        }
    }

    /**
     * The stored reports in no set order; empty when the crash dir cannot be listed.
     */
    public File[] listReportFiles() {
        File[] reports = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(REPORT_PREFIX) && name.endsWith(REPORT_SUFFIX);
            }
        });
        return reports == null ? new File[0] : reports;
    }
}

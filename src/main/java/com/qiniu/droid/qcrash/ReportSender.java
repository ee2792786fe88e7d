package com.qiniu.droid.qcrash;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import rtc.droid.util.DeviceUtils;

/**
 * Turns one ReportBuilder into a stored report: fills its fields, takes report_url from the
 * Config that owns the crash, and stores the JSON through FileManager; StartupReportSender sends it
 * at the next start.
 */
public class ReportSender {

    public Context context;
    public ReportBuilder builder;

    public ReportSender(Context context, ReportBuilder builder) {
        this.context = context;
        this.builder = builder;
    }

    /**
     * Throws when no registered Config owns the crash, so crashes outside the configured packages
     * and so files are not stored.
     */
    public void sendReport() throws Exception {
        // The custom params (a native crash file's fields) go in first, so their values win over
        // the ones filled below. A param is named by its field, a space standing for an underscore
        // ("java stacktrace"); a key that names no field stays out of the report.
        for (Map.Entry<String, String> param : builder.customParams.entrySet()) {
            // For example, the key "java stacktrace" becomes java_stacktrace; an unknown key gives
            // null and is dropped.
            ReportField field = TombstoneParser.fieldNamed(param.getKey().replace(' ', '_'));
            if (field != null) {
                builder.putReportField(field, param.getValue());
            }
        }

        Throwable throwable = builder.getThrowable();
        if (throwable != null) {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            // These go through fill, so a crash_type or stack from a native crash file's params is
            // kept.
            fill(ReportField.crash_type, "java");
            fill(ReportField.exception_name, throwable.getClass().getName());
            // A throwable can have an empty stack; exception_location is then left unset.
            if (throwable.getStackTrace().length > 0) {
                fill(ReportField.exception_location, throwable.getStackTrace()[0].toString());
            }
            fill(ReportField.java_stacktrace, stackTrace.toString());
        } else {
            fill(ReportField.crash_type, "native");
        }
        if (builder.getThread() != null) {
            fill(ReportField.thread_name, builder.getThread().getName());
        }

        // This must run after the stack fields are filled, because findConfig reads
        // java_stacktrace.
        Config config = findConfig();
        if (config == null) {
            // Thrown before saveReport, so no file is written for this crash.
            throw new IllegalStateException("no Config owns this crash");
        }
        fill(ReportField.report_url, config.getReportUrl());
        fill(ReportField.package_name, config.getPackageName());
        fill(ReportField.sdk_version, config.getVersion());
        // This is when the report is built, in epoch milliseconds; a crash_time from the crash
        // file wins over it.
        fill(ReportField.crash_time, String.valueOf(System.currentTimeMillis()));
        fill(ReportField.phone_brand, Build.BRAND);
        fill(ReportField.phone_model, Build.MODEL);
        fill(ReportField.os_platform, "Android");
        fill(ReportField.os_version, Build.VERSION.RELEASE);
        fill(ReportField.bundle_id, context.getPackageName());
        fill(ReportField.app_name, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        fill(ReportField.app_version, CrashUtils.getAppVersion(context));
        fill(ReportField.device_id, DeviceUtils.getSdkId(context));
        fill(ReportField.gl_version, String.valueOf(DeviceUtils.getGlEsVersion(context)));

        // Serialized only after every fill, so a field filled later would not be in the stored
        // JSON.
        FileManager.getInstance().saveReport(builder.toJson().toString());
    }

    /**
     * Sets a field the report does not hold yet; a null value leaves it unset.
     */
    public void fill(ReportField field, String value) {
        // The first value set wins; later fills never overwrite it.
        if (value != null && builder.getReportField(field) == null) {
            builder.putReportField(field, value);
        }
    }

    /**
     * The Config that owns the crash. The crash's stack is read from the top, line by line: the
     * so_name, then the native stacks, then the Java stack. The first line a Config claims
     * decides: a line "at <class>..." by a class name in the Config's package, any line by naming
     * one of its so files. Of several Configs claiming that line, the longest package wins. Null
     * when no Config claims a line.
     */
    public Config findConfig() {
        ReportField[] stackFields = {ReportField.so_name, ReportField.native_backtrace,
                ReportField.native_stack, ReportField.java_stacktrace};
        for (ReportField stackField : stackFields) {
            String stack = builder.getReportField(stackField);
            if (stack == null) {
                continue;
            }
            // Lines are trimmed before matching, so an indented "    #00 pc ... libx.so" line
            // still matches.
            for (String line : stack.split("\n")) {
                Config owner = null;
                for (Config config : ConfigRegistry.getInstance().getConfigs()) {
                    // The strict > keeps the earlier Config in getConfigs order when two packages
                    // have the same length.
                    if (claims(config, line.trim()) && (owner == null
                            || config.getPackageName().length() > owner.getPackageName().length())) {
                        owner = config;
                    }
                }
                if (owner != null) {
                    return owner;
                }
            }
        }
        return null;
    }

    public static boolean claims(Config config, String line) {
        // The trailing dot stops package "com.a" from claiming "at com.ab.Foo".
        if (line.startsWith("at " + config.getPackageName() + ".")) {
            return true;
        }
        for (String soName : config.soNames) {
            // A substring match: the so name may appear anywhere in the line, such as a backtrace
            // path.
            if (line.contains(soName)) {
                return true;
            }
        }
        return false;
    }
}

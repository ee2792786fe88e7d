package com.qiniu.droid.qcrash;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a native crash or trace file into report fields. The file is plain text. A line that
 * starts, in its first column, with a ReportField name and a colon begins that field: "name: value"
 * gives a one-line value, and "name:" alone opens a section whose value is the lines that follow,
 * up to the next field line. For example:
 *
 * <pre>
 * crash_type: native
 * thread_name: RenderThread
 * signal: SIGSEGV
 * code: SEGV_MAPERR
 * fault_addr: 0x0
 * so_name: libqndroid_rtc.so
 * native_backtrace:
 *     #00 pc 0000a1b4  /data/app/lib/arm64/libqndroid_rtc.so
 *     #01 pc 0000c0de  /data/app/lib/arm64/libqndroid_rtc.so
 * logcat:
 *     E/libc: fatal signal 11
 * </pre>
 *
 * The field names are the keys of the result; lines before the first field line are skipped.
 */
public class TombstoneParser {

    public static Map<String, String> parse(String path) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String name = null;
            StringBuilder value = null;
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                // The name must be exactly the text before the first colon, so " logcat:" with an
                // indent or "E/libc: fatal" is not a field line. colon > 0 rules out a line
                // starting with ":".
                ReportField field = colon > 0 ? fieldNamed(line.substring(0, colon)) : null;
                if (field != null) {
                    if (name != null) {
                        // Closes the previous field. A repeated field name replaces the earlier
                        // value in the map.
                        fields.put(name, trimEnd(value));
                    }
                    name = field.name();
                    // "signal: SIGSEGV" starts the value "SIGSEGV"; "native_backtrace:" starts an
                    // empty value that the following lines fill.
                    value = new StringBuilder(line.substring(colon + 1).trim());
                } else if (name != null) {
                    // No newline goes before the first line of a section that opened empty, so its
                    // value does not start with a blank line.
                    if (value.length() > 0) {
                        value.append('\n');
                    }
                    // Lines are appended untrimmed, which keeps their indent. Lines before the
                    // first field line are skipped because name is still null.
                    value.append(line);
                }
            }
            if (name != null) {
                fields.put(name, trimEnd(value));
            }
        } finally {
            reader.close();
        }
        return fields;
    }

    /**
     * Null when no ReportField has this name.
     */
    public static ReportField fieldNamed(String name) {
        for (ReportField field : ReportField.values()) {
            if (field.name().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Drops the blank lines and spaces that end a section, keeping the indent of its lines.
     */
    private static String trimEnd(StringBuilder value) {
        // $ anchors at the end of the whole string, so only the trailing run is removed: "#01 pc
        // ...\n\n  " becomes "#01 pc ...".
        return value.toString().replaceAll("\\s+$", "");
    }
}

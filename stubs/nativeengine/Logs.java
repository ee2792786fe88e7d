// Stand-in for the native engine's log writer and log upload.
package nativeengine;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNLogLevel;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The engine's log sink: lines at or above the configured level are appended to
 * "&lt;dir&gt;/&lt;tag&gt;-&lt;n&gt;.log"; a line that would take a file past the size limit starts the next file.
 */
public final class Logs {
    private static final String LEVELS = "VIWEN";

    private static QNLogLevel level;
    private static File dir;
    private static String tag;
    private static long maxSizeInBytes;
    private static File current;
    private static int fileNumber;

    private Logs() {
    }

    /** Reads the config through its getters, as native does; the next line opens a new file. */
    static synchronized void setConfig(QNLogConfig config) {
        level = config.getLogLevel();
        dir = config.getDir() == null ? null : new File(config.getDir());
        tag = config.getTag();
        maxSizeInBytes = config.getMaxSizeInBytes();
        current = null;
    }

    /** A log line of the given severity (Logging.Severity ordinal, same order as QNLogLevel). */
    public static synchronized void write(int severity, String lineTag, String message) {
        if (dir == null || level == null || level == QNLogLevel.NONE || severity < level.ordinal()) {
            return;
        }
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " "
                + LEVELS.charAt(severity) + " " + lineTag + ": " + message + "\n";
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (current == null || current.length() + bytes.length > maxSizeInBytes) {
            current = new File(dir, tag + "-" + (++fileNumber) + ".log");
        }
        try (FileOutputStream out = new FileOutputStream(current, true)) {
            out.write(bytes);
        } catch (IOException e) {
            // The line is dropped, as a log sink whose directory is missing drops it; logging the
            // failure would come back here.
        }
    }

    /**
     * Reads the engine's log files of the configured directory, as an upload would; nothing is sent
     * from this process. None there, or one that can't be read, is an error.
     */
    static void upload(String desc, QNUploadLogResultCallback callback) {
        int code = 0;
        String message = null;
        int count = 0;
        synchronized (Logs.class) {
            File[] files = dir == null ? null : dir.listFiles();
            if (files == null) {
                code = QNErrorCode.ERROR_INVALID_DIR;
                message = "Invalid log directory: " + dir;
            } else {
                for (File file : files) {
                    if (!file.getName().startsWith(tag + "-") || !file.getName().endsWith(".log")) {
                        continue;
                    }
                    try {
                        Files.readAllBytes(file.toPath());
                        count++;
                    } catch (IOException e) {
                        code = QNErrorCode.ERROR_READ_FILE;
                        message = "Read log file failed: " + file.getName();
                    }
                }
                if (code == 0 && count == 0) {
                    code = QNErrorCode.ERROR_READ_FILE;
                    message = "No log file in " + dir;
                }
            }
        }
        final int errorCode = code;
        final String errorMessage = message;
        Engine.post(() -> {
            if (errorCode == 0) {
                callback.onUploaded();
            } else {
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}

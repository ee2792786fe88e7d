/*
 * Writes SDK log messages to rotating files in an app-private directory and uploads them on
 * request. onLogMessage timestamps each message on the caller's thread and posts the write to one
 * background HandlerThread. There, checkAndSaveFile opens a new log file and a companion info file
 * when none is open or the current one reaches the size limit, prunes the oldest log files beyond
 * the configured count, and appends the formatted line. The info file gets device and app details,
 * plus room details from setRoomInfoAndSave. Writes, stream changes and uploads all run on that
 * one thread, so they never interleave, and init must succeed before any message is written.
 */
package com.qiniu.droid.rtc;

import rtc.droid.core.engine.report.PandoraLogUploader;

import rtc.droid.util.DeviceUtils;
import rtc.droid.util.FileUtils;
import rtc.droid.util.HttpRequest;
import rtc.droid.util.JsonUtils;
import rtc.droid.util.RtcLogger;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

@Deprecated
public class QNFileLogHelper {
    public static final String TAG = "QNFileLogHelper";
    /**
     * Default number of log files kept, not counting info files.
     */
    public static final int LOG_MAX_NUM = 3;
    /**
     * 3 MiB (3,145,728 bytes). A file is rotated once its length reaches this, and the check runs
     * before each write, so a file can end up to one line larger.
     */
    public static final int LOG_FILE_MAX_SIZE = 3 * 1024 * 1024;

    /**
     * Timestamp for each line. It is shared by every calling thread, so onLogMessage formats under
     * a lock on it.
     */
    public static final SimpleDateFormat LOG_TIME_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    /**
     * Builds new file names to the second, and is used only on the handler thread.
     */
    public static final SimpleDateFormat LOG_FILE_DATE_FORMAT = new SimpleDateFormat("MM-dd-HH-mm-ss");
    /**
     * Fields in order are time, pid, thread id, level, then tag and message.
     */
    public static final String LOG_FORMAT = "%s %d %d %s %s: %s";

    public static final String LOG_DIR = "QNRTCLog";
    /**
     * Any file whose name contains this is treated as an info file and is skipped when listing,
     * counting and pruning log files.
     */
    public static final String LOG_INFO_POSTFIX = "qnloginfo";
    public static final String NAME_CONNECTOR = "-";
    public static final String LOG_FILE_SUFFIX = ".log";

    /**
     * Lazily created shared instance.
     */
    public static QNFileLogHelper mInstance = null;
    public Context mContext;
    /**
     * Handler of the single background thread; every file operation is posted here.
     */
    public Handler mLogHelperHandler;
    /**
     * Set by init and cleared by release. While false, onLogMessage drops messages.
     */
    public boolean mInit;
    public int mPid;
    public String mLogDirPath;
    public File mLogDirPathFile;
    /**
     * The current log and info pair. A null file here makes the next write open a new pair.
     */
    public File mCurrentLogFile;
    public FileOutputStream mCurrentOutputStream;
    public File mCurrentLogInfoFile;
    public FileOutputStream mCurrentInfoOutputStream;
    /**
     * How many log files, not counting info files, are kept each time a new one is opened.
     */
    public int mLogFileMaxCount = LOG_MAX_NUM;
    public boolean mIsLogFileEnabled = true;
    /**
     * Put before the timestamp in new file names; null means no prefix.
     */
    public String mUserPathPrefix;

    public static synchronized QNFileLogHelper getInstance() {
        if (mInstance == null) {
            mInstance = new QNFileLogHelper();
        }

        return mInstance;
    }

    /**
     * Starts the dedicated logHelper thread, whose looper runs every task this instance posts.
     */
    public QNFileLogHelper() {
        HandlerThread handlerThread = new HandlerThread("logHelper");
        handlerThread.start();
        mLogHelperHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Closes both current streams and clears the current files, so the next checkAndSaveFile opens
     * a new pair. A close failure is only logged, and the file fields are cleared regardless.
     */
    private void releaseStream() {
        try {
            if (mCurrentOutputStream != null) {
                mCurrentOutputStream.close();
            }
            if (mCurrentInfoOutputStream != null) {
                mCurrentInfoOutputStream.close();
            }
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " release: " + e.getMessage());
        }
        mCurrentLogFile = null;
        mCurrentLogInfoFile = null;
    }

    /**
     * Uploads one file synchronously and returns true only when the POST got a non-null response.
     * Each failed check (missing file, not a regular file, no payload) reports through the
     * callback, if one is given, and returns false before any request is made. The callback runs
     * on the calling thread, which here is always the handler thread.
     */
    private boolean reportFileToPandora(File reportFile, String deviceInfo, LogReportCallback callback) {
        if (!reportFile.exists()) {
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "File not exist");
            }
            return false;
        }

        RtcLogger.info(TAG, "reportLogFileByPath " + reportFile.getName());

        if (!reportFile.isFile()) {
            RtcLogger.warn(TAG, "Invalid log file path!");
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Invalid log file path!");
            }
            return false;
        }

        String logPayloadJson = PandoraLogUploader.getInstance().buildLogPayload(reportFile, deviceInfo);
        if (logPayloadJson == null) {
            RtcLogger.warn(TAG, "Invalid log file!");
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Invalid log file!");
            }
            return false;
        }

        // The payload is sent as gzip-encoded JSON to the uploader's URL, and send blocks until it
        // finishes.
        HttpRequest httpRequest = new HttpRequest("POST", PandoraLogUploader.getInstance().getUploadUrl(),
                logPayloadJson);
        httpRequest.setContentType("application/json");
        httpRequest.setContentEncoding("gzip");

        String response = httpRequest.send(true);

        if (response != null) {
            if (callback != null) {
                callback.onReportSuccess(reportFile.getName());
            }
        } else {
            RtcLogger.warn(TAG, "Upload error for " + reportFile.getName() + " : " + httpRequest.getErrorMessage());
            if (callback != null) {
                callback.onReportError(reportFile.getName(), "Upload error : " + httpRequest.getErrorMessage());
            }
        }

        return response != null;
    }

    /**
     * Runs only on the handler thread. It rotates files when needed, then formats the message and
     * appends it to the current log file.
     */
    private void checkAndSaveFile(String level, String tag, String message, int threadId, String formatTime) {
        if (mCurrentLogFile == null || mCurrentLogFile.length() >= LOG_FILE_MAX_SIZE) {
            // The streams of the file that is full are closed before the new pair is opened.
            releaseStream();
            // With prefix "u1" the names are u1-<time>.log and u1-<time>-qnloginfo.log, where time
            // is MM-dd-HH-mm-ss. Two rotations in the same second reuse the same names, and
            // FileOutputStream truncates the existing files.
            String fileName;
            if (mUserPathPrefix != null) {
                fileName = mUserPathPrefix + NAME_CONNECTOR + LOG_FILE_DATE_FORMAT.format(new Date());
            } else {
                fileName = LOG_FILE_DATE_FORMAT.format(new Date());
            }

            mCurrentLogFile = new File(mLogDirPath, fileName + LOG_FILE_SUFFIX);
            mCurrentLogInfoFile = new File(mLogDirPath, fileName + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX);

            RtcLogger.info(TAG, "new log file path: " + mCurrentLogFile.getAbsolutePath());

            try {
                mCurrentOutputStream = new FileOutputStream(mCurrentLogFile);
                mCurrentInfoOutputStream = new FileOutputStream(mCurrentLogInfoFile);
            } catch (FileNotFoundException e) {
                Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
                // If either stream fails to open, this message is not written; the streams and
                // files are released so the next message tries a new pair.
                releaseStream();
                return;
            }
            // Device and app details are queued as the first info line. The post runs after this
            // task finishes, on the same thread.
            saveCurrentBaseInfo();

            // The listing includes the pair just opened.
            File[] files = mLogDirPathFile.listFiles();

            List<File> logList = new ArrayList<>();
            for (File file : files) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    logList.add(file);
                }
            }
            // With a limit of 3 and five log files, the list is sorted oldest first and removeNum
            // is 2, so the two oldest log files and their -qnloginfo companions are deleted.
            if (logList.size() > mLogFileMaxCount) {
                Collections.sort(logList, new FileComparator());

                // Remove the oldest log files together with their info files
                int removeNum = logList.size() - mLogFileMaxCount;
                for (int i = 0; i < removeNum; i++) {
                    if (getInfoFileName(logList.get(i).getName()) != null) {
                        new File(mLogDirPath, getInfoFileName(logList.get(i).getName())).delete();
                    }
                    logList.get(i).delete();
                }
            }
        }

        // Newlines are removed so each message stays on one line. For example, level I, tag T and
        // message "a\nb" become "<time> <pid> <tid> I T: ab".
        String dataInfo = String.format(LOG_FORMAT, formatTime, mPid, threadId, level,
                tag, message.replace("\n", ""));
        writeLine(mCurrentOutputStream, dataInfo);
    }

    private void saveCurrentBaseInfo() {
        final JSONObject info = new JSONObject();
        JsonUtils.putSafely(info, "bundle_id", DeviceUtils.getPackageName(mContext));
        JsonUtils.putSafely(info, "app_version", DeviceUtils.getVersionName(mContext));
        JsonUtils.putSafely(info, "sdk_version", "6.2.0-9ba914d");
        JsonUtils.putSafely(info, "device_model", DeviceUtils.getDeviceName());
        JsonUtils.putSafely(info, "os_platform", "Android");
        JsonUtils.putSafely(info, "os_version", DeviceUtils.getSystemInfo());

        // The stream is read when the task runs, not when it is queued.
        mLogHelperHandler.post(() -> writeLine(mCurrentInfoOutputStream, info.toString()));
    }

    /**
     * Appends the content plus a newline, encoded with the platform default charset. A null stream
     * or null content is ignored, and write errors are only logged.
     */
    private void writeLine(FileOutputStream stream, String content) {
        if (stream == null || content == null) {
            return;
        }

        try {
            String writeMsg = content + '\n';
            stream.write(writeMsg.getBytes());
        } catch (IOException e) {
            Log.e("QRTCDroid", TAG + " e: " + e.getMessage());
        }
    }

    /**
     * Maps a log file name to its info file name by cutting at the first ".log", so "x.log" gives
     * "x-qnloginfo.log". Returns null for a null name or one without ".log".
     */
    private String getInfoFileName(String logFileName) {
        String fileName = null;
        if (logFileName != null && logFileName.contains(LOG_FILE_SUFFIX)) {
            int i = logFileName.indexOf(LOG_FILE_SUFFIX);
            fileName = logFileName.substring(0, i) + NAME_CONNECTOR + LOG_INFO_POSTFIX + LOG_FILE_SUFFIX;
        }
        return fileName;
    }

    /**
     * Orders files by modification time, oldest first.
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            return Long.compare(file1.lastModified(), file2.lastModified());
        }
    }

    /**
     * 初始化本地日志目录
     *
     * @param context 应用上下文
     */
    public void init(Context context) {
        if (context == null) {
            RtcLogger.error(TAG, "Error: context is null!");
            return;
        }

        if (mInit) {
            RtcLogger.warn(TAG, "Not allow repeat init!");
            return;
        }

        // Only the application context is kept, so an Activity passed in is not retained.
        mContext = context.getApplicationContext();
        mPid = android.os.Process.myPid();
        // Only the path is fixed here. The directory itself is created lazily before each write.
        mLogDirPath = mContext.getFilesDir().getAbsolutePath() + File.separator + LOG_DIR;

        RtcLogger.info(TAG, "QNFileLogHelper init, log file directory: " + mLogDirPath);

        mLogDirPathFile = new File(mLogDirPath);

        mInit = true;
    }

    @VisibleForTesting
    public String getLogDir() {
        return mLogDirPath;
    }

    /**
     * 资源释放
     */
    public void release() {
        // Only stops new messages from being queued and lets init run again. Open streams and the
        // handler thread are left as they are.
        mInit = false;
    }

    /**
     * 设置是否生成日志文件.
     *
     * @param fileEnabled   是否生成日志文件
     * @param accountPrefix 本地日志文件名中的前缀字符串
     */
    public void setLogFileEnabled(boolean fileEnabled, String accountPrefix) {
        // Both take effect for the next message, and the prefix is used only when a new file is
        // opened.
        mIsLogFileEnabled = fileEnabled;
        mUserPathPrefix = accountPrefix;
        RtcLogger.info(TAG, "Log file is " + (mIsLogFileEnabled ? "enabled" : "disabled") + "; prefix " + mUserPathPrefix);
    }

    /**
     * 设置日志文件保存个数，默认保存最近 3 个日志文件
     *
     * @param fileCount 日志文件保存个数
     */
    public void setLogFileMaxCount(int fileCount) {
        // Applied the next time a log file is opened, when pruning uses it.
        mLogFileMaxCount = fileCount;
    }

    /**
     * Queues room details as one JSON line in the current info file. If no info stream is open
     * when the task runs, writeLine drops the line.
     */
    public void setRoomInfoAndSave(String userId, String roomName, String appId) {
        final JSONObject info = new JSONObject();
        JsonUtils.putSafely(info, "user_id", userId);
        JsonUtils.putSafely(info, "room_name", roomName);
        JsonUtils.putSafely(info, "app_id", appId);

        mLogHelperHandler.post(() -> writeLine(mCurrentInfoOutputStream, info.toString()));
    }

    /**
     * 获取本地日志文件列表
     *
     * @return 日志文件列表
     */
    public List<String> getLogFiles() {
        // Returns log file names oldest first, with info files left out, or null when the
        // directory cannot be listed.
        File[] files = FileUtils.listFilesOf(mLogDirPathFile);
        if (files != null) {
            final List<String> logFileNames = new ArrayList<>();
            final List<File> fileList = Arrays.asList(files);

            Collections.sort(fileList, new FileComparator());

            for (File file : fileList) {
                if (!file.getName().contains(LOG_INFO_POSTFIX)) {
                    logFileNames.add(file.getName());
                }
            }
            return logFileNames;
        }
        return null;
    }

    /**
     * 上传文件名为 fileName 的本地日志，上传成功后文件会被删除
     *
     * @param fileName 日志文件名
     * @param callback {@link LogReportCallback} 日志上传回调
     */
    @WorkerThread
    public void reportLogFile(String fileName, LogReportCallback callback) {
        if (fileName == null || fileName.isEmpty()) {
            RtcLogger.warn(TAG, "Bad report path!");
            return;
        }

        // The whole upload, including reading the info file, runs on the handler thread after any
        // writes already queued.
        mLogHelperHandler.post(() -> {
            final File logFile = new File(mLogDirPath, fileName);
            final File infoFile = getInfoFileName(fileName) == null ? null :
                    new File(mLogDirPath, getInfoFileName(fileName));
            // The info file's text is sent as the payload's device info. It is null when the name
            // has no ".log".
            final String infoContent = infoFile != null ? FileUtils.readFileText(infoFile, true) : null;

            boolean reportResult = reportFileToPandora(logFile, infoContent, callback);

            // The current streams are released first, so if this was the file being written, later
            // messages go to a new file rather than a deleted one.
            if (reportResult) {
                releaseStream();
                logFile.delete();
                if (infoFile != null) {
                    infoFile.delete();
                }
                RtcLogger.info(TAG, "After report, delete " + fileName);
            }
        });
    }

    /**
     * 上传路径为 path 的日志文件.
     *
     * @param path     日志存储路径
     * @param callback {@link LogReportCallback} 日志上传回调
     */
    @WorkerThread
    public void reportLogFileByPath(String path, LogReportCallback callback) {
        if (path == null || path.isEmpty()) {
            RtcLogger.warn(TAG, "Bad report path!");
            return;
        }
        // Any path can be uploaded here. No info file is attached, and the file is not deleted
        // afterwards.
        mLogHelperHandler.post(() -> reportFileToPandora(new File(path), null, callback));
    }

    /**
     * Both methods run on the handler thread and receive the file's name, not its full path.
     */
    public interface LogReportCallback {
        void onReportSuccess(String fileName);

        void onReportError(String fileName, String error);
    }

    public void onLogMessage(final String level, final String tag, final String message, final int threadId) {
        // Before init there is no log directory yet.
        if (!mIsLogFileEnabled || !mInit) {
            return;
        }

        // Timestamp is taken on the caller's thread, so it reflects when the message was logged
        // rather than when the queued write runs.
        // SimpleDateFormat is not thread-safe, and messages come from any thread.
        final String formatTime;
        synchronized (LOG_TIME_FORMAT) {
            formatTime = LOG_TIME_FORMAT.format(new Date());
        }
        mLogHelperHandler.post(() -> {
            // The directory is checked on every write and created if missing. If that fails, the
            // message is dropped.
            if (!mLogDirPathFile.exists() && !mLogDirPathFile.mkdir()) {
                Log.e("QRTCDroid", TAG + " Can not create dir " + mLogDirPath);
                return;
            }
            checkAndSaveFile(level, tag, message, threadId, formatTime);
        });
    }
}

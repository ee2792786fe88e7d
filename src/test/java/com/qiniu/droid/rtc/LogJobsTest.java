package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import rtc.droid.core.engine.report.PandoraLogUploader;
import rtc.droid.util.RtcLogger;

@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    /** Records the report results as "success name" / "error name: message". */
    static class Reports implements QNFileLogHelper.LogReportCallback {
        final List<String> log = new ArrayList<>();

        @Override
        public void onReportSuccess(String fileName) {
            log.add("success " + fileName);
        }

        @Override
        public void onReportError(String fileName, String error) {
            log.add("error " + fileName + ": " + error);
        }
    }

    /**
     * A log service on 127.0.0.1: /token hands out "tk-1" (or fails with 500), /data takes the
     * gzipped JSON only with a token it handed out.
     */
    static class LogService {
        final HttpServer server;
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

        LogService(boolean tokenWorks) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/token", exchange -> {
                requests.add("GET token");
                String token = "tk-" + (tokens.size() + 1);
                if (tokenWorks) {
                    tokens.add(token);
                }
                answer(exchange, tokenWorks ? 200 : 500, tokenWorks ? "{\"token\":\"" + token + "\"}" : "down");
            });
            server.createContext("/data", exchange -> {
                String query = exchange.getRequestURI().getQuery();
                requests.add("POST " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + exchange.getRequestHeaders().getFirst("Content-Encoding"));
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                    in.transferTo(body);
                }
                String token = query.substring(query.indexOf("token=") + 6);
                if (tokens.contains(token)) {
                    bodies.add(body.toString("UTF-8"));
                    answer(exchange, 200, "ok");
                } else {
                    answer(exchange, 401, "bad token " + token);
                }
            });
            server.start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            PandoraLogUploader.getInstance().tokenUrl = base + "/token";
            PandoraLogUploader.getInstance().ingestUrl = base + "/data?host=rtc_sdk_log&token=";
        }

        private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text)
                throws java.io.IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private QNFileLogHelper helper;
    private LogService service;

    @Before
    public void setUp() {
        // The helper is a process-wide singleton; each test gets one bound to its own files dir.
        QNFileLogHelper.mInstance = null;
        helper = QNFileLogHelper.getInstance();
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
        helper.mLogHelperHandler.getLooper().quit();
        QNFileLogHelper.mInstance = null;
        if (service != null) {
            service.server.stop(0);
        }
    }

    private void idleLogThread() {
        shadowOf(helper.mLogHelperHandler.getLooper()).idle();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File logDir() {
        return new File(context.getFilesDir(), QNFileLogHelper.LOG_DIR);
    }

    private File engineLogDir(String name) {
        File dir = new File(context.getCacheDir(), name);
        assertTrue(dir.mkdirs());
        return dir;
    }

    private static String engineLog(File dir) throws Exception {
        File[] files = dir.listFiles();
        Arrays.sort(files, (a, b) -> Integer.compare(number(a), number(b)));
        StringBuilder all = new StringBuilder();
        for (File file : files) {
            all.append(read(file));
        }
        return all.toString();
    }

    private static int number(File file) {
        String name = file.getName();
        return Integer.parseInt(name.substring(name.lastIndexOf('-') + 1, name.length() - 4));
    }

    private static List<String> uploadLog(String prefix) {
        List<String> results = new ArrayList<>();
        QNRTC.uploadLog(prefix, new QNUploadLogResultCallback() {
            @Override
            public void onUploaded() {
                results.add("uploaded");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add("error " + errorCode);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    @Test
    public void setLogConfigWritesEngineLogAtItsLevelAndUploadLogSendsIt() throws Exception {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        File dir = engineLogDir("engine-log");
        QNLogConfig config = new QNLogConfig(context, QNLogLevel.WARNING);
        config.setDir(dir.getPath());
        config.setTag("sdk");
        config.setMaxSizeInBytes(400);
        QNRTC.setLogConfig(config);

        QNRTC.setLogFileEnabled(true);       // info line: below the level
        for (int i = 0; i < 4; i++) {
            QNRTC.setAudioScene(null);       // warning line
        }
        QNRTC.setLogFileMaxCount(0);         // error line

        String log = engineLog(dir);
        assertEquals(4, log.split("W QRTCDroid: .*QNAudioScene is null!", -1).length - 1);
        assertTrue(log.contains("E QRTCDroid: "));
        assertTrue(log.contains("Log file count can not less than or equal to 0"));
        assertFalse(log.contains("Log file is enabled"));
        // Rotated at 400 bytes: no file passes it, and the lines continue across files.
        File[] files = dir.listFiles();
        assertTrue(files.length > 1);
        for (File file : files) {
            assertTrue(file.getName().startsWith("sdk-") && file.length() <= 400);
        }
        // The debug output follows the same level.
        List<String> debugOutput = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QRTCDroid")) {
            debugOutput.add(item.type + " " + item.msg);
        }
        assertTrue(debugOutput.stream().anyMatch(line -> line.startsWith(Log.WARN + " ") && line.endsWith("QNAudioScene is null!")));
        assertFalse(debugOutput.stream().anyMatch(line -> line.contains("Log file is enabled")));

        assertEquals(Arrays.asList("uploaded"), uploadLog("u1"));
    }

    @Test
    public void uploadLogWithoutLogFilesIsAnError() {
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        QNLogConfig config = new QNLogConfig(context, QNLogLevel.NONE);
        config.setDir(engineLogDir("empty").getPath());
        QNRTC.setLogConfig(config);
        QNRTC.setAudioScene(null);
        assertEquals(Arrays.asList("error " + QNErrorCode.ERROR_READ_FILE), uploadLog(null));

        config.setDir(new File(context.getCacheDir(), "missing").getPath());
        QNRTC.setLogConfig(config);
        assertEquals(Arrays.asList("error " + QNErrorCode.ERROR_INVALID_DIR), uploadLog(null));
    }

    @Test
    public void fileLoggingWritesSdkLinesWithTheirInfoFile() throws Exception {
        // Set before init, as apps do; lines logged before init are not kept.
        QNRTC.setLogFileEnabled(true, "u1");
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        QNRTC.setAudioScene(null);
        idleLogThread();

        List<String> names = helper.getLogFiles();
        assertEquals(1, names.size());
        assertTrue(names.get(0).matches("u1-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
        File file = new File(logDir(), names.get(0));
        File infoFile = new File(logDir(), names.get(0).replace(".log", "-qnloginfo.log"));
        assertEquals(2, logDir().list().length);
        String log = read(file);
        for (String line : log.split("\n")) {
            assertTrue(line, line.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+ \\d+ [DIWE] \\S+: .*"));
        }
        assertTrue(log.contains(" I QNRTCCore: QNRTCCore init, version: "));
        assertTrue(log.contains(" W QNRTC: QNAudioScene is null!\n"));
        assertFalse(log.contains("Log file is enabled"));
        JSONObject info = new JSONObject(read(infoFile).trim());
        assertEquals(context.getPackageName(), info.getString("bundle_id"));
        assertEquals("6.2.0-9ba914d", info.getString("sdk_version"));
        assertEquals("Android", info.getString("os_platform"));

        QNRTC.setLogFileEnabled(false);
        QNRTC.setAudioScene(null);
        idleLogThread();
        assertEquals(log, read(file));
    }

    @Test
    public void filesRotateAtTheSizeLimitAndOnlyTheNewestMaxCountStay() throws Exception {
        assertTrue(logDir().mkdirs());
        File old = new File(logDir(), "old.log");
        File oldInfo = new File(logDir(), "old-qnloginfo.log");
        Files.write(old.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
        Files.write(oldInfo.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(old.setLastModified(1000));

        QNRTC.setLogFileEnabled(true, "a");
        QNRTC.setLogFileMaxCount(2);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        // Refused: with a count of 0 the rotation below would remove every file.
        QNRTC.setLogFileMaxCount(0);
        char[] chunk = new char[64 * 1024];
        Arrays.fill(chunk, 'x');
        for (int i = 0; i < 48; i++) {
            RtcLogger.info("Fill", new String(chunk));
        }
        idleLogThread();
        QNRTC.setLogFileEnabled(true, "b");
        idleLogThread();

        List<String> names = helper.getLogFiles();
        assertEquals(2, names.size());
        assertEquals(4, logDir().list().length);
        File a = new File(logDir(), names.get(0).startsWith("a-") ? names.get(0) : names.get(1));
        File b = new File(logDir(), names.get(0).startsWith("b-") ? names.get(0) : names.get(1));
        String first = read(a);
        assertTrue(first.length() >= QNFileLogHelper.LOG_FILE_MAX_SIZE);
        assertTrue(first.contains(" E QNRTCCore: Log file count can not less than or equal to 0\n"));
        assertTrue(read(b).contains(" I QNFileLogHelper: Log file is enabled; prefix b\n"));
        assertTrue(new File(logDir(), b.getName().replace(".log", "-qnloginfo.log")).exists());
        assertFalse(old.exists() || oldInfo.exists());
    }

    @Test
    public void reportLogFileSendsTheFileGzippedAndDeletesIt() throws Exception {
        service = new LogService(true);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        QNRTC.setAudioScene(null);
        // Stops new lines, which would open a new file at once (of the same name within a second).
        QNRTC.setLogFileEnabled(false);
        idleLogThread();
        String name = helper.getLogFiles().get(0);
        String log = read(new File(logDir(), name));
        String info = read(new File(logDir(), name.replace(".log", "-qnloginfo.log")));

        Reports reports = new Reports();
        helper.reportLogFile(name, reports);
        idleLogThread();

        assertEquals(Arrays.asList("success " + name), reports.log);
        assertEquals(Arrays.asList("GET token", "POST application/json gzip"), service.requests);
        JSONObject payload = new JSONArray(service.bodies.get(0)).getJSONObject(0);
        assertEquals(name, payload.getString("origin"));
        assertEquals(info + log, payload.getString("raw"));
        assertFalse(new File(logDir(), name).exists());
        assertFalse(new File(logDir(), name.replace(".log", "-qnloginfo.log")).exists());
    }

    @Test
    public void payloadIsOneJsonEntryOfNameLinesAndTime() throws Exception {
        service = new LogService(true);
        File file = new File(context.getCacheDir(), "app.log");
        Files.write(file.toPath(), "line one\nline two".getBytes(StandardCharsets.UTF_8));
        assertTrue(file.setLastModified(1_700_000_000_000L));
        File empty = new File(context.getCacheDir(), "empty.log");
        assertTrue(empty.createNewFile());

        Reports reports = new Reports();
        helper.reportLogFileByPath(file.getPath(), reports);
        helper.reportLogFileByPath(empty.getPath(), reports);
        idleLogThread();

        assertEquals(Arrays.asList("success app.log", "error empty.log: Invalid log file!"), reports.log);
        JSONArray payload = new JSONArray(service.bodies.get(0));
        assertEquals(1, payload.length());
        JSONObject entry = payload.getJSONObject(0);
        assertEquals(3, entry.length());
        assertEquals("app.log", entry.getString("origin"));
        assertEquals("line one\nline two\n", entry.getString("raw"));
        assertEquals(1_700_000_000_000L, entry.getLong("timestamp"));
        assertTrue(file.exists());
    }

    @Test
    public void failedTokenFetchOrMissingFileReportsAnErrorAndKeepsTheFile() throws Exception {
        service = new LogService(false);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        idleLogThread();
        String name = helper.getLogFiles().get(0);

        Reports reports = new Reports();
        helper.reportLogFile(name, reports);
        helper.reportLogFile("gone.log", reports);
        idleLogThread();

        assertEquals(2, reports.log.size());
        assertTrue(reports.log.get(0).startsWith("error " + name + ": Upload error : bad token "));
        assertEquals("error gone.log: File not exist", reports.log.get(1));
        assertEquals(Arrays.asList("GET token", "POST application/json gzip"), service.requests);
        assertTrue(new File(logDir(), name).exists());
    }
}

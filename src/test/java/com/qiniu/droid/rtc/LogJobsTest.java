/*
 * Tests file logging end to end under Robolectric. QNRTC settings decide whether lines are
 * written, into which prefixed file under the app's files dir, and alongside which
 * "-qnloginfo.log" companion file. QNFileLogHelper.reportLogFile then sends a file through
 * PandoraLogUploader to a local HTTP server and deletes it on success. Helper work is posted to
 * the helper's handler and runs only when idleLogThread drains that looper, so every assertion on
 * files or reports comes after an idle. setUp and tearDown reset the shared singletons (helper,
 * uploader, QNRTC) so each test starts from empty state.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
        /**
         * Entries are appended in callback order, so tests can compare the whole list, including
         * the order of several reports.
         */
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
        /**
         * Synchronized because the HttpServer handlers run on the server's own threads while the
         * test thread reads these lists. requests records every hit in arrival order, bodies holds
         * only accepted uploads, and tokens holds only tokens handed out successfully.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

        LogService(boolean tokenWorks) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/token", exchange -> {
                requests.add("GET token");
                // The number comes from tokens.size() + 1, so the first good fetch yields "tk-1".
                // When tokenWorks is false nothing is added, so tokens stays empty and every later
                // /data call is refused with 401.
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
                // The body is always read through GZIPInputStream, so the upload must be
                // gzip-compressed for the handler to read it.
                try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                    in.transferTo(body);
                }
                // Takes everything after "token=" as the token, so token must be the last query
                // parameter. The ingestUrl set below ends with "token=", and the uploader appends
                // the token there.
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
            // Points the uploader singleton at this server; tearDown clears
            // PandoraLogUploader.instance so the next test starts with fresh URLs.
            PandoraLogUploader.getInstance().tokenUrl = base + "/token";
            PandoraLogUploader.getInstance().ingestUrl = base + "/data?host=rtc_sdk_log&token=";
        }

        private static void answer(com.sun.net.httpserver.HttpExchange exchange, int code, String text)
                throws java.io.IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact UTF-8 byte count, and closing the body stream
            // completes the exchange.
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
        QNRTC.setLogConfig(new QNLogConfig(context, QNLogLevel.NONE));
        QNRTC.deinit();
        PandoraLogUploader.instance = null;
        // Quits the helper's looper, since the next test builds a new helper through getInstance
        // with its own handler.
        helper.mLogHelperHandler.getLooper().quit();
        QNFileLogHelper.mInstance = null;
        if (service != null) {
            service.server.stop(0);
        }
    }

    private void idleLogThread() {
        // Runs every task queued on the helper's background looper, which is where file writes,
        // rotation and uploads happen.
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
        // The assertion also requires that the directory did not exist before, so each name must
        // be new within the test.
        assertTrue(dir.mkdirs());
        return dir;
    }

    /**
     * The result callback is delivered on the main looper, so that looper is drained before the
     * list is returned; an empty list means no callback arrived.
     */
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
    public void engineLogsGoToTheConfiguredDirAndFileLogsAreReportedAndDeleted() throws Exception {
        service = new LogService(true);
        // Set before init, as apps do.
        QNRTC.setLogFileEnabled(true, "u1");
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        File dir = engineLogDir("engine-log");
        QNLogConfig config = new QNLogConfig(context, QNLogLevel.WARNING);
        config.setDir(dir.getPath());
        QNRTC.setLogConfig(config);
        QNRTC.setAudioScene(null);
        // Only the first listed file is read, so the engine log dir is expected to hold the
        // WARNING-level line in that file.
        assertTrue(read(dir.listFiles()[0]).contains("QNAudioScene is null!"));
        assertEquals(Arrays.asList("uploaded"), uploadLog("u1"));

        // Once disabled, no more lines are written (a new one would open a new file at once).
        QNRTC.setLogFileEnabled(false);
        QNRTC.setAudioScene(null);
        idleLogThread();
        List<String> names = helper.getLogFiles();
        assertEquals(1, names.size());
        String name = names.get(0);
        // The name is the prefix "u1-" followed by five two-digit fields and ".log".
        assertTrue(name.matches("u1-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d\\.log"));
        File file = new File(logDir(), name);
        File infoFile = new File(logDir(), name.replace(".log", "-qnloginfo.log"));
        String log = read(file);
        for (String line : log.split("\n")) {
            // Each line must have a month-day date, a time with milliseconds, two numeric fields,
            // a one-letter level and a tag before the message.
            assertTrue(line, line.matches("\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+ \\d+ [DIWE] \\S+: .*"));
        }
        // Counts occurrences by splitting with limit -1: text with the line once splits into 2
        // pieces, so 2 - 1 = 1. A second copy would give 3 pieces, and the count of 2 would fail.
        assertEquals(1, log.split(" W QNRTC: QNAudioScene is null!\n", -1).length - 1);
        String info = read(infoFile);
        // Captured before the report, because a successful upload deletes the file; the payload's
        // timestamp must equal this modification time.
        long modified = file.lastModified();

        Reports reports = new Reports();
        helper.reportLogFile(name, reports);
        idleLogThread();

        assertEquals(Arrays.asList("success " + name), reports.log);
        assertEquals(Arrays.asList("GET token", "POST application/json gzip"), service.requests);
        JSONObject payload = new JSONArray(service.bodies.get(0)).getJSONObject(0);
        assertEquals(name, payload.getString("origin"));
        // The uploaded "raw" text is the info file's content followed by the log file's content.
        assertEquals(info + log, payload.getString("raw"));
        assertEquals(modified, payload.getLong("timestamp"));
        assertFalse(file.exists() || infoFile.exists());
    }

    @Test
    public void filesRotateAtTheSizeLimitAndOnlyTheNewestMaxCountStay() throws Exception {
        assertTrue(logDir().mkdirs());
        File old = new File(logDir(), "old.log");
        File oldInfo = new File(logDir(), "old-qnloginfo.log");
        Files.write(old.toPath(), "old line\n".getBytes(StandardCharsets.UTF_8));
        Files.write(oldInfo.toPath(), "{}\n".getBytes(StandardCharsets.UTF_8));
        // The old pair gets a modification time of 1000 ms, making it the oldest, so rotation with
        // a max count of 2 must delete it.
        assertTrue(old.setLastModified(1000));

        QNRTC.setLogFileEnabled(true, "a");
        QNRTC.setLogFileMaxCount(2);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        // Refused: with a count of 0 the rotation below would remove every file.
        QNRTC.setLogFileMaxCount(0);
        // 48 lines of 64 KiB each come to 3,145,728 characters, which the assertion below requires
        // to reach LOG_FILE_MAX_SIZE.
        char[] chunk = new char[64 * 1024];
        Arrays.fill(chunk, 'x');
        for (int i = 0; i < 48; i++) {
            RtcLogger.info("Fill", new String(chunk));
        }
        idleLogThread();
        // The stream is kept so the test can check after the switch that it was closed.
        FileOutputStream full = helper.mCurrentOutputStream;
        QNRTC.setLogFileEnabled(true, "b");
        idleLogThread();
        // The full file's stream is closed when the next one opens.
        assertFalse(full.getChannel().isOpen());

        List<String> names = helper.getLogFiles();
        assertEquals(2, names.size());
        // Two log files plus their two info companions give 4 entries; the old pair is gone.
        assertEquals(4, logDir().list().length);
        // getLogFiles gives no order the test relies on, so each file is picked by its prefix.
        File a = new File(logDir(), names.get(0).startsWith("a-") ? names.get(0) : names.get(1));
        File b = new File(logDir(), names.get(0).startsWith("b-") ? names.get(0) : names.get(1));
        String first = read(a);
        assertTrue(first.length() >= QNFileLogHelper.LOG_FILE_MAX_SIZE);
        assertTrue(first.contains(" E QNRTCCore: Log file count can not less than or equal to 0\n"));
        assertTrue(read(b).contains(" I QNFileLogHelper: Log file is enabled; prefix b\n"));
        // The info file holds one JSON object followed by a newline, hence the trim.
        JSONObject info = new JSONObject(read(new File(logDir(), b.getName().replace(".log", "-qnloginfo.log"))).trim());
        assertEquals(context.getPackageName(), info.getString("bundle_id"));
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
        // Logging is disabled and the thread drained, so the list holds the one file written since
        // init.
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
    public void failedTokenFetchOrMissingOrEmptyFileReportsAnErrorAndKeepsTheFile() throws Exception {
        service = new LogService(false);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        // Drains the helper thread so the file opened during init exists before its name is read.
        idleLogThread();
        String name = helper.getLogFiles().get(0);
        // An empty file outside the log dir, reported by path rather than by name.
        File empty = new File(context.getCacheDir(), "empty.log");
        assertTrue(empty.createNewFile());

        Reports reports = new Reports();
        helper.reportLogFile(name, reports);
        helper.reportLogFile("gone.log", reports);
        helper.reportLogFileByPath(empty.getPath(), reports);
        idleLogThread();

        // Each of the three reports yields exactly one error, in the order they were submitted.
        assertEquals(3, reports.log.size());
        // The first upload still posts its body, but the server refuses it with 401 because no
        // token was ever recorded.
        assertTrue(reports.log.get(0).startsWith("error " + name + ": Upload error : bad token "));
        assertEquals(Arrays.asList("error gone.log: File not exist", "error empty.log: Invalid log file!"),
                reports.log.subList(1, 3));
        // One token fetch and one post in total: the missing and empty files fail before any
        // network call.
        assertEquals(Arrays.asList("GET token", "POST application/json gzip"), service.requests);
        assertTrue(new File(logDir(), name).exists());
    }
}

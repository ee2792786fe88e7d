/*
 * Runs crash capture and reporting end to end under Robolectric: a Java crash on a thread and a
 * native crash are each stored as one report file in the log directory, then posted as JSON to a
 * local HTTP server when cached reports are sent, while a second test checks which Config's
 * package a crash is stored under. setUp and tearDown save and restore process-wide state (the
 * default uncaught handler, the once-only init flag, the crash handler's fields, the config
 * registry, the native library names and the log directory) so each test starts as from a fresh
 * process. runAndWait joins the background sender thread so assertions see its results.
 */
package com.qiniu.droid.qcrash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTC;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Throwable> passedOn = new ArrayList<>();
    private final CrashHandler crashHandler = CrashHandler.getInstance();
    /**
     * These snapshots are taken when JUnit builds the instance, before setUp and before any test
     * code, and JUnit builds one instance per test method, so tearDown restores exactly what
     * preceded this test.
     */
    private final Set<Config> savedConfigs = new HashSet<>(ConfigRegistry.getInstance().configs);
    private final String[] savedSoNames = CrashConfig.soNames;
    private final File savedLogDir = FileManager.getInstance().logDir;
    private final Thread.UncaughtExceptionHandler savedCrashDefault = crashHandler.defaultHandler;
    private final Context savedCrashContext = crashHandler.context;
    private Thread.UncaughtExceptionHandler savedHandler;
    private boolean savedInited;
    private HttpServer server;

    @Before
    public void setUp() {
        // The default handler, QCrash's once-only flag and the crash reporter's singletons are
        // process-wide: the test plays a fresh start, with a handler of its own for QCrash to pass
        // crashes on to, and puts them all back.
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        savedInited = QCrash.inited;
        // Collects what the crash handler passes on, so a test can check a crash still reaches the
        // handler that was installed before init.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        QCrash.inited = false;
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        QCrash.inited = savedInited;
        crashHandler.defaultHandler = savedCrashDefault;
        crashHandler.context = savedCrashContext;
        // Clearing and re-adding drops every Config a test added, including those init registered,
        // rather than only undoing one change.
        ConfigRegistry.getInstance().configs.clear();
        ConfigRegistry.getInstance().configs.addAll(savedConfigs);
        CrashConfig.soNames = savedSoNames;
        FileManager.getInstance().logDir = savedLogDir;
        // Only the first test starts a server; in the second this stays null.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void javaAndNativeCrashesAreStoredAndSentAtTheNextStart() throws Exception {
        // Synchronized because HttpServer runs the handler on its own threads, not on the test
        // thread.
        List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
        // Starting at 500 makes the first send fail, so the report must stay on disk; set to 200
        // later to let it through.
        AtomicInteger status = new AtomicInteger(500);
        // Port 0 lets the system pick a free port, read back from getAddress for every URL below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                // Keeps only the first entry of the body's "__logs__" array, where the report's
                // fields sit.
                received.add(new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8))
                        .getJSONArray("__logs__").getJSONObject(0));
            } catch (Exception e) {
                // The handler may only throw IOException, so parse errors are wrapped.
                throw new IOException(e);
            }
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        QCrash.addConfig(new Config().setPackageName("com.qiniu.droid.qcrash").setVersion("1.0-test")
                .addSoNames(Collections.singletonList("libcrashtest.so"))
                .setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report"));
        // Waits for the start's own send of cached reports, which finds none. This config's package
        // is longer than the SDK's own "com.qiniu.droid", so it claims this test's crashes.
        runAndWait(() -> QNRTC.init(context, null, null));
        // No report of this run leaves the machine, whichever Config claims it.
        for (Config config : ConfigRegistry.getInstance().getConfigs()) {
            config.setReportUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        }
        File crashDir = FileManager.getInstance().getLogDir();

        IllegalStateException boom = new IllegalStateException("boom");
        // The thread dies uncaught; the handler stores a report, then forwards boom to the
        // collector, so passedOn holds just boom and the directory one file.
        Thread crashing = new Thread(() -> {
            throw boom;
        }, "crash-thread");
        crashing.start();
        crashing.join();
        assertEquals(Collections.singletonList(boom), passedOn);
        assertEquals(1, crashDir.list().length);

        // With status 500 the server receives the report but the file stays, ready for the next
        // send.
        sendCachedReportsAndWait();
        assertEquals(1, received.size());
        assertEquals(1, crashDir.list().length);

        // Now the same stored report is sent again and deleted on 200, so received.get(1) must
        // equal the failed first copy.
        status.set(200);
        sendCachedReportsAndWait();
        assertEquals(2, received.size());
        assertEquals(0, crashDir.list().length);
        JSONObject javaReport = received.get(1);
        assertEquals(received.get(0).toString(), javaReport.toString());
        assertEquals("java", javaReport.getString("crash_type"));
        assertEquals(IllegalStateException.class.getName(), javaReport.getString("exception_name"));
        // The throwing lambda is compiled into this test class, so the first stack line names it.
        assertTrue(javaReport.getString("exception_location").startsWith(getClass().getName()));
        assertTrue(javaReport.getString("java_stacktrace").contains("boom"));
        assertEquals("crash-thread", javaReport.getString("thread_name"));
        assertEquals("com.qiniu.droid.qcrash", javaReport.getString("package_name"));
        assertEquals("1.0-test", javaReport.getString("sdk_version"));
        assertEquals(context.getPackageName(), javaReport.getString("bundle_id"));
        assertFalse(javaReport.getString("device_id").isEmpty());
        // The report URL is configuration only and must not appear in the payload.
        assertFalse(javaReport.has("report_url"));

        // Raises a native crash that the handler records and survives, leaving one file whose name
        // starts with "report_".
        NativeCrashHandler.nativeTestCrash(0);
        String[] stored = crashDir.list();
        assertEquals(1, stored.length);
        assertTrue(stored[0].startsWith("report_"));

        sendCachedReportsAndWait();
        assertEquals(3, received.size());
        assertEquals(0, crashDir.list().length);
        JSONObject nativeReport = received.get(2);
        assertEquals("native", nativeReport.getString("crash_type"));
        assertEquals("SIGSEGV", nativeReport.getString("signal"));
        String soName = nativeReport.getString("so_name");
        // The library named must be one of the configured so names, and the backtrace line must
        // end with it.
        assertTrue(Arrays.asList(CrashConfig.soNames).contains(soName));
        assertTrue(nativeReport.getString("native_backtrace").endsWith("/" + soName));
    }

    @Test
    public void aCrashGoesToTheConfigOfItsFirstClaimedStackLine() throws Exception {
        QCrash.addConfig(new Config().setPackageName("org.sample"));
        QCrash.addConfig(new Config().setPackageName("org.sample.deep"));
        runAndWait(() -> QNRTC.init(context, null, null));

        // Of the packages that claim a line, the longest wins.
        assertArrayEquals(new String[] {"org.sample.deep"}, crash("org.sample.deep.Worker"));
        // A package claims its own classes only, not a longer name it is a prefix of.
        assertArrayEquals(new String[] {"org.sample.deep"}, crash("org.samplex.Worker", "org.sample.deep.Worker"));
        // The first claimed line decides, even when a deeper package claims a later one.
        assertArrayEquals(new String[] {"org.sample"}, crash("org.sample.Worker", "org.sample.deep.Task"));
        // A crash no config claims is not stored.
        assertArrayEquals(new String[0], crash("java.lang.Thread"));
    }

    /** Sends a crash with a stack of these classes; returns the packages of the stored reports. */
    private String[] crash(String... classes) throws Exception {
        // Builds a synthetic stack, one frame per class, top first, so the order of the arguments
        // is the order the claim rule walks.
        StackTraceElement[] stack = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            stack[i] = new StackTraceElement(classes[i], "run", "Worker.java", i + 1);
        }
        RuntimeException crash = new RuntimeException("crash");
        crash.setStackTrace(stack);
        // Sends the report on this thread with no real crash; the files are read right after, so
        // the store must be finished when send returns.
        new ReportBuilder(context).setThread(Thread.currentThread()).setThrowable(crash).send();

        List<String> packages = new ArrayList<>();
        // Each file is deleted after reading so the next call sees only its own reports.
        for (File report : FileManager.getInstance().getLogDir().listFiles()) {
            String json = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
            packages.add(new JSONObject(json).getJSONArray("__logs__").getJSONObject(0).getString("package_name"));
            assertTrue(report.delete());
        }
        // An empty array means no config claimed the crash and nothing was written.
        return packages.toArray(new String[0]);
    }

    private static void sendCachedReportsAndWait() throws InterruptedException {
        runAndWait(() -> new StartupReportSender().sendCachedReports());
    }

    /** Runs the action and waits for the unnamed thread StartupReportSender starts. */
    private static void runAndWait(Runnable action) throws InterruptedException {
        // Snapshot of live threads before the action; any new thread with the default "Thread-"
        // name is taken as the sender and joined, so the named crash thread and other named
        // threads are skipped.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join();
            }
        }
    }
}

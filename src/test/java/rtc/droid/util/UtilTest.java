package rtc.droid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void applyGainScalesAndClampsSixteenBitSamples() {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        ByteBuffer nativeView = buffer.duplicate().order(ByteOrder.nativeOrder());
        nativeView.putShort(0, (short) 1000).putShort(2, (short) -1000)
                .putShort(4, (short) 20000).putShort(6, (short) -20000);

        PcmGain.applyGain(buffer, 8, 2.0);

        assertEquals(2000, nativeView.getShort(0));
        assertEquals(-2000, nativeView.getShort(2));
        assertEquals(32767, nativeView.getShort(4));
        assertEquals(-32768, nativeView.getShort(6));
        assertEquals(ByteOrder.BIG_ENDIAN, buffer.order());
    }

    @Test
    public void httpRequestReturnsBodyOnlyForOk() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] received = new String[2];
        server.createContext("/ok", exchange -> {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            received[0] = body.toString("UTF-8");
            received[1] = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] answer = "pong".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.createContext("/fail", exchange -> {
            byte[] answer = "broken".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpRequest ok = new HttpRequest("POST", base + "/ok", "ping");
            ok.setContentType("application/json");
            ok.setContentEncoding("gzip");
            assertEquals("pong", ok.send(true));
            assertEquals(0, ok.errorCode);
            assertEquals("ping", received[0]);
            assertEquals("application/json", received[1]);

            HttpRequest fail = new HttpRequest("GET", base + "/fail", null);
            assertNull(fail.send(false));
            assertEquals(20107, fail.errorCode);
            assertEquals("broken", fail.getErrorMessage());

            server.stop(0);
            HttpRequest refused = new HttpRequest("GET", base + "/ok", null);
            assertNull(refused.send(false));
            assertEquals(20106, refused.errorCode);
        } finally {
            server.stop(0);
        }
    }
}

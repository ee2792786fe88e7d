/*
 * Robolectric unit tests for two utilities: PcmGain.applyGain on 16-bit samples, and what
 * HttpRequest gives when its connection is refused.
 */
package rtc.droid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void applyGainScalesAndClampsSixteenBitSamples() {
        ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
        // The samples are written through a native-order view of a big-endian buffer, so applyGain
        // must read native order whatever order the buffer carries.
        ByteBuffer nativeView = buffer.duplicate().order(ByteOrder.nativeOrder());
        nativeView.putShort(0, (short) 1000).putShort(2, (short) -1000)
                .putShort(4, (short) 20000).putShort(6, (short) -20000);

        PcmGain.applyGain(buffer, 8, 2.0);

        assertEquals(2000, nativeView.getShort(0));
        assertEquals(-2000, nativeView.getShort(2));
        // 20000 * 2 = 40000 is past the 16-bit range and should clamp to 32767; -40000 should
        // clamp to -32768.
        assertEquals(32767, nativeView.getShort(4));
        assertEquals(-32768, nativeView.getShort(6));
        assertEquals(ByteOrder.BIG_ENDIAN, buffer.order());
    }

    @Test
    public void httpRequestToAClosedPortGivesTheIoErrorCode() throws Exception {
        // Port 0 takes a free port, and stopping the server straight after leaves that port
        // closed, so the request is refused.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ok";
        server.stop(0);
        HttpRequest refused = new HttpRequest("GET", url, null);
        assertNull(refused.send(false));
        assertEquals(20106, refused.errorCode);
    }
}

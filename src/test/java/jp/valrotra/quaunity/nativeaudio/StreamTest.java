package jp.valrotra.quaunity.nativeaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidhost.AndroidHost;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An http: path plays as an HLS stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends PluginTest {
    /** One second of ADTS AAC frames (LC, 44.1 kHz, mono) with empty payloads. */
    private static byte[] aacSegment() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Each frame is a 7-byte header plus an 8-byte empty payload, 15 bytes in all.
        int length = 7 + 8;
        // 44100 / 1024 + 1 gives 44 frames of 1024 samples, 45056 samples, a little over the one
        // second the playlist claims.
        for (int i = 0; i < 44100 / 1024 + 1; i++) {
            frames.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x40 | 4 << 2), (byte) (1 << 6 | length >> 11),
                (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            frames.writeBytes(new byte[8]);
        }
        return frames.toByteArray();
    }

    @Test
    public void anHttpPathPlaysAsAnHlsStream() throws Exception {
        String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n"
            + "#EXTINF:1.0,\n0.aac\n#EXTINF:1.0,\n1.aac\n#EXT-X-ENDLIST\n";
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the playlist path ends in .m3u8; every segment request gets the same bytes.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u8")
                ? playlist.getBytes(StandardCharsets.UTF_8) : aacSegment();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AndroidHost.start();
            NativeAudioPlugin.setCallbackProxy(proxy);
            NativeAudioPlugin.play("http://127.0.0.1:" + server.getAddress().getPort() + "/stream.m3u8");
            awaitPlaying();
            assertTrue(events.contains("state 1"));
            // Two segments of 1.0 s each give a 2 s duration.
            assertEquals(2f, NativeAudioPlugin.getDuration(), 0.05f);
            float first = NativeAudioPlugin.getCurrentTime();
            AndroidHost.run(500);
            assertTrue(NativeAudioPlugin.getCurrentTime() - first > 0.3f);
            assertTrue(NativeAudioPlayerService.getPlayer().getAudioDecoderCounters().renderedOutputBufferCount > 0);
        } finally {
            server.stop(0);
        }
    }
}

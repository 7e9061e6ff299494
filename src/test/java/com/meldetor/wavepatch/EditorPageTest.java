/*
 * Drives the editor page end to end in a headless Chromium against a local HTTP server, then
 * checks the host calls the page made and the WAV it exported. The server sends the page,
 * generates test tones on request and receives the recorded call list. The script in HOST opens
 * one tone, inserts one before it, inserts a stereo one after it, tries a file that is not audio,
 * and exports. The test then merges the exported chunks and compares them byte for byte with a
 * stereo WAV built by tone in the expected order.
 */
package com.meldetor.wavepatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

/**
 * Runs assets/editor.html in Debian's headless Chromium. A stand-in AndroidHost, put before the
 * page as the WebView's bridge is, records each call; the script then answers the pickers as
 * MainActivity does, through window.EditorAndroid, and posts the calls back here.
 */
public class EditorPageTest {
    /**
     * Every AndroidHost method call, of any name, is recorded as its name and arguments joined by
     * spaces. Clicking insert and export before any audio is open should only raise toasts. Each
     * tone URL carries the page's own sample rate, so no resampling changes the expected samples.
     * Each begin call is awaited before the next click. In the Java text block '\\n' becomes the
     * JavaScript escape \n, so the posted calls are separated by newlines.
     */
    private static final String HOST = """
            <script>
            const calls = [];
            window.AndroidHost = new Proxy({}, {
              get: (target, name) => (...args) => calls.push([name, ...args].join(' '))
            });
            addEventListener('load', async () => {
              const rate = new AudioContext().sampleRate;
              const tone = (frames, value, channels) => `/tone?${rate}&${frames}&${value}&${channels}`;
              const click = id => document.getElementById(id).click();
              click('insertStart');
              click('export');
              click('open');
              await EditorAndroid.beginIncomingAudio('one.wav', 'audio/wav', tone(20000, 1000, 1));
              click('insertStart');
              await EditorAndroid.beginInsertAudio('two.wav', 'audio/wav', tone(30000, 2000, 1), 'start');
              click('insertEnd');
              await EditorAndroid.beginInsertAudio('three.wav', 'audio/wav', tone(40000, -3000, 2), 'end');
              click('insertEnd');
              await EditorAndroid.beginInsertAudio('text.wav', 'audio/wav', '/text', 'end');
              document.getElementById('exportName').value = 'mix';
              click('export');
              fetch('/calls', {method: 'POST', body: calls.join('\\n')});
            });
            </script>
            """;

    @Test
    public void openInsertAtStartAndEndThenExportGiveOneWavOfAllThreeInOrder() throws Exception {
        // HOST comes before the page's markup, so AndroidHost exists before any page script runs,
        // and its load listener fires after the page has set itself up.
        byte[] page = (HOST + Files.readString(Path.of("src/main/assets/editor.html")))
                .getBytes(StandardCharsets.UTF_8);
        CompletableFuture<String> posted = new CompletableFuture<>();
        AtomicReference<String> rate = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is later read back from getAddress for
        // the browser URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            byte[] body = switch (uri.getPath()) {
                case "/editor.html" -> page;
                case "/tone" -> {
                    // The query is positional: rate, frames, sample value, channels, matching the
                    // tone URL built in HOST.
                    String[] query = uri.getQuery().split("&");
                    // Every tone is requested at the same rate, so the last value stored serves to
                    // build the expected WAV.
                    rate.set(query[0]);
                    yield tone(query);
                }
                case "/calls" -> {
                    // Completing the future releases the waiting test thread; the one-byte reply
                    // gives a non-zero length, because HttpServer treats a length of 0 as chunked
                    // encoding.
                    posted.complete(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    yield new byte[]{' '};
                }
                // Any other path, such as /text, returns plain text, which the page must fail to
                // decode even though it is labelled audio/wav.
                default -> "not audio".getBytes(StandardCharsets.UTF_8);
            };
            exchange.getResponseHeaders().set("Content-Type", uri.getPath().endsWith(".html") ? "text/html" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Path profile = Files.createTempDirectory("chromium");
        // A fresh temporary profile and the disabled background services keep the browser from
        // using earlier state or making other network requests. The autoplay flag lets the page's
        // AudioContext run without a user gesture.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--autoplay-policy=no-user-gesture-required",
                "--user-data-dir=" + profile,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/editor.html")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        List<String> calls;
        try {
            // If the page never posts, get throws TimeoutException after 90 seconds and the test
            // fails.
            calls = Arrays.asList(posted.get(90, TimeUnit.SECONDS).split("\n"));
        } finally {
            // Runs on success and on failure, so neither the browser process nor the server
            // outlives the test.
            chromium.destroyForcibly().waitFor();
            server.stop(0);
        }

        List<String> names = new ArrayList<>();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        int chunks = 0;
        // Runs of identical consecutive calls are collapsed into one entry. Each export chunk is
        // decoded into wav and renamed to a bare appendExportChunk, so all chunks collapse into
        // one name while chunks counts them.
        for (String call : calls) {
            if (call.startsWith("appendExportChunk ")) {
                // Decoded one by one, as MainActivity does.
                wav.write(Base64.getDecoder().decode(call.substring("appendExportChunk ".length())));
                call = "appendExportChunk";
                chunks++;
            }
            if (names.isEmpty() || !call.equals(names.get(names.size() - 1))) {
                names.add(call);
            }
        }
        assertEquals(List.of(
                "showToast Open audio before inserting.",
                "showToast Open audio before exporting.",
                "openAudioFile",
                "openInsertAudioFile start",
                "openInsertAudioFile end",
                "showToast Could not decode text.wav",
                "beginExport mix",
                "appendExportChunk",
                "finishExport"), names);
        // Three tones of 20000, 30000 and 40000 frames give 90000 stereo frames × 4 bytes = 360000
        // bytes plus a 44-byte header = 360044; at 49152 bytes per chunk that is 7 full chunks and
        // a remainder, so 8. Because 49152 is a multiple of 3, every chunk but the last encodes
        // without padding, so decoding them one by one matches decoding the whole.
        assertEquals(8, chunks); // 360044 bytes in 48 KiB chunks

        // One stereo WAV of all three in order, the mono parts copied to both channels.
        ByteBuffer expected = ByteBuffer.wrap(tone(new String[]{rate.get(), "90000", "1000", "2"}))
                .order(ByteOrder.LITTLE_ENDIAN);
        // The buffer starts as 90000 stereo frames of 1000. The 30000 mono frames inserted at the
        // start fill the first 60000 samples (both channels) with 2000.
        for (int i = 0; i < 60000; i++) {
            expected.putShort(44 + 2 * i, (short) 2000);
        }
        // After 30000 + 20000 frames, that is 100000 samples, come the 40000 stereo frames of
        // -3000, which end at sample 180000.
        for (int i = 100000; i < 180000; i++) {
            expected.putShort(44 + 2 * i, (short) -3000);
        }
        assertArrayEquals(expected.array(), wav.toByteArray());
    }

    /** A 16-bit WAV whose samples all hold one value, at the page's own sample rate. */
    private static byte[] tone(String[] rateFramesValueChannels) {
        // Builds a 44-byte canonical PCM header followed by the data. For example 20000 mono
        // frames give size 40000, a RIFF length of 40036, a byte rate of rate × 2 and a block
        // align of 2.
        int rate = Integer.parseInt(rateFramesValueChannels[0]);
        int channels = Integer.parseInt(rateFramesValueChannels[3]);
        int size = Integer.parseInt(rateFramesValueChannels[1]) * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        // Fills everything after the header with the one value, written little-endian as two bytes
        // per sample for each channel of each frame.
        while (wav.hasRemaining()) {
            wav.putShort(Short.parseShort(rateFramesValueChannels[2]));
        }
        return wav.array();
    }
}

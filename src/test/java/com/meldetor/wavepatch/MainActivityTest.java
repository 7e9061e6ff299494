/*
 * Robolectric tests of MainActivity, each reached through its AndroidHost JavaScript interface as
 * the page would call it. A test calls a bridge method, answers the resulting picker with answer,
 * and then inspects the WebView: the scripts evaluated on it, what its WebViewClient serves for a
 * URL, or toasts and cache files. Picked documents come from the Documents provider, which is
 * registered before the activity starts, and work that finishes on another thread is awaited by
 * idling the main looper under a ten-second bound. The export tests also check that state survives
 * activity recreation and that every failing path removes the cached file.
 */
package com.meldetor.wavepatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix under which the activity's WebViewClient serves the copied audio; awaitScript
     * captures the full URL, including its ts query.
     */
    private static final String AUDIO_URL = "https://appassets.androidplatform.net/opened-audio/";
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, -1};

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.EditorBridge bridge;

    @Before
    public void start() {
        // Registers Documents under the authority that document builds its URIs with, so the
        // activity's content resolver can read picked files.
        Robolectric.setupContentProvider(Documents.class, "documents");
        // setup runs the activity through create, start and resume, so the WebView is loaded and
        // the bridge is attached.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.editor_webview);
        // The cast holds only if the activity registers an EditorBridge under the name
        // AndroidHost, the object the page calls.
        bridge = (MainActivity.EditorBridge) shadowOf(webView).getJavascriptInterface("AndroidHost");
    }

    @Test
    public void startsOnTheServedEditorPagePaddedBySystemBars() throws Exception {
        String editorUrl = "https://appassets.androidplatform.net/assets/editor.html";
        assertEquals(editorUrl, shadowOf(webView).getLastLoadedUrl());
        // serve goes through the WebViewClient, so this checks that the loaded URL is actually
        // intercepted and answered with the asset bytes.
        WebResourceResponse page = serve(editorUrl);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(Files.readAllBytes(Path.of("src/main/assets/editor.html")), page.getData().readAllBytes());

        View root = activity.findViewById(R.id.rootContainer);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        // Applying the same insets twice and still reading 1, 2, 3, 4 shows the padding is set
        // from the insets, not added to the existing padding.
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{
                root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});

        // After recreation the new activity must load the editor URL again on its own WebView.
        controller.recreate();
        assertEquals(editorUrl, shadowOf((WebView) controller.get().findViewById(R.id.editor_webview)).getLastLoadedUrl());
    }

    @Test
    public void openAudioCopiesThePickedDocumentAndServesItToThePage() throws Exception {
        // Nothing has been opened yet, so the current audio URL must answer 404 rather than serve
        // stale data.
        assertEquals(404, serve(AUDIO_URL + "current").getStatusCode());
        bridge.openAudioFile();
        Intent picker = answer(Activity.RESULT_OK, document("take one.mp3", "audio/mpeg"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"audio/wav", "audio/x-wav", "audio/wave", "audio/*"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // The page receives the display name, the provider's type and a URL with a ts parameter;
        // group 1 captures that URL so it can be fetched through serve.
        String url = awaitScript("beginIncomingAudio\\(\"take one.mp3\",\"audio/mpeg\",\"(.+/current\\?ts=\\d+)\"\\);");
        assertArrayEquals(AUDIO, Files.readAllBytes(cacheFile("opened-audio/current.mp3").toPath()));
        WebResourceResponse audio = serve(url);
        assertEquals(200, audio.getStatusCode());
        assertEquals("audio/mpeg", audio.getMimeType());
        assertArrayEquals(AUDIO, audio.getData().readAllBytes());
    }

    @Test
    public void openAudioWithoutAUsableNameIsSampleWavAndACancelledPickerChangesNothing() throws Exception {
        bridge.openAudioFile();
        // A cancelled result carries no data intent; idling the main looper lets any queued work
        // run before asserting that no script reached the page.
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        bridge.openAudioFile();
        // A blank display name and no type from the provider must fall back to sample.wav and
        // audio/wav, and the cached copy then takes the .wav extension.
        answer(Activity.RESULT_OK, document(" ", null));
        awaitScript("beginIncomingAudio\\(\"sample.wav\",\"audio/wav\",\".+/current\\?ts=\\d+\"\\);");
        assertArrayEquals(AUDIO, Files.readAllBytes(cacheFile("opened-audio/current.wav").toPath()));
    }

    @Test
    public void insertAudioGoesAtStartOrElseAtEndAndACancelledPickerInsertsNothing() throws Exception {
        bridge.openInsertAudioFile("start");
        answer(Activity.RESULT_OK, document("intro.wav", "audio/wav"));
        String url = awaitScript("beginInsertAudio\\(\"intro.wav\",\"audio/wav\",\"(.+/insert\\?ts=\\d+)\",\"start\"\\);");
        assertArrayEquals(AUDIO, serve(url).getData().readAllBytes());

        // A null position is sent to the page as end.
        bridge.openInsertAudioFile(null);
        answer(Activity.RESULT_OK, document("outro.wav", "audio/wav"));
        awaitScript("beginInsertAudio\\(\"outro.wav\",\"audio/wav\",\".+\",\"end\"\\);");

        bridge.openInsertAudioFile("start");
        answer(Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The last script evaluated is still the outro one, so the cancelled insert sent nothing
        // to the page.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("outro.wav"));
    }

    @Test
    public void exportSavesTheDecodedChunksWhereTheUserChoosesAndDeletesTheCacheFile() throws Exception {
        // The name is trimmed and given a .wav extension, giving mix.wav. The two chunks decode to
        // 0, 1, 2 and 3, 4, 5, which must be appended in call order.
        bridge.beginExport(" mix ");
        bridge.appendExportChunk("AAEC");
        bridge.appendExportChunk("AwQF");
        bridge.finishExport();
        File destination = File.createTempFile("saved", ".wav");
        Intent saver = answer(Activity.RESULT_OK, Uri.fromFile(destination));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, saver.getAction());
        assertEquals("audio/wav", saver.getType());
        assertEquals("mix.wav", saver.getStringExtra(Intent.EXTRA_TITLE));
        // Saving finishes off the main thread, so the test waits both for the toast and for the
        // cached export file to be removed.
        await(() -> "Saved mix.wav".equals(ShadowToast.getTextOfLatestToast()) && exportFiles() == 0);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5}, Files.readAllBytes(destination.toPath()));

        // A blank name falls back to wavepatch-export.wav, while Mix.WAV, which already ends in
        // .wav in another case, is kept unchanged.
        bridge.beginExport("  ");
        bridge.finishExport();
        assertEquals("wavepatch-export.wav", answer(Activity.RESULT_CANCELED, null).getStringExtra(Intent.EXTRA_TITLE));
        bridge.beginExport("Mix.WAV");
        bridge.finishExport();
        assertEquals("Mix.WAV", answer(Activity.RESULT_CANCELED, null).getStringExtra(Intent.EXTRA_TITLE));

        bridge.beginExport("rotated");
        bridge.appendExportChunk("AAEC");
        bridge.finishExport();
        // Taking the picker request before recreate and dispatching its result through the new
        // activity's registry with the same request code checks that the pending export survives a
        // configuration change.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        controller.recreate();
        destination = File.createTempFile("rotated", ".wav");
        controller.get().getActivityResultRegistry().dispatchResult(
                picker.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        await(() -> "Saved rotated.wav".equals(ShadowToast.getTextOfLatestToast()) && exportFiles() == 0);
        assertArrayEquals(new byte[]{0, 1, 2}, Files.readAllBytes(destination.toPath()));
    }

    @Test
    public void aBrokenCancelledOrAbandonedExportDeletesItsFileAndIgnoresLaterChunks() {
        // beginExport creates exactly one file under cache/exports. A chunk that is not valid
        // Base64 deletes it, after which further chunks and finishExport are ignored and no save
        // picker is started.
        bridge.beginExport("broken");
        assertEquals(1, exportFiles());
        bridge.appendExportChunk("not base64!");
        assertEquals(0, exportFiles());
        bridge.appendExportChunk("AAEC");
        bridge.finishExport();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        bridge.beginExport("cancelled");
        bridge.cancelExport();
        bridge.finishExport();
        assertEquals(0, exportFiles());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Destroying the activity while an export is open must also remove its file.
        bridge.beginExport("abandoned");
        bridge.appendExportChunk("AAEC");
        controller.pause().stop().destroy();
        assertEquals(0, exportFiles());
    }

    @Test
    public void showToastShowsThePagesText() {
        bridge.showToast("Open audio before exporting.");
        // The idle runs any work the bridge queued on the main looper before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Open audio before exporting.", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the picker that the activity started last, as Android does, and returns its intent. */
    private Intent answer(int resultCode, Uri uri) {
        // getNextStartedActivityForResult consumes the entry, so each answer matches exactly one
        // picker launch; it is null, and this throws, if no picker was started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, uri == null ? null : new Intent().setData(uri));
        return started.intent;
    }

    private WebResourceResponse serve(String url) {
        // Every method of this proxy request returns the Uri, so only getUrl gives a meaningful
        // answer; the WebViewClient under test must read nothing else from the request.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
    }

    /**
     * Waits, bounded, for the I/O thread to hand the page a script matching pattern, read with
     * JSONObject.quote's "\\/" as "/"; returns its group 1.
     */
    private String awaitScript(String pattern) {
        // matches() needs the whole evaluated script to fit, so the pattern must cover every
        // argument and the closing semicolon.
        Pattern compiled = Pattern.compile("window\\.EditorAndroid\\." + pattern);
        Matcher[] matcher = new Matcher[1];
        await(() -> {
            // String.valueOf turns a missing script into "null", which never matches, so the wait
            // continues instead of failing with a NullPointerException.
            String script = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).replace("\\/", "/");
            matcher[0] = compiled.matcher(script);
            return matcher[0].matches();
        });
        // Patterns without a capture group return null.
        return matcher[0].groupCount() > 0 ? matcher[0].group(1) : null;
    }

    private static void await(BooleanSupplier done) {
        // Each pass idles the main looper, so results posted from background threads run, then
        // yields to let those threads progress; after ten seconds the assertion fails with "timed
        // out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    private File cacheFile(String name) {
        return new File(activity.getCacheDir(), name);
    }

    private int exportFiles() {
        String[] files = cacheFile("exports").list();
        // list returns null when the exports directory does not exist yet, which counts as zero
        // files.
        return files == null ? 0 : files.length;
    }

    /** A document holding AUDIO, offered by the Documents provider under a display name and a type. */
    private static Uri document(String name, String type) throws Exception {
        File file = File.createTempFile("document", null);
        Files.write(file.toPath(), AUDIO);
        // The file path becomes the URI path, which Documents.openFile reads back. The type
        // parameter is left out for null, so getType then returns null.
        Uri.Builder uri = new Uri.Builder().scheme("content").authority("documents").path(file.getPath())
                .appendQueryParameter("name", name);
        return (type == null ? uri : uri.appendQueryParameter("type", type)).build();
    }

    /** A document provider, as a file picker's documents come from one. */
    public static final class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only DISPLAY_NAME is offered, whatever projection is asked for, and it holds the
            // name parameter, which may be blank.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return uri.getQueryParameter("type");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the temporary file named by the URI path read-only; a missing file raises
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The tests only read documents, so insert, delete and update change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

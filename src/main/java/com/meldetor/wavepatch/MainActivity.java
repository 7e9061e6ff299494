/*
 * Hosts an audio editor web page in a WebView and connects it to Android file pickers and storage.
 * When the page asks through the "AndroidHost" bridge to open or insert audio, the chosen document
 * is copied on one background thread into the cache directory. The page is then handed, via
 * evaluateJavascript, a URL under /opened-audio/ that the asset loader answers from that cached
 * file. Exports go the other way: the page calls beginExport, streams base64 chunks with
 * appendExportChunk, then calls finishExport, which closes a temporary file and opens a
 * create-document picker whose result copies the file out and deletes it. Chunks or a finish that
 * arrive with no active session are ignored.
 */
package com.meldetor.wavepatch;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Both playback URLs fall under the "/opened-audio/" path registered in configureWebView, so
     * serveOpenedAudio receives the rest of the path, "current" or "insert".
     */
    private static final String OPENED_AUDIO_URL =
            "https://appassets.androidplatform.net/opened-audio/current";
    private static final String INSERT_AUDIO_URL =
            "https://appassets.androidplatform.net/opened-audio/insert";
    /**
     * The page is served from the same host the asset loader intercepts, so the page, its assets
     * and the audio URLs share one origin.
     */
    private static final String EDITOR_URL =
            "https://appassets.androidplatform.net/assets/editor.html";
    /**
     * Bundle key for a two-element array: the pending export's file name, then its cache file
     * path.
     */
    private static final String PENDING_EXPORT_STATE = "pendingExport";

    private View rootContainer;
    private WebView editorWebView;
    private WebViewAssetLoader assetLoader;
    private ActivityResultLauncher<String[]> openAudioLauncher;
    private ActivityResultLauncher<String[]> openInsertAudioLauncher;
    private ActivityResultLauncher<String> saveAudioLauncher;
    /**
     * The latest copy made for the main open action. serveOpenedAudio reads it for "current"
     * requests, and each new open replaces it.
     */
    private CachedAudio cachedOpenedAudio;
    /**
     * The latest copy made for an insert, served for "insert" requests and replaced on each
     * insert.
     */
    private CachedAudio cachedInsertAudio;
    /**
     * A single worker thread runs every cache copy and every export write in the order they are
     * submitted.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Temporary file and open stream that collect chunks between beginExport and finishExport;
     * null when no export is in progress.
     */
    private ExportSession activeExportSession;
    /**
     * Closed export file waiting for the save picker's result. finishExport or a restored state
     * sets it, and the save callback clears it.
     */
    private PendingExport pendingExport;
    /**
     * "start" or "end", set by openInsertAudioFile and consumed once by the insert picker's
     * callback.
     */
    private String pendingInsertPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        rootContainer = findViewById(R.id.rootContainer);
        editorWebView = findViewById(R.id.editor_webview);

        // configureWebView installs the asset loader and bridge before any page loads below.
        // registerForActivityResult must be called before the activity is started, which is why
        // the launchers are registered here in onCreate.
        applySystemBars();
        configureWebView();
        registerLaunchers();

        // A finished export waiting for the save picker outlives a recreated activity.
        String[] savedExport = savedInstanceState == null ? null : savedInstanceState.getStringArray(PENDING_EXPORT_STATE);
        if (savedExport != null) {
            // Index 0 is the file name and index 1 the cache path, matching the array written in
            // onSaveInstanceState.
            pendingExport = new PendingExport(savedExport[0], new File(savedExport[1]));
        }
        // A recreated activity restores the WebView state saved below, or else loads the page anew.
        if (savedInstanceState == null || editorWebView.restoreState(savedInstanceState) == null) {
            editorWebView.loadUrl(EDITOR_URL);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        editorWebView.saveState(outState);
        // Only the name and path go into the bundle; the file itself stays in the cache directory
        // across recreation.
        if (pendingExport != null) {
            outState.putStringArray(PENDING_EXPORT_STATE, new String[]{pendingExport.fileName, pendingExport.cacheFile.getPath()});
        }
    }

    @Override
    protected void onDestroy() {
        // Closes and deletes a half-written export. A pendingExport is left alone, since its path
        // survives recreation through the saved state.
        discardActiveExportSession();
        // shutdownNow interrupts the running task and drops queued ones, so a copy or save still
        // in progress may not complete.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void applySystemBars() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // The layout's own padding is captured once so that each inset pass adds to the original
        // values rather than piling up. For example, 16px top padding and a 24px status bar give
        // 40px, and a repeat pass still gives 40px, not 64px.
        final int initialLeft = rootContainer.getPaddingLeft();
        final int initialTop = rootContainer.getPaddingTop();
        final int initialRight = rootContainer.getPaddingRight();
        final int initialBottom = rootContainer.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, (view, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(
                    initialLeft + systemInsets.left,
                    initialTop + systemInsets.top,
                    initialRight + systemInsets.right,
                    initialBottom + systemInsets.bottom
            );
            // The insets are passed back unchanged rather than consumed.
            return windowInsets;
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // "/assets/" maps to the app's packaged assets, so EDITOR_URL loads editor.html.
        // "/opened-audio/" is answered by serveOpenedAudio from the cache files.
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/opened-audio/", this::serveOpenedAudio)
                .build();

        WebSettings settings = editorWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With file and content URLs turned off, the page reaches local data only through the
        // asset loader paths and the bridge.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets the page start playback of loaded audio without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);

        editorWebView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs outside its host and registered paths, and the
                // WebView then loads those normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }
        });
        editorWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // Exposes EditorBridge's @JavascriptInterface methods to the page as window.AndroidHost.
        // Bridge calls arrive on a WebView background thread, so any UI work they trigger is
        // posted with runOnUiThread.
        editorWebView.addJavascriptInterface(new EditorBridge(), "AndroidHost");
    }

    private void registerLaunchers() {
        openAudioLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // A null uri means the picker was dismissed.
                    if (uri == null) {
                        return;
                    }

                    takePersistableReadPermission(uri);
                    deliverOpenedAudio(uri);
                }
        );

        openInsertAudioLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // The position is read and cleared before the null check, so a cancelled pick
                    // never leaves a stale position for the next insert.
                    String insertPosition = pendingInsertPosition;
                    pendingInsertPosition = null;
                    // The position is not saved in the bundle, so if the activity was recreated
                    // while the picker was open it is null here and the insert is dropped.
                    if (uri == null || insertPosition == null) {
                        return;
                    }

                    takePersistableReadPermission(uri);
                    deliverInsertAudio(uri, insertPosition);
                }
        );

        // CreateDocument takes the suggested file name as its input; finishExport passes the
        // export name.
        saveAudioLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("audio/wav"),
                uri -> {
                    // A cancelled save drops the pending export and deletes its file.
                    if (uri == null || pendingExport == null) {
                        if (pendingExport != null) {
                            //noinspection ResultOfMethodCallIgnored
                            pendingExport.cacheFile.delete();
                        }
                        pendingExport = null;
                        return;
                    }

                    // pendingExport is cleared before the asynchronous write, so a later picker
                    // result cannot pick up this file, which writeExportedAudio deletes when it
                    // finishes.
                    final PendingExport export = pendingExport;
                    pendingExport = null;
                    writeExportedAudio(uri, export);
                }
        );
    }

    private void deliverOpenedAudio(Uri uri) {
        loadAudioIntoCache(
                uri,
                "current",
                "Loading audio...",
                (cachedAudio, fileName, mimeType, playbackUrl) -> {
                    // The copy is stored for serveOpenedAudio before the page is told the URL, so
                    // the page's request finds it. This callback runs on the IO thread, so the
                    // script is posted to the UI thread.
                    cachedOpenedAudio = cachedAudio;
                    // JSONObject.quote wraps each value in double quotes and escapes quotes and
                    // control characters, so a name such as a"b.wav still forms a single
                    // JavaScript string argument.
                    String script = "window.EditorAndroid.beginIncomingAudio(" +
                            JSONObject.quote(fileName) + "," +
                            JSONObject.quote(mimeType) + "," +
                            JSONObject.quote(playbackUrl) +
                            ");";
                    runOnUiThread(() -> editorWebView.evaluateJavascript(script, null));
                }
        );
    }

    private void deliverInsertAudio(Uri uri, String position) {
        loadAudioIntoCache(
                uri,
                "insert",
                "Loading insert audio...",
                (cachedAudio, fileName, mimeType, playbackUrl) -> {
                    // Same ordering as in deliverOpenedAudio: the insert copy is stored before the
                    // page requests it.
                    cachedInsertAudio = cachedAudio;
                    // The position argument is "start" or "end", as normalised in
                    // openInsertAudioFile.
                    String script = "window.EditorAndroid.beginInsertAudio(" +
                            JSONObject.quote(fileName) + "," +
                            JSONObject.quote(mimeType) + "," +
                            JSONObject.quote(playbackUrl) + "," +
                            JSONObject.quote(position) +
                            ");";
                    runOnUiThread(() -> editorWebView.evaluateJavascript(script, null));
                }
        );
    }

    private void takePersistableReadPermission(Uri uri) {
        // A persisted grant keeps the URI readable after a restart. Providers that offer no
        // persistable grant throw SecurityException, which is ignored, and the copy below relies
        // on the grant the picker already gave.
        try {
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    private void loadAudioIntoCache(
            Uri uri,
            String cacheName,
            String loadingMessage,
            AudioDeliveryAction action
    ) {
        ContentResolver contentResolver = getContentResolver();
        // Name and type are queried on the calling thread; only the byte copy runs on ioExecutor.
        // "sample.wav" is used when the provider gives no display name, and "audio/wav" when it
        // reports no type.
        String fileName = DocumentNameResolver.resolve(contentResolver, uri, "sample.wav");
        String mimeType = contentResolver.getType(uri);
        if (mimeType == null) {
            mimeType = "audio/wav";
        }

        final String finalMimeType = mimeType;

        toast(loadingMessage);

        ioExecutor.execute(() -> {
            // A provider can return a null stream, and that case is reported with a toast rather
            // than an exception.
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                if (inputStream == null) {
                    toast("Could not open file.");
                    return;
                }

                // Each slot reuses a file named after cacheName, so a new load with the same
                // extension overwrites the previous copy.
                CachedAudio cachedAudio = copyToCache(inputStream, cacheName, fileName, finalMimeType);
                // The timestamp query keeps the WebView from reusing a stale cached response.
                String playbackUrl = ("current".equals(cacheName) ? OPENED_AUDIO_URL : INSERT_AUDIO_URL) +
                        "?ts=" + cachedAudio.cacheFile.lastModified();
                action.deliver(cachedAudio, fileName, finalMimeType, playbackUrl);
            } catch (IOException exception) {
                toast("Open failed: " + exception.getMessage());
            }
        });
    }

    private void writeExportedAudio(Uri destinationUri, PendingExport export) {
        // Because ioExecutor has a single thread, this runs after any copy queued earlier.
        ioExecutor.execute(() -> {
            try (
                    InputStream inputStream = new BufferedInputStream(new FileInputStream(export.cacheFile));
                    BufferedOutputStream outputStream = new BufferedOutputStream(
                            getContentResolver().openOutputStream(destinationUri, "w")
                    )
            ) {
                // Copies in 64 KiB blocks until read returns -1 at end of file.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                toast("Saved " + export.fileName);
            } catch (IOException exception) {
                toast("Save failed: " + exception.getMessage());
            } finally {
                // The cache file is removed whether the copy succeeded or failed, so a failed save
                // cannot be retried from it.
                if (export.cacheFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    export.cacheFile.delete();
                }
            }
        });
    }

    private CachedAudio copyToCache(
            InputStream inputStream,
            String cacheName,
            String fileName,
            String mimeType
    ) throws IOException {
        // Both slots, "current" and "insert", share one directory under the app's cache dir.
        File audioDir = new File(getCacheDir(), "opened-audio");
        if (!audioDir.exists() && !audioDir.mkdirs()) {
            throw new IOException("Could not create cache directory.");
        }

        String extension = "";
        // The display name's last dot-suffix is kept only when something follows the dot:
        // "take.mp3" gives ".mp3", "my.song.flac" gives ".flac", and both "take." and "take" fall
        // back to ".wav".
        int extensionIndex = fileName.lastIndexOf('.');
        if (extensionIndex >= 0 && extensionIndex < fileName.length() - 1) {
            extension = fileName.substring(extensionIndex);
        }
        if (extension.isEmpty()) {
            extension = ".wav";
        }

        // For example "current.mp3" or "insert.wav".
        File cacheFile = new File(audioDir, cacheName + extension);
        // Closing the buffered wrapper also closes the stream the caller passed in.
        try (
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                        new FileOutputStream(cacheFile)
                )
        ) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = bufferedInputStream.read(buffer)) != -1) {
                bufferedOutputStream.write(buffer, 0, read);
            }
            bufferedOutputStream.flush();
        }

        return new CachedAudio(fileName, mimeType, cacheFile);
    }

    /**
     * path is what follows "/opened-audio/". Matching is by prefix, and any other path, or a null
     * one, leaves cachedAudio null and yields the 404.
     */
    private WebResourceResponse serveOpenedAudio(String path) {
        CachedAudio cachedAudio = null;
        if (path != null) {
            if (path.startsWith("insert")) {
                cachedAudio = cachedInsertAudio;
            } else if (path.startsWith("current")) {
                cachedAudio = cachedOpenedAudio;
            }
        }
        // A recorded entry whose file has since been deleted also gets the 404.
        if (cachedAudio == null || !cachedAudio.cacheFile.isFile()) {
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    404,
                    "Not Found",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(
                            "No audio loaded".getBytes(StandardCharsets.UTF_8)
                    )
            );
        }

        try {
            // The MIME type recorded when the file was opened becomes the response type. The
            // encoding is null because the body is binary audio.
            return new WebResourceResponse(
                    cachedAudio.mimeType,
                    null,
                    200,
                    "OK",
                    Collections.emptyMap(),
                    new BufferedInputStream(new FileInputStream(cachedAudio.cacheFile))
            );
        } catch (IOException exception) {
            // Opening throws FileNotFoundException, an IOException, if the file disappears between
            // the isFile check and this point.
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    500,
                    "Open Failed",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(
                            ("Open failed: " + exception.getMessage()).getBytes(StandardCharsets.UTF_8)
                    )
            );
        }
    }

    private ExportSession createExportSession(String fileName) throws IOException {
        // Export temporary files live in their own "exports" cache directory, apart from the
        // opened-audio slots.
        File exportDir = new File(getCacheDir(), "exports");
        if (!exportDir.exists() && !exportDir.mkdirs()) {
            throw new IOException("Could not create export cache.");
        }

        // createTempFile inserts a unique part between the prefix and the suffix, so each export
        // gets its own file.
        File cacheFile = File.createTempFile("wavepatch-export-", ".wav", exportDir);
        // The stream stays open across bridge calls until finishExport or
        // discardActiveExportSession closes it.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(cacheFile));

        return new ExportSession(fileName, cacheFile, outputStream);
    }

    private void discardActiveExportSession() {
        // With no session this does nothing, so callers may invoke it before starting an export or
        // after a failure without checking first.
        if (activeExportSession == null) {
            return;
        }

        // The stream is closed before the file is deleted. Close errors are ignored because the
        // file is being discarded anyway.
        closeQuietly(activeExportSession.outputStream);
        if (activeExportSession.cacheFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            activeExportSession.cacheFile.delete();
        }
        activeExportSession = null;
    }

    /**
     * A null argument does nothing, and an IOException from close is ignored.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private void toast(String message) {
        // Posted to the UI thread because callers include the IO thread and the bridge thread.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * A copied file together with the display name and MIME type it was opened with;
     * serveOpenedAudio reads the type and the file.
     */
    private static final class CachedAudio {
        private final String fileName;
        private final String mimeType;
        private final File cacheFile;

        private CachedAudio(String fileName, String mimeType, File cacheFile) {
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.cacheFile = cacheFile;
        }
    }

    /**
     * A closed export file waiting for the save picker; the file is deleted after the write
     * attempt or a cancelled save.
     */
    private static final class PendingExport {
        private final String fileName;
        private final File cacheFile;

        private PendingExport(String fileName, File cacheFile) {
            this.fileName = fileName;
            this.cacheFile = cacheFile;
        }
    }

    /**
     * An export in progress: the target name, the temporary file, and the open stream that chunks
     * are appended to.
     */
    private static final class ExportSession {
        private final String fileName;
        private final File cacheFile;
        private final BufferedOutputStream outputStream;

        private ExportSession(
                String fileName,
                File cacheFile,
                BufferedOutputStream outputStream
        ) {
            this.fileName = fileName;
            this.cacheFile = cacheFile;
            this.outputStream = outputStream;
        }
    }

    /**
     * Invoked on the IO thread after a successful copy, with the cache entry, display name, MIME
     * type and playback URL.
     */
    private interface AudioDeliveryAction {
        void deliver(CachedAudio cachedAudio, String fileName, String mimeType, String playbackUrl);
    }

    /**
     * Methods the page calls as window.AndroidHost. They run on a WebView thread, so launching
     * pickers is posted to the UI thread.
     */
    public final class EditorBridge {
        @JavascriptInterface
        public void openAudioFile() {
            // The filter accepts several spellings of the WAV type as well as any audio type.
            runOnUiThread(() -> openAudioLauncher.launch(new String[]{"audio/wav", "audio/x-wav", "audio/wave", "audio/*"}));
        }

        @JavascriptInterface
        public void openInsertAudioFile(String position) {
            // Any other value, including null, becomes "end".
            pendingInsertPosition = "start".equals(position) ? "start" : "end";
            runOnUiThread(() -> openInsertAudioLauncher.launch(
                    new String[]{"audio/wav", "audio/x-wav", "audio/wave", "audio/*"}
            ));
        }

        @JavascriptInterface
        public void beginExport(String exportName) {
            // For example, " mix " becomes "mix.wav", "Mix.WAV" is kept as it is, and a null or
            // blank name gives "wavepatch-export.wav".
            String fileName = (exportName == null || exportName.isBlank())
                    ? "wavepatch-export.wav"
                    : exportName.trim();
            if (!fileName.toLowerCase().endsWith(".wav")) {
                fileName = fileName + ".wav";
            }

            // Starting a new export discards any unfinished one and its file. If creation fails,
            // activeExportSession stays null, so later chunks are ignored.
            discardActiveExportSession();
            try {
                activeExportSession = createExportSession(fileName);
            } catch (IOException exception) {
                toast("Export start failed: " + exception.getMessage());
            }
        }

        @JavascriptInterface
        public void appendExportChunk(String base64Chunk) {
            if (activeExportSession == null) {
                return;
            }

            try {
                // Each chunk is decoded on its own, so each must be complete base64 by itself.
                // Invalid input throws IllegalArgumentException, and any failure discards the
                // whole export.
                byte[] chunkBytes = Base64.decode(base64Chunk, Base64.DEFAULT);
                activeExportSession.outputStream.write(chunkBytes);
            } catch (IllegalArgumentException | IOException exception) {
                discardActiveExportSession();
                toast("Export write failed: " + exception.getMessage());
            }
        }

        @JavascriptInterface
        public void finishExport() {
            if (activeExportSession == null) {
                return;
            }

            try {
                // The stream is closed before the file is handed to pendingExport. The session is
                // then cleared without deleting the file, unlike discardActiveExportSession, and
                // the save picker suggests exportName.
                activeExportSession.outputStream.flush();
                activeExportSession.outputStream.close();
                pendingExport = new PendingExport(activeExportSession.fileName, activeExportSession.cacheFile);
                String exportName = activeExportSession.fileName;
                activeExportSession = null;
                runOnUiThread(() -> saveAudioLauncher.launch(exportName));
            } catch (IOException exception) {
                discardActiveExportSession();
                toast("Export finish failed: " + exception.getMessage());
            }
        }

        @JavascriptInterface
        public void cancelExport() {
            // The page calls this to abandon an export; the temporary file is closed and deleted.
            discardActiveExportSession();
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Lets the page show a short native toast with its own text.
            toast(message);
        }
    }
}

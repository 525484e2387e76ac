/*
 * Tests the ways text reaches the editor: opening a file through the content picker, browsing
 * recordings in FileChooserActivity, and pasting text or a URL. It also tests the helpers that
 * turn URIs into paths and tell URLs from text. PDFs and web pages go through a WebView bridge:
 * the shadow below records each WebView that loads a page. pageLoaded() then plays the page
 * script's part by checking what JavaScript the bridge evaluated and calling the bridge's Native
 * interface from another thread. Every test starts from an empty record and a freshly launched
 * MainActivity.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Open a document, browse recordings, read a web page. */
@Config(shadows = DocumentsTest.RecordingWebView.class)
public class DocumentsTest extends AppTest {

    /**
     * Keeps every WebView that loads a page, so the test can act as its page script. Pages finish
     * loading when the main looper runs; a javascript: URL runs in the page and loads none.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each test; start() clears it so index 0 and the last index refer
         * to this test's WebViews.
         */
        static final List<WebView> loaded = new ArrayList<>();
        @RealObject
        WebView webView;

        @Implementation
        protected void loadUrl(String url) {
            // A javascript: URL reports no page load and is not recorded, so the list holds only
            // real page loads.
            if (url.startsWith("javascript:")) {
                performNoPageLoadClientCallbacks();
            } else {
                performSuccessfulPageLoadClientCallbacks();
                loaded.add(webView);
            }
            // Calling super keeps ShadowWebView's own records, such as the last loaded URL, up to
            // date.
            super.loadUrl(url);
        }
    }

    MainActivity activity;

    @Before
    public void start() {
        RecordingWebView.loaded.clear();
        activity = launch().get();
    }

    /**
     * Goes through the menu item, checks that a GET_CONTENT picker was requested, and answers it
     * with a file URI as the picker's result, even when the file does not exist.
     */
    private void open(File file) {
        shadowOf(activity).clickMenuItem(R.id.menu_open);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The page of the last bridge loaded, then window.Native called from the bridge's thread. */
    private WebView pageLoaded(String evaluated, String result) throws Exception {
        // The newest recorded WebView is the bridge under test.
        WebView webView = RecordingWebView.loaded.get(RecordingWebView.loaded.size() - 1);
        // The evaluated script is checked only after idle(), since the page finishes loading when
        // the main looper runs and the bridge evaluates its call after that.
        idle();
        assertEquals(evaluated, shadowOf(webView).getLastEvaluatedJavascript());
        WebBridge bridge = (WebBridge) shadowOf(webView).getJavascriptInterface("Native");
        // The calls come from a separate thread, as calls from a page's script would. join waits
        // for both, and idle then runs whatever they posted to the main looper before the editor
        // text is read.
        Thread page = new Thread(() -> {
            bridge.onProgress(50);
            bridge.onResult(result);
        });
        page.start();
        page.join();
        idle();
        assertEquals(result, activity.editText.getText().toString());
        return webView;
    }

    private void paste(String clip) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is left empty; only the clip's text is used by the paste.
        clipboard.setPrimaryClip(ClipData.newPlainText("", clip));
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
    }

    @Test
    public void openTextFileFillsTheEditor() throws Exception {
        File file = new File(activity.getCacheDir(), "notes.txt");
        Files.write(file.toPath(), "Text from a file.".getBytes(StandardCharsets.UTF_8));
        open(file);
        assertEquals("Text from a file.", activity.editText.getText().toString());

        // The missing file is offered like any other, and reading it fails with a "Couldn't read"
        // toast.
        open(new File(activity.getCacheDir(), "missing.txt"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't read"));
    }

    @Test
    public void openPdfGoesThroughPdfStripper() throws Exception {
        File pdf = new File(activity.getCacheDir(), "book.pdf");
        open(pdf);
        // The PDF is never read here: the pdf stripper page is loaded into a WebView and, once
        // loaded, is asked to load the file by its path.
        WebView webView = RecordingWebView.loaded.get(0);
        assertEquals("file:///android_asset/html/pdfstripper.html", shadowOf(webView).getLastLoadedUrl());
        pageLoaded("loadFileByPath('" + pdf.getPath() + "');", "Text of the PDF.");
    }

    @Test
    public void recordingsListFoldersFirstAndHandThePickToAPlayer() throws Exception {
        // Recordings live in a ttsreader folder on external storage, and b-folder holds one file
        // so the chooser can be walked into it.
        File storage = new File(Environment.getExternalStorageDirectory(), "ttsreader");
        new File(storage, "b-folder").mkdirs();
        for (String name : new String[]{"c.mp3", "a.mp3", "b-folder/inner.mp3"}) {
            new File(storage, name).createNewFile();
        }
        shadowOf(activity).clickMenuItem(R.id.menu_recordings);
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // fileChooserOpen is a static flag that is already true when the chooser's intent has been
        // started.
        assertTrue(MainActivity.fileChooserOpen);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, chooserIntent).setup().get();
        // Entries are listed as the parent link, then folders, then files by name: c.mp3 was
        // created before a.mp3 but is listed after it.
        assertEquals(List.of("..", "b-folder", "a.mp3", "c.mp3"), names(chooser));

        // Position 1 is the first entry after the parent link, which is b-folder here and
        // inner.mp3 once inside it. Clicking a folder relists, and clicking a file finishes the
        // chooser.
        shadowOf(chooser.getListView()).performItemClick(1);
        assertEquals(List.of("..", "inner.mp3"), names(chooser));
        shadowOf(chooser.getListView()).performItemClick(1);
        assertTrue(chooser.isFinishing());

        // The chooser's result is passed back by hand, and MainActivity hands the picked path to
        // an audio player with a VIEW intent.
        shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Intent player = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("audio/*", player.getType());
        assertEquals(new File(storage, "b-folder/inner.mp3").getPath(), player.getData().getPath());
    }

    /**
     * Casts each adapter item to FileItem and collects its name, so the whole listing can be
     * compared in order.
     */
    private static List<String> names(FileChooserActivity chooser) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chooser.getListAdapter().getCount(); i++) {
            names.add(((FileItem) chooser.getListAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void pastedWikipediaUrlGoesToWikiStripper() throws Exception {
        // A wiki article URL picks the wiki stripper page, which is then asked to fetch that URL.
        paste("https://en.wikipedia.org/wiki/Speech_synthesis");
        assertEquals("file:///android_asset/html/wikistripper.html",
                shadowOf(RecordingWebView.loaded.get(0)).getLastLoadedUrl());
        pageLoaded("fetchText('https://en.wikipedia.org/wiki/Speech_synthesis');", "Article text.");
    }

    @Test
    public void pastedOtherUrlGoesToGenericStripper() throws Exception {
        // Any other URL gets a scheme added and is loaded as the page itself. The generic stripper
        // then runs in that page with an empty argument through a javascript: URL, which is why
        // the last loaded URL starts with javascript:.
        paste("www.example.com/page");
        assertEquals("http://www.example.com/page", shadowOf(RecordingWebView.loaded.get(0)).getLastLoadedUrl());
        WebView webView = pageLoaded("fetchText('');", "Page text.");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
    }

    @Test
    public void pastedTextGoesIntoTheEditor() {
        activity.editText.setText("Hello world");
        // The caret at 6 sits just after "Hello ", so the pasted "big " goes there, and plain text
        // loads no WebView.
        activity.editText.setSelection(6);
        paste("big ");
        assertEquals("Hello big world", activity.editText.getText().toString());
        assertTrue(RecordingWebView.loaded.isEmpty());

        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // An empty clipboard gives a toast instead of an insertion.
        shadowOf(activity).clickMenuItem(R.id.menu_paste);
        assertEquals("The clipboard is empty.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void filePathResolverBySchemeAndDocument() {
        Context context = RuntimeEnvironment.getApplication();
        // A file URI gives its path, while other schemes and content URIs of unknown providers
        // give null.
        assertEquals("/sdcard/a.txt", FilePathResolver.getPathFromUri(context, Uri.parse("file:///sdcard/a.txt")));
        assertNull(FilePathResolver.getPathFromUri(context, Uri.parse("http://example.com/a.txt")));
        assertNull(FilePathResolver.getPathFromUri(context, Uri.parse("content://org.example.none/1")));

        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.downloads.documents"}) {
            // Registers both document providers under PROVIDER_INTERFACE so that DocumentsContract
            // accepts the built URIs below as document URIs.
            ResolveInfo documents = new ResolveInfo();
            documents.providerInfo = new ProviderInfo();
            documents.providerInfo.authority = authority;
            documents.providerInfo.exported = true;
            documents.providerInfo.grantUriPermissions = true;
            documents.providerInfo.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            documents.providerInfo.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        }
        Uri document = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/a.wav");
        // The external-storage document id primary:Music/a.wav maps to the external storage
        // directory followed by /Music/a.wav, while the downloads id msf:12 maps to no path.
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.wav", FilePathResolver.getPathFromUri(context, document));
        Uri download = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12");
        assertNull(FilePathResolver.getPathFromUri(context, download));
    }

    @Test
    public void urlCheckerCases() {
        // Surrounding spaces are accepted and a bare host with a path counts as a URL, but text
        // with an inner space, or a single word, does not.
        assertTrue(UrlChecker.isUrl("https://example.net/x"));
        assertTrue(UrlChecker.isUrl("  www.example.net "));
        assertTrue(UrlChecker.isUrl("example.org/page"));
        assertFalse(UrlChecker.isUrl("see example.com"));
        assertFalse(UrlChecker.isUrl("hello"));
    }

    @Test
    public void webBridgeHoldsTheLastCallUntilReadyAndEscapes() {
        // Two loads are made before the page is ready: nothing is evaluated yet, and once idle
        // lets the page finish, only the second call runs.
        PdfStripper stripper = new PdfStripper(activity, activity);
        stripper.loadFile("first");
        stripper.loadFile("it's a \\ path\nnext");
        assertNull(shadowOf(stripper.webView).getLastEvaluatedJavascript());
        idle();
        // The path goes into a single-quoted JavaScript string, so its quote, backslash and
        // newline each come out escaped with a backslash.
        assertEquals("loadFileByPath('it\\'s a \\\\ path\\nnext');", shadowOf(stripper.webView).getLastEvaluatedJavascript());
    }
}

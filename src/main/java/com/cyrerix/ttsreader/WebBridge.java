/*
 * Runs a page in a WebView created in code and connects it to Java both ways: callJsFunction calls
 * a named page function with one string argument, and page script calls back through this object,
 * exposed as Native, whose result and progress hooks subclasses override. Nothing loads until
 * loadPage is called. A call made before the page finishes loading is held and replayed by
 * onPageReady, which first injects the optional asset script.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public abstract class WebBridge {

    boolean pageReady = false;
    String assetPath;
    boolean hasAssetScript = false;
    String url;
    WebView webView;

    /**
     * Only one call is held; a second call made before the page is ready replaces the first.
     */
    boolean hasPendingCall = false;
    String pendingFunction;
    String pendingArg;
    Context context;

    public WebBridge(Context context, String url, String assetPath) {
        this.context = context;
        pageReady = false;
        hasPendingCall = false;
        setUrl(url);

        webView = new WebView(context);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets script in a page loaded from a file: URL read other file: URLs.
        webSettings.setAllowFileAccessFromFileURLs(true);

        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                onPageReady();

            }
        });

        // Only methods marked @JavascriptInterface can be called from script, and those calls
        // arrive on a WebView background thread, not the main thread.
        webView.addJavascriptInterface(this, "Native");

        if (assetPath != null) {
            setAssetPath(assetPath);
        }
    }

    /**
     * Base64 keeps quotes and line breaks in the script from breaking the javascript: URL, and
     * atob decodes it in the page; on an IOException the page goes without the script.
     */
    private void injectAssetScript(String assetPath)
    {
        try {
            InputStream inputStream = context.getAssets().open(assetPath);
            byte [] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            webView.loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('body').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void loadPage()
    {
        webView.loadUrl(url);
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    // Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value) {
        // A null arg returns null, which string concatenation in callJsFunction turns into the
        // text null inside the quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the later escapes are not doubled again; for example,
        // a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The function name is inserted unescaped. When the page is ready the call runs at once,
     * through evaluateJavascript on API 19 and up or a javascript: URL before that; otherwise it
     * is held for onPageReady.
     */
    public void callJsFunction(String function, String arg)
    {
        if (pageReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(function + "('" + escapeJsString(arg) + "');", null);
            } else {
                webView.loadUrl("javascript:" + function + "('" + escapeJsString(arg) + "');");
            }
            hasPendingCall = false;
        }
        else
        {
            hasPendingCall = true;
            pendingFunction = function;
            pendingArg = arg;
        }
    }

    /**
     * The script is queued before the held call is replayed, so that call can use what the script
     * defines.
     */
    void onPageReady() {
        pageReady = true;

        if (hasAssetScript) {
            injectAssetScript(assetPath);
        }
        if (hasPendingCall) {
            callJsFunction(pendingFunction, pendingArg);
        }
    }

    public void setAssetPath(String assetPath)
    {
        this.assetPath = assetPath;
        hasAssetScript = true;
    }

    void handleResult(String result) {
    }

    @JavascriptInterface
    public void onProgress(int percent) {
    }

    @JavascriptInterface
    public void onResult(String result) {
        handleResult(result);
    }

    @JavascriptInterface
    public void onLoad() {

    }

}

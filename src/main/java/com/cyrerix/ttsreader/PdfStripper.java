/*
 * Sends a file path to the loadFileByPath function of a bundled HTML page, then passes the page's
 * progress reports and its string result on to the listener.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class PdfStripper extends WebBridge {


    interface StripListener {
        void onResult(String text);
        void onProgress(int percent);
    }

    StripListener listener;
    String filePath = "";

    public PdfStripper(Context context, StripListener listener) {
        super(context, "file:///android_asset/html/pdfstripper.html", null);
        this.listener = listener;
        // Loading starts here, so a loadFile call made before the page finishes is held and sent
        // once the page is ready.
        loadPage();
    }

    @Override
    void handleResult(String result) {
        super.handleResult(result);
        listener.onResult(result);
    }

    public void loadFile(String path)
    {
        this.filePath = path;
        super.callJsFunction("loadFileByPath", this.filePath);
    }

    @Override
    @JavascriptInterface
    public void onProgress(int percent) {
        listener.onProgress(percent);
    }
}

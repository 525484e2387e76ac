/*
 * Extracts Wikipedia article text by loading a local HTML page from the app's assets instead of
 * the target site. It passes the article URL to that page's fetchText function and relays progress
 * and the final text to the StripperCallback.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class WikiStripper extends WebBridge{

    GenericStripper.StripperCallback listener;
    String sourceUrl = "";

    public WikiStripper(Context context, GenericStripper.StripperCallback listener, String url){
        super(context, "file:///android_asset/html/wikistripper.html", null);
        this.sourceUrl = url;
        this.listener = listener;
        loadPage();
        super.callJsFunction("fetchText", url);
    }

    @Override
    void handleResult(String result){
        super.handleResult(result);
        listener.onTextReady(result);
    }

    @JavascriptInterface
    @Override
    public void onProgress(int percent){
        listener.onProgressUpdate(percent);
    }
}

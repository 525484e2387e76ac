/*
 * Extracts readable text from a web page through WebBridge, which is given the page URL and the
 * webstripper.min.js script, and relays progress and the final text to a StripperCallback.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class GenericStripper extends WebBridge {
    StripperCallback listener;
    String sourceUrl = "";

    public GenericStripper(Context context, StripperCallback listener, String url){
        super(context, url,"webstripper.min.js");
        this.sourceUrl = url;
        this.listener = listener;
        // listener is assigned before the page loads and fetchText is invoked, because
        // handleResult and onProgress both dereference it.
        loadPage();
        super.callJsFunction("fetchText","");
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

    interface StripperCallback {
        public void onProgressUpdate(int percent);
        public void onTextReady(String text);
    }
}

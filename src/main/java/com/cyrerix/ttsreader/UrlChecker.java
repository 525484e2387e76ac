/*
 * Decides by heuristic whether clipboard text looks like a web address.
 */
package com.cyrerix.ttsreader;

import android.webkit.URLUtil;

public class UrlChecker {
    public static final String className = TtsManager.class.getName();

    Callback listener;


    public UrlChecker(Callback listener){
        this.listener = listener;
    }

    public static boolean isUrl(String clipboardText){
        boolean isURL = false;
        // Trimming first lets text with leading or trailing whitespace pass the no-space test. A
        // null argument throws.
        clipboardText = clipboardText.trim();

        if(clipboardText.contains(" ")==false) {
            // An explicit http or https scheme is accepted outright. Otherwise the checks below
            // match substrings anywhere in the text, so "my.cool.app" passes through ".co", and
            // ".co" also matches any text containing ".com".
            if (clipboardText.startsWith("http://") || clipboardText.startsWith("https://")) {
                isURL = true;
            } else if (URLUtil.isValidUrl(clipboardText) || clipboardText.startsWith("www.")
                       || clipboardText.contains(".com")
                       || clipboardText.contains(".co")
                       || clipboardText.contains(".org")
                       || clipboardText.contains(".gov")
                       || clipboardText.contains(".info")
                       || clipboardText.contains(".edu")
                       || clipboardText.contains(".ac")){
                isURL = true;
            }
        }
        return isURL;
    }

    public interface Callback{

    }
}

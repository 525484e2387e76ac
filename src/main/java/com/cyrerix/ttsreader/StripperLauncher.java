/*
 * Chooses a stripper by URL substring: URLs containing "wikipedia.org" but not "Main_Page" use
 * WikiStripper, and all others, including the Wikipedia main page, use GenericStripper.
 */
package com.cyrerix.ttsreader;

import android.content.Context;

public class StripperLauncher {
    public StripperLauncher(Context context, GenericStripper.StripperCallback listener, String url){
        if(url.contains("wikipedia.org") && ! url.contains("Main_Page")) {
            new WikiStripper(context, listener, url);
        }
        else{
            new GenericStripper(context, listener, url);
        }
    }
}

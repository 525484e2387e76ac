/*
 * Builds an AlertDialog that offers to open a store listing, for use either from an activity or
 * from an input method service. The constructor sets up the activity mode. When inputMethodService
 * is non-null, createDialog instead uses the service's inflater and attaches the dialog to
 * anchorView's window. Both button listeners read the dialog field, which createDialog assigns
 * before returning, so the dialog must come from createDialog before any click.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

public class DownloadDialogHelper {

    /**
     * Only the constructor fills activity and appContext; these service fields must be set
     * directly. When inputMethodService is non-null, anchorView must be non-null as well.
     */
    InputMethodService inputMethodService;
    Context appContext;
    Activity activity;
    AlertDialog dialog;
    int windowFlags = 0;
    String dialogTitle = "Download Google App";
    View anchorView;

    // Constructor for inside an activity.
    public DownloadDialogHelper(Activity activity) {
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
    }

    public AlertDialog createDialog() {

        View dialogView;

        if (inputMethodService != null) {
            dialogView = inputMethodService.getLayoutInflater().
                    inflate(R.layout.download_alert_dialog, null);
        } else {
            dialogView = activity.getLayoutInflater().
                    inflate(R.layout.download_alert_dialog, null);
        }

        // Download.
        Button appsButton =
                (Button) dialogView.findViewById(R.id.download_button);
        appsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field at click time, when createDialog has already stored the dialog.
                dialog.dismiss();
                openUrl("market://details?id=com.google.android.apps.cloudprint");
            }
        });
        // Cancel.
        Button cancelButton =
                (Button) dialogView.findViewById(R.id.cancel_download_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = null;

        // Inside service.
        if (inputMethodService != null) {
            // A service has no activity, so the builder uses the application context and the
            // window is given an explicit token and type below.
            builder = new AlertDialog.Builder(appContext);
            builder.setView(dialogView);
            dialog = builder.create();

            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();

            // Attach the dialog to the anchor view's window.
            lp.token = anchorView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            // Stops the dialog from interacting with the input method, so it can appear above the
            // keyboard.
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Inside activity.
        } else {
            builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            dialog = builder.create();
        }

        return dialog;
    }

    // Opens a URL.
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any failure, such as no app handling the URL's scheme, shows a short toast instead.
        try {
            appContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(appContext, "Couldn't open",
                    Toast.LENGTH_SHORT).show();
        }
    }

}

/*
 * Builds a purchase dialog with a message, two radio options, and buy and cancel buttons, and
 * reports the choice to an UpgradeListener. Callers set the listener and options through the
 * chaining setters, then call buildDialog and show the returned AlertDialog. When service is
 * non-null, the layout is inflated from the service and the dialog is attached to anchorView's
 * window instead of an activity.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class UpgradeDialog {
    UpgradeListener listener;
    String[] options;
    boolean visible = true;
    String title = "Purchase Speechkeys";
    String message;
    Activity activity;
    InputMethodService service;
    AlertDialog dialog;
    View anchorView;

    int selectedId = 0;
    int requestCode;

    RadioGroup radioGroup;

    /**
     * Uses a default message and leaves service null, so buildDialog takes the activity branch.
     */
    public UpgradeDialog(Activity activity){
        this.activity = activity;
        this.service = null;
        this.visible = true;
        this.message = "Empower yourself. Upgrade now so you can focus on being productive, creative.";
    }

    public UpgradeDialog(Activity activity, String message){
        this.activity = activity;
        this.service = null;
        this.visible = true;
        this.message = message;
    }

    public AlertDialog buildDialog(){
        View upgradeView = null;
        if(service != null){
            upgradeView = service.getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
        }
        else{
            upgradeView = activity.getLayoutInflater().inflate(R.layout.upgrade_dialog, null);
        }

        this.radioGroup = (RadioGroup)upgradeView.findViewById(R.id.radio_group);
        TextView messageText = (TextView)upgradeView.findViewById(R.id.upgrade_message);
        messageText.setText(this.message);

        RadioButton itemRadioButton = (RadioButton)upgradeView.findViewById(R.id.item_radio_button);
        // options must hold at least two entries and must be set through setOptions before
        // buildDialog, or these lookups fail.
        itemRadioButton.setText(options[0]);

        RadioButton subscriptionRadioButton = (RadioButton)upgradeView.findViewById(R.id.subscription_radio_button);
        subscriptionRadioButton.setText(options[1]);

        Button buyUpgradeButton = (Button)upgradeView.findViewById(R.id.buy_upgrade_button);
        buyUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no option is checked, so a buy click
                // with nothing selected reports the same value as cancel.
                selectedId = radioGroup.getCheckedRadioButtonId();
                // dialog is read as a field at click time, so it refers to the instance created
                // further down in buildDialog. Neither handler dismisses the dialog here. listener
                // must be set before any click.
                listener.onOptionSelected(dialog, requestCode, selectedId);
            }
        });

        Button cancelUpgradeButton = (Button)upgradeView.findViewById(R.id.cancel_upgrade_button);
        cancelUpgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedId = -1;
                listener.onOptionSelected(dialog, requestCode, -1);
            }
        });

        if(service != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(service.getApplicationContext());
            builder.setView(upgradeView);
            dialog = builder.create();

            // A service has no activity window, so the dialog takes anchorView's window token and
            // the attached-dialog window type. anchorView must already be attached to a window
            // when buildDialog runs.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.token = this.anchorView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        else{
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(upgradeView);
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * Returns this so that setListener and setOptions can be chained before buildDialog.
     */
    public UpgradeDialog setListener(UpgradeListener listener){
        this.listener = listener;
        return this;
    }

    public UpgradeDialog setOptions(String[] options){
        this.options = options;
        return this;
    }

    /**
     * selectedOption is the checked radio button's view id, or -1 for cancel or for no selection.
     */
    public interface UpgradeListener {
        public void onOptionSelected(AlertDialog dialog, int requestCode, int selectedOption);
    }

}

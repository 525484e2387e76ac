/*
 * Shows a cancelable list dialog of the strings from setItems and reports the choice to the
 * hosting activity, which must implement PickerListener. Title, items and position are read when
 * the dialog is built, so they must be set before it is shown; position is a caller's tag returned
 * unchanged with each pick or cancel.
 */
package com.cyrerix.ttsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class VoicePickerDialog extends DialogFragment {

    String[] items;
    Activity activity;
    int position;
    PickerListener listener;
    String title;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    public void setItems(String[] items) {
        this.items = items;
    }

    public interface PickerListener {
        void onItemPicked(int position, int picked);
        void onCancel(int position);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("DIALOG", "created");
        activity = getActivity();
        try {
            // A host without PickerListener makes dialog creation fail with a message naming the
            // activity.
            listener = (PickerListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement PickerListener");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        builder.setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped entry's index in items; a list tap also dismisses
                        // the dialog.
                        listener.onItemPicked(position, which);
                    }
                })
                .setCancelable(true)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button calls onCancel; Back or a tap outside cancels without
                        // it.
                        listener.onCancel(position);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }


}

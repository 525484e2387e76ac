package com.cyrerix.ttsreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

/**
 * Shows three choice buttons and reports the clicked button's id, along with the stored selection,
 * to the host activity.
 */
public class FeedbackDialogFragment extends DialogFragment {

    // Define this host interface.
    public interface FeedbackListener {
        /**
         * selectedWhichButton carries the value given to setSelection. feedbackChoice is the R.id
         * of the clicked button.
         */
        public void onFeedbackChoice(AlertDialog dialog, int selectedWhichButton, int feedbackChoice);
    }

    FeedbackListener listener;
    String title = "Rate & Feedback";
    Activity activity;
    AlertDialog dialog;
    int selection;
    /**
     * Call this before the dialog is shown. The value is a plain field, defaults to 0 and is not
     * restored if the fragment is recreated.
     */
    public void setSelection(int selection) {
        this.selection = selection;
    }

    @Override
    // Override Fragment.onCreateDialog() and return your own AlertDialog.
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        // Verify that this calling activity implements the FeedbackDialogFragment.FeedbackListener
        // interface. If it's not implemented, this will stop now and throw you an error.
        try {
            // Instantiate FeedbackListener so this dialog fragment has access to callback methods.
            listener = (FeedbackListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception.
            throw new ClassCastException(activity.toString()
                    + " must implement FeedbackListener");
        }

        View dialogView = getActivity().
                getLayoutInflater().
                inflate(R.layout.feedback_dialog, null);

        Button rateButton = (Button) dialogView.findViewById(R.id.rate_button);
        // Add click listeners.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons do not dismiss the dialog themselves; the listener receives it so it
                // can do so.
                listener.onFeedbackChoice(dialog, selection, R.id.rate_button);
            }
        });
        Button feedbackButton = (Button) dialogView.findViewById(R.id.feedback_button);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFeedbackChoice(dialog, selection, R.id.feedback_button);
            }
        });
        Button noFeedbackButton = (Button) dialogView.findViewById(R.id.no_feedback_button);
        noFeedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onFeedbackChoice(dialog, selection, R.id.no_feedback_button);
            }
        });

        // Build the dialog and set up the button click handlers.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setView(dialogView);

        // Assigned before any click can happen, so the handlers never see a null dialog.
        dialog = builder.create();

        return dialog;
    }

}

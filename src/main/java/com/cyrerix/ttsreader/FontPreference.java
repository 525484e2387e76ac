/*
 * A list preference whose dialog shows font entries through FontAdapter and commits a choice on a
 * single tap, with no title and no OK button. onPrepareDialogBuilder records the current index and
 * strips the builder, and onCreateDialogView builds the list with the current row checked.
 * onItemClick stores the tapped index and closes the dialog as if OK had been pressed, and
 * onDialogClosed turns that index into the stored value.
 */
package com.cyrerix.ttsreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class FontPreference extends ListPreference implements AdapterView.OnItemClickListener
{
    /**
     * An index into the entry values; it is -1 when the current value matches no entry, and
     * onDialogClosed skips it then.
     */
    private int selectedIndex;
    
    public FontPreference(final Context context) {
        super(context);
    }
    
    public FontPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected View onCreateDialogView() {
        final ListView listView = (ListView)View.inflate(this.getContext(), R.layout.preference_font, null);
        listView.setAdapter(new FontAdapter(this.getContext(), this.getEntries()));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(this.findIndexOfValue(this.getValue()), true);
        listView.setOnItemClickListener(this);
        return listView;
    }
    
    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Needs a positive result, a valid index and entry values, and even then the change
        // listener can still veto the new value.
        if (positiveResult && this.selectedIndex >= 0 && this.getEntryValues() != null) {
            final String value = this.getEntryValues()[this.selectedIndex].toString();
            if (this.callChangeListener(value)) {
                this.setValue(value);
            }
        }
    }
    
    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int selectedIndex, final long id) {
        this.selectedIndex = selectedIndex;
        // Simulating the OK press makes onDialogClosed receive true.
        this.onClick(this.getDialog(), DialogInterface.BUTTON_POSITIVE);
        this.getDialog().dismiss();
    }
    
    @Override
    protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        if (this.getEntries() == null || this.getEntryValues() == null) {
            // Without entries or values, the stock list dialog is used and selectedIndex keeps its
            // old value.
            super.onPrepareDialogBuilder(builder);
            return;
        }
        this.selectedIndex = this.findIndexOfValue(this.getValue());
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
    }
}

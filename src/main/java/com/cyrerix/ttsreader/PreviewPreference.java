/*
 * A preference that shows a CEditText preview so a settings screen can display text in the stored
 * font and size. onBindView takes the text field from the bound layout and centres its text, and
 * refreshText applies the preferences to it again.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PreviewPreference extends Preference
{
    Context context;
    CEditText editText;
    
    public PreviewPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public PreviewPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.setLayoutResource(R.layout.preference_preview);
    }
    
    public void refreshText() {
        // editText stays null until onBindView has run, so this must only be called after a bind.
        this.editText.refresh();
    }
    
    @Override
    protected void onBindView(final View view) {
        // The layout's first child must be a CEditText.
        super.onBindView(view);
        (this.editText = (CEditText)((ViewGroup)view).getChildAt(0)).setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    }
}

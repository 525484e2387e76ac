/*
 * A text field whose text size and font come from the default shared preferences, and whose touch,
 * focus, selection and editor queries each notify an optional keyboard listener. refresh, which
 * the constructor also runs, applies the stored size and font. Both setTypeface overloads go
 * through the same preference lookup, so the preferred font wins over whatever a caller passes. A
 * pinch gesture rescales the stored size, writes it back and applies it again. A second listener
 * hears the Back key before the input method does.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.EditText;

public class CEditText extends EditText
{
    Context context;
    KeyPreImeListener keyPreImeListener;
    KeyboardInvokeListener keyboardListener;
    private ScaleGestureDetector scaleDetector;
    float textScale = 1.0f;

    public CEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.refresh();
    }

    /**
     * Returns null for the name "Default" or when the asset fonts/<name>.ttf can't be loaded, in
     * which case the exception is printed and swallowed; for example "DroidSans" loads
     * fonts/DroidSans.ttf.
     */
    public Typeface loadTypeface(final String fontName) {
        if (!fontName.equals("Default")) {
            try {
                return Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontName + ".ttf");
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public void applyTextSize() {
        // The size is stored as a string, "18" by default, and is set in scaled pixels; a
        // non-numeric stored value throws NumberFormatException.
        this.setTextSize(Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_size", "18")));
    }

    public void applyTypeface() {
        // A null from loadTypeface is passed straight to super.
        super.setTypeface(this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans")));
    }

    public void refresh() {
        this.applyTextSize();
        this.applyTypeface();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // The super result is ignored: the view always reports itself as a text editor, and each
        // query also notifies the keyboard listener.
        super.onCheckIsTextEditor();
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
    }

    @Override
    public boolean onKeyPreIme(final int keyCode, final KeyEvent keyEvent) {
        // The listener hears Back before the IME consumes it, and the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.keyPreImeListener != null) {
            this.keyPreImeListener.onBackKey();
        }
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean handled = false;
        try {
            // Exceptions from the platform's touch handling are printed and swallowed, which
            // leaves handled false.
            handled = super.onTouchEvent(motionEvent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
        // The scale detector sees every event after the base handling, whatever handled turned out
        // to be.
        this.scaleDetector.onTouchEvent(motionEvent);
        return handled;
    }

    public void setInvokedKeyboardListener(final KeyboardInvokeListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public void setListener(final KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public void setTypeface(final Typeface typeface) {
        final Typeface preferredTypeface = this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans"));
        // The passed typeface is only a fallback, used when the stored font is "Default" or fails
        // to load.
        super.setTypeface(preferredTypeface != null ? preferredTypeface : typeface);
    }

    @Override
    public void setTypeface(final Typeface typeface, final int style) {
        final Typeface preferredTypeface = this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans"));
        super.setTypeface(preferredTypeface != null ? preferredTypeface : typeface, style);
    }

    public interface KeyboardInvokeListener
    {
        void onInvoked();
    }

    public interface KeyPreImeListener
    {
        void onBackKey();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(final ScaleGestureDetector scaleGestureDetector) {
            // Scale the stored text size, kept between 8 and 150
            final float textSize = Math.max(8.0f, Math.min(Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(CEditText.this.getContext()).getString(CEditText.this.getResources().getString(R.string.key_text_size), CEditText.this.getResources().getString(R.string.default_pref_text_size))) * scaleGestureDetector.getScaleFactor(), 150.0f));
            // Example: a stored 18 with a scale factor of 1.1 gives 19.8, and 140 times 1.2 gives
            // 168, which is clamped to 150. commit writes synchronously, and applyTextSize then
            // reads the key "key_text_size", so the resource string must name that same key for
            // the new size to show.
            PreferenceManager.getDefaultSharedPreferences(CEditText.this.getContext()).edit().putString(CEditText.this.getResources().getString(R.string.key_text_size), String.valueOf(textSize)).commit();
            CEditText.this.applyTextSize();
            CEditText.this.invalidate();
            // Returning true makes the detector measure the next scale factor from this event, so
            // the factors compound from frame to frame.
            return true;
        }
    }
}

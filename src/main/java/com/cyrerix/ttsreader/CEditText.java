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

/**
 * EditText whose font and size come from the default shared preferences. It reports
 * keyboard-related events to a listener and pinch-zooms the stored text size.
 */
public class CEditText extends EditText
{
    Context context;
    KeyPreImeListener keyPreImeListener;
    KeyboardInvokeListener keyboardListener;
    private ScaleGestureDetector scaleDetector;
    float textScale = 1.0f;

    public CEditText(final Context context, final AttributeSet set) {
        super(context, set);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.refresh();
    }

    public Typeface loadTypeface(final String str) {
        // "Default" and any font that fails to load both return null, meaning no custom font.
        if (!str.equals("Default")) {
            try {
                return Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + str + ".ttf");
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public void applyTextSize() {
        // Throws NumberFormatException if the stored size is not numeric. onScale stores
        // String.valueOf(float), which parses back.
        this.setTextSize(Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_size", "18")));
    }

    public void applyTypeface() {
        super.setTypeface(this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans")));
    }

    public void refresh() {
        this.applyTextSize();
        this.applyTypeface();
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // The super result is ignored, so this view always reports itself as a text editor.
        super.onCheckIsTextEditor();
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean b, final int n, final Rect rect) {
        super.onFocusChanged(b, n, rect);
        if (b && this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
    }

    @Override
    public boolean onKeyPreIme(final int n, final KeyEvent keyEvent) {
        // The listener hears Back before the IME consumes it, and the event still goes to super.
        if (n == KeyEvent.KEYCODE_BACK && this.keyPreImeListener != null) {
            this.keyPreImeListener.onBackKey();
        }
        return super.onKeyPreIme(n, keyEvent);
    }

    @Override
    protected void onSelectionChanged(final int n, final int n2) {
        super.onSelectionChanged(n, n2);
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        boolean onTouchEvent = false;
        // Exceptions from the base touch handling are swallowed, and the event then counts as
        // unhandled.
        try {
            onTouchEvent = super.onTouchEvent(motionEvent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.keyboardListener != null) {
            this.keyboardListener.onInvoked();
        }
        // The scale detector sees every event, after the keyboard listener.
        this.scaleDetector.onTouchEvent(motionEvent);
        return onTouchEvent;
    }

    public void setInvokedKeyboardListener(final KeyboardInvokeListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }

    public void setListener(final KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    @Override
    public void setTypeface(final Typeface typeface) {
        final Typeface typeface2 = this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans"));
        // The font from preferences wins whenever it loads. The requested typeface is only a
        // fallback.
        super.setTypeface(typeface2 != null ? typeface2 : typeface);
    }

    @Override
    public void setTypeface(final Typeface typeface, final int n) {
        final Typeface typeface2 = this.loadTypeface(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("key_text_type", "DroidSans"));
        super.setTypeface(typeface2 != null ? typeface2 : typeface, n);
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
            final float max = Math.max(8.0f, Math.min(Float.parseFloat(PreferenceManager.getDefaultSharedPreferences(CEditText.this.getContext()).getString(CEditText.this.getResources().getString(R.string.key_text_size), CEditText.this.getResources().getString(R.string.default_pref_text_size))) * scaleGestureDetector.getScaleFactor(), 150.0f));
            // commit() writes synchronously, so applyTextSize reads the new value straight back.
            // For example, 18 × 1.1 stores "19.8".
            PreferenceManager.getDefaultSharedPreferences(CEditText.this.getContext()).edit().putString(CEditText.this.getResources().getString(R.string.key_text_size), String.valueOf(max)).commit();
            CEditText.this.applyTextSize();
            CEditText.this.invalidate();
            return true;
        }
    }
}

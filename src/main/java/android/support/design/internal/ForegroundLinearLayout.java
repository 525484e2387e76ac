/*
 * Draws an optional foreground drawable over a LinearLayoutCompat and its children. The drawable
 * comes from the android:foreground attribute or from setForeground, which registers the view as
 * its callback. drawableStateChanged, jumpDrawablesToCurrentState and drawableHotspotChanged pass
 * the view's state on to it. onLayout and onSizeChanged only raise the boundsChanged flag, and
 * draw clears that flag and recomputes the drawable bounds from the size, the padding setting and
 * the gravity, so the bounds are worked out once per change rather than on every frame.
 */
package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

public class ForegroundLinearLayout extends LinearLayoutCompat
{
    private Drawable foreground;
    private final Rect selfBounds = new Rect();
    private final Rect overlayBounds = new Rect();
    /**
     * Gravity used to place the drawable inside selfBounds; FILL stretches it over the whole
     * rectangle.
     */
    private int foregroundGravity = Gravity.FILL;
    /**
     * When true, draw uses the full view rectangle; when false, it insets that rectangle by the
     * four paddings.
     */
    protected boolean foregroundInsidePadding = true;
    /**
     * Raised by onLayout and onSizeChanged and cleared by draw once the bounds have been
     * recomputed.
     */
    boolean boundsChanged = false;

    public ForegroundLinearLayout(final Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Falls back to the current FILL value when the attribute is absent, and is assigned
        // directly, so the START/TOP defaulting in setForegroundGravity doesn't apply here.
        this.foregroundGravity = obtainStyledAttributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        final Drawable drawable = obtainStyledAttributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            // Goes through setForeground so the callback, the state and the will-not-draw flag are
            // set up just as for a call at runtime.
            this.setForeground(drawable);
        }
        this.foregroundInsidePadding = obtainStyledAttributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // Returns the TypedArray to the pool, so it must not be read after this.
        obtainStyledAttributes.recycle();
    }

    @Override
    public void draw(final Canvas canvas) {
        // Children are drawn first by super.draw, so the foreground ends up on top of them.
        super.draw(canvas);
        if (this.foreground != null) {
            final Drawable foreground = this.foreground;
            // Recompute the foreground bounds only after a layout or size change
            if (this.boundsChanged) {
                this.boundsChanged = false;
                final Rect selfBounds = this.selfBounds;
                final Rect overlayBounds = this.overlayBounds;
                // Size in the view's own coordinates, e.g. left 10 and right 210 give a width of
                // 200.
                final int width = this.getRight() - this.getLeft();
                final int height = this.getBottom() - this.getTop();
                if (this.foregroundInsidePadding) {
                    selfBounds.set(0, 0, width, height);
                }
                else {
                    // Example: a 200x100 view with 8 px of padding on every side gives selfBounds
                    // of (8, 8, 192, 92).
                    selfBounds.set(this.getPaddingLeft(), this.getPaddingTop(), width - this.getPaddingRight(), height - this.getPaddingBottom());
                }
                // Fits the drawable's intrinsic size into selfBounds. With the default FILL
                // gravity, overlayBounds equals selfBounds whatever the intrinsic size.
                Gravity.apply(this.foregroundGravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(), selfBounds, overlayBounds);
                foreground.setBounds(overlayBounds);
            }
            foreground.draw(canvas);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(final float x, final float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            // Passes the touch point on, so a ripple in the foreground starts where the user
            // touched.
            this.foreground.setHotspot(x, y);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.foreground != null && this.foreground.isStateful()) {
            // Keeps the pressed, focused and similar states of the foreground in step with the
            // view.
            this.foreground.setState(this.getDrawableState());
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The OR keeps a pending true from an earlier pass, so a later layout that reports no
        // change can't clear it before draw uses it.
        this.boundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change forces a recompute, even when onLayout reports no change.
        this.boundsChanged = true;
    }

    @Override
    public void setForeground(final Drawable foreground) {
        // Setting the same drawable again does nothing, so no layout or redraw is requested.
        if (this.foreground != foreground) {
            if (this.foreground != null) {
                // Detaches the old drawable so its invalidations and scheduled frames stop
                // reaching this view.
                this.foreground.setCallback(null);
                this.unscheduleDrawable(this.foreground);
            }
            if ((this.foreground = foreground) != null) {
                // A ViewGroup normally skips its own draw; clearing the flag makes draw run so the
                // foreground gets painted.
                this.setWillNotDraw(false);
                // Lets the drawable's invalidateSelf and animation scheduling reach this view,
                // which verifyDrawable then accepts.
                foreground.setCallback(this);
                if (foreground.isStateful()) {
                    foreground.setState(this.getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    foreground.getPadding(new Rect());
                }
            }
            else {
                // With no foreground, the layout goes back to skipping its own draw.
                this.setWillNotDraw(true);
            }
            this.requestLayout();
            this.invalidate();
        }
    }

    @Override
    public void setForegroundGravity(int foregroundGravity) {
        if (this.foregroundGravity != foregroundGravity) {
            // Default to start horizontally and top vertically when no gravity is given
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & foregroundGravity) == 0x0) {
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0x0) {
                foregroundGravity |= Gravity.TOP;
            }
            // Example: passing CENTER_VERTICAL alone is stored as CENTER_VERTICAL | START, and
            // passing 0 is stored as START | TOP.
            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                final Rect rect = new Rect();
                this.foreground.getPadding(rect);
            }
            // Only requests a layout and doesn't raise boundsChanged, so the new gravity reaches
            // the drawable once a layout reports a change or the size changes.
            this.requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(final Drawable drawable) {
        // Returning true for the foreground lets its invalidations and scheduled callbacks through
        // to this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

}

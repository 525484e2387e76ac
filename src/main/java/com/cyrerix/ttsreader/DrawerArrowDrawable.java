/*
 * A drawable that turns three horizontal bars into an arrow pointing left, or right when mirrored,
 * as progress goes from 0 to 1; with spin on, the whole figure also turns half a circle. The
 * constructor reads sizes, colour and the spin setting from the theme's AppCompat
 * DrawerArrowToggle style. Each setter stores its value and calls invalidateSelf only when the
 * value changes. draw rebuilds one shared Path from scratch on every call, interpolating bar
 * lengths, angle, offsets and rotation, and then strokes it centred in the bounds. Mirroring
 * follows the layout direction, and flipped reverses the spin.
 */
package com.cyrerix.ttsreader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;

public class DrawerArrowDrawable extends Drawable
{
    /**
     * The 45 degree angle, in radians, that the outer bars reach at full progress.
     */
    private static final float ARROW_ANGLE;
    private final Paint paint;
    private final Path path;
    private float progress;
    private boolean flipped;
    private final int size;
    private boolean spinBars;
    private float gapSize;
    /**
     * Never changed after the constructor sets it to 2, so draw always takes the default branch of
     * its switch.
     */
    private int direction;
    private float arrowHeadLength;
    private float halfStrokeOffset;
    private float arrowShaftLength;
    private float barLength;

    static {
        ARROW_ANGLE = (float)Math.toRadians(45.0);
    }

    public DrawerArrowDrawable(final Context context) {
        this.paint = new Paint();
        this.path = new Path();
        this.flipped = false;
        this.direction = 2;
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeJoin(Paint.Join.MITER);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setAntiAlias(true);
        // The attributes come from the theme's drawerArrowStyle, falling back to the AppCompat
        // base style.
        final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
        this.setColor(obtainStyledAttributes.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
        this.setBarThickness(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0f));
        this.setSpinEnabled(obtainStyledAttributes.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
        // The gap is rounded to whole pixels, as are the bar and head lengths below, while the
        // shaft length keeps its fraction.
        this.setGapSize(Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0f)));
        // Returned as both the intrinsic width and the intrinsic height, so the drawable is
        // square.
        this.size = obtainStyledAttributes.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
        this.barLength = Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0f));
        this.arrowHeadLength = Math.round(obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0f));
        this.arrowShaftLength = obtainStyledAttributes.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0f);
        obtainStyledAttributes.recycle();
    }

    /**
     * Linear interpolation, where t = 0 gives from and t = 1 gives to. For example, interpolate(10,
     * 20, 0.25) = 12.5.
     */
    private static float interpolate(final float from, final float to, final float t) {
        return from + (to - from) * t;
    }

    // Sets the bar thickness
    public void setBarThickness(final float strokeWidth) {
        if (this.paint.getStrokeWidth() != strokeWidth) {
            this.paint.setStrokeWidth(strokeWidth);
            // Half the stroke width times cos 45°, e.g. a stroke of 4 gives about 1.414; draw uses
            // it to tuck the bar ends in at the arrow tip.
            this.halfStrokeOffset = (float)(strokeWidth / 2.0f * Math.cos(DrawerArrowDrawable.ARROW_ANGLE));
            this.invalidateSelf();
        }
    }

    // Sets the bar color
    public void setColor(final int color) {
        if (color != this.paint.getColor()) {
            this.paint.setColor(color);
            this.invalidateSelf();
        }
    }

    // Sets whether the bars rotate while animating
    public void setSpinEnabled(final boolean spinBars) {
        if (this.spinBars != spinBars) {
            this.spinBars = spinBars;
            this.invalidateSelf();
        }
    }

    // Sets the gap between the bars
    public void setGapSize(final float gapSize) {
        if (gapSize != this.gapSize) {
            this.gapSize = gapSize;
            this.invalidateSelf();
        }
    }

    // Sets whether the rotation direction is mirrored
    public void setVerticalMirror(final boolean flipped) {
        if (this.flipped != flipped) {
            this.flipped = flipped;
            this.invalidateSelf();
        }
    }

    // Sets the animation progress between the bars (0) and the arrow (1)
    public void setProgress(final float progress) {
        if (this.progress != progress) {
            this.progress = progress;
            this.invalidateSelf();
        }
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = this.getBounds();
        // Whether the drawing is mirrored, from the direction setting or the layout direction
        boolean mirror = false;
        // Case 0 never mirrors and case 1 always does. Case 3 and all other values depend on the
        // layout direction, with opposite tests.
        switch (this.direction) {
            case 3: {
                if (DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR) {
                    mirror = true;
                    break;
                }
                break;
            }
            case 0: {
                break;
            }
            case 1: {
                mirror = true;
                break;
            }
            default: {
                if (DrawableCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                    mirror = true;
                    break;
                }
                break;
            }
        }
        // The diagonal of a square whose side is arrowHeadLength, e.g. 8 gives about 11.31, so at
        // full progress barDx and barDy each round back to 8.
        final float arrowHeadBarLength = (float)Math.sqrt(2.0f * (this.arrowHeadLength * this.arrowHeadLength));
        final float outerBarLength = interpolate(this.barLength, arrowHeadBarLength, this.progress);
        // The middle bar shrinks or grows from barLength to the shaft length.
        final float shaftLength = interpolate(this.barLength, this.arrowShaftLength, this.progress);
        // Shortens the shaft at each end by up to halfStrokeOffset, rounded to whole pixels.
        final float shaftInset = Math.round(interpolate(0.0f, this.halfStrokeOffset, this.progress));
        final float barAngle = interpolate(0.0f, DrawerArrowDrawable.ARROW_ANGLE, this.progress);
        float startRotation;
        if (mirror) {
            startRotation = 0.0f;
        }
        else {
            startRotation = -180.0f;
        }
        float endRotation;
        if (mirror) {
            endRotation = 180.0f;
        }
        else {
            endRotation = 0.0f;
        }
        // Example: unmirrored at progress 0.5 the rotation is -90, and mirrored it is 90.
        final float rotation = interpolate(startRotation, endRotation, this.progress);
        // At progress 0 the angle is 0, so barDx = barLength and barDy = 0 and the outer bars stay
        // horizontal.
        final float barDx = Math.round(outerBarLength * Math.cos(barAngle));
        final float barDy = Math.round(outerBarLength * Math.sin(barAngle));
        this.path.rewind();
        final float barSpacing = this.gapSize + this.paint.getStrokeWidth();
        // Both outer bars start barSpacing from the centre line and end up at minus
        // halfStrokeOffset, so at full progress their start points cross over and meet at the tip.
        final float bottomBarOffset = interpolate(barSpacing, -this.halfStrokeOffset, this.progress);
        final float topBarOffset = interpolate(barSpacing, -this.halfStrokeOffset, this.progress);
        // The path is built around the origin, with x starting at -shaftLength / 2; the canvas is
        // translated into place afterwards.
        final float left = -shaftLength / 2.0f;
        this.path.moveTo(left + shaftInset, 0.0f);
        this.path.rLineTo(shaftLength - shaftInset * 2.0f, 0.0f);
        this.path.moveTo(left, bottomBarOffset);
        this.path.rLineTo(barDx, barDy);
        this.path.moveTo(left, -topBarOffset);
        this.path.rLineTo(barDx, -barDy);
        this.path.close();
        canvas.save();
        final float strokeWidth = this.paint.getStrokeWidth();
        // Example: with a height of 24, a stroke of 2 and a gap of 3, 24 - 6 - 6 = 12, then 12 / 4
        // * 2 = 6, plus 3 + 3 puts the centre line at y 12. The int cast and the integer division
        // keep the top offset an even number of pixels.
        final float centerY = (float)((int)(bounds.height() - 3.0f * strokeWidth - this.gapSize * 2.0f) / 4 * 2 + (strokeWidth * 1.5 + this.gapSize));
        canvas.translate(bounds.centerX(), centerY);
        if (this.spinBars) {
            int spinDirection = 1;
            // The XOR means that mirroring alone or flipping alone reverses the spin, while both
            // together cancel out.
            if (mirror ^ this.flipped) {
                spinDirection = -1;
            }
            canvas.rotate(spinDirection * rotation);
        }
        else if (mirror) {
            // Without spin, a mirrored drawable is still turned half a circle so it faces the
            // other way.
            canvas.rotate(180.0f);
        }
        canvas.drawPath(this.path, this.paint);
        // Restores the canvas saved above, so the translate and rotate don't carry over to later
        // drawing.
        canvas.restore();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.size;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.size;
    }

    @Override
    public int getOpacity() {
        // The bars leave most pixels uncovered.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        if (alpha != this.paint.getAlpha()) {
            // Alpha and colour share the paint, so a later setColor with a different alpha
            // replaces this alpha, and the reverse also holds.
            this.paint.setAlpha(alpha);
            this.invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        // Unlike the other setters, this one invalidates every time, even for the same filter.
        this.paint.setColorFilter(colorFilter);
        this.invalidateSelf();
    }
}

/*
 * Checks what ForegroundLinearLayout and DrawerArrowDrawable draw by rendering them into bitmaps
 * with Robolectric's native graphics. Layouts are measured and laid out at 100 by 100 and drawn
 * whole, and drawables are bounded to a square of the given size. Colour checks read single
 * pixels. The arrow checks use ink(), an alpha threshold, so antialiased edges do not decide the
 * result.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.internal.ForegroundLinearLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** ForegroundLinearLayout and the drawer arrow, drawn into a bitmap. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends AppTest {

    final Context context = RuntimeEnvironment.getApplication();

    /** A 100 x 100 layout with 10 of white padding around a green child. */
    private static Bitmap draw(ForegroundLinearLayout layout) {
        // The padding, background and child are added only once, so drawing the same layout again
        // shows the changes the test made in between.
        if (layout.getChildCount() == 0) {
            layout.setPadding(10, 10, 10, 10);
            layout.setBackgroundColor(Color.WHITE);
            View child = new View(layout.getContext());
            child.setBackgroundColor(Color.GREEN);
            layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Exact 100-pixel specs fix the size so the pixel coordinates in the tests hold. The child
        // then fills the area inside the 10 of padding, from 10 to 90 on each axis.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        return draw(layout, 100);
    }

    /**
     * Takes either a View, drawn at its laid-out size, or a Drawable, whose bounds are first set
     * to the whole square.
     */
    private static Bitmap draw(Object view, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (view instanceof View) {
            ((View) view).draw(new Canvas(bitmap));
        } else {
            ((Drawable) view).setBounds(0, 0, size, size);
            ((Drawable) view).draw(new Canvas(bitmap));
        }
        return bitmap;
    }

    /**
     * A rectangle shape with a 20 by 20 intrinsic size, so a non-fill gravity can place it in a
     * corner.
     */
    private static ShapeDrawable square(int color) {
        ShapeDrawable square = new ShapeDrawable();
        square.setIntrinsicWidth(20);
        square.setIntrinsicHeight(20);
        square.getPaint().setColor(color);
        return square;
    }

    @Test
    public void foregroundFromXmlIsDrawnOverTheChildWithinThePadding() {
        // With foregroundInsidePadding false, the red fill stops at the padding: the child area
        // from 10 to 90 turns red while the corner at 5,5 keeps the white background. A foreground
        // taken from XML gets FILL gravity.
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "#FFFF0000")
                .addAttribute(R.attr.foregroundInsidePadding, "false").build());
        Bitmap bitmap = draw(layout);
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(11, 88));
        assertEquals(Color.WHITE, bitmap.getPixel(5, 5));
        assertEquals(Gravity.FILL, layout.getForegroundGravity());
    }

    @Test
    public void foregroundInCodeFollowsGravityStateAndRemoval() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context);
        layout.setForeground(square(Color.BLUE));
        // BOTTOM alone gets START added. The 20 by 20 square then lands in the bottom-left corner
        // of the whole view, padding included, so 5,95 and 15,85 are blue while the centre stays
        // green and the bottom-right padding stays white.
        layout.setForegroundGravity(Gravity.BOTTOM);
        assertEquals(Gravity.BOTTOM | Gravity.START, layout.getForegroundGravity());
        Bitmap bitmap = draw(layout);
        assertEquals(Color.BLUE, bitmap.getPixel(5, 95));
        assertEquals(Color.BLUE, bitmap.getPixel(15, 85));
        assertEquals(Color.GREEN, bitmap.getPixel(50, 50));
        assertEquals(Color.WHITE, bitmap.getPixel(95, 95));

        layout.setForeground(null);
        // With the foreground removed, the same pixel shows the white padding again.
        assertEquals(Color.WHITE, draw(layout).getPixel(5, 95));

        layout = new ForegroundLinearLayout(context);
        // A state list with only a pressed state draws nothing until the layout is pressed, and
        // then its red covers the child.
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.RED));
        layout.setForeground(pressed);
        assertEquals(Color.GREEN, draw(layout).getPixel(50, 50));
        layout.setPressed(true);
        assertEquals(Color.RED, draw(layout).getPixel(50, 50));
    }

    @Test
    public void gravityFillsInStartAndTop() {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context);
        // A horizontal-only gravity gets TOP added and a vertical-only one gets START; zero gets
        // both.
        layout.setForegroundGravity(Gravity.RIGHT);
        assertEquals(Gravity.RIGHT | Gravity.TOP, layout.getForegroundGravity());
        layout.setForegroundGravity(0);
        assertEquals(Gravity.START | Gravity.TOP, layout.getForegroundGravity());
    }

    /**
     * A pixel counts as drawn when its alpha is above 128, so faint antialiasing at stroke edges
     * is ignored.
     */
    private static boolean ink(Bitmap bitmap, int x, int y) {
        return Color.alpha(bitmap.getPixel(x, y)) > 128;
    }

    @Test
    public void drawerArrowTurnsThreeBarsIntoAnArrowMirroredRightToLeft() {
        // The arrow is 24 pixels wide, so it is drawn at that size. Its three bars sit on rows 6,
        // 11 and 16 and span at least x 4 to 19, and row 9 between them stays empty.
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(context);
        assertEquals(24, arrow.getIntrinsicWidth());
        Bitmap bars = draw(arrow, 24);
        for (int y : new int[]{6, 11, 16}) {
            assertTrue(ink(bars, 4, y) && ink(bars, 19, y));
        }
        assertFalse(ink(bars, 4, 9));

        // A one-element array so the anonymous callback can count. setProgress invalidates only
        // when the progress changes, so the second call with the same 1 adds nothing.
        int[] invalidated = {0};
        arrow.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { invalidated[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        arrow.setProgress(1f);
        arrow.setProgress(1f);
        assertEquals(1, invalidated[0]);
        // At full progress the bars form a left-pointing arrow, with the tip at 4,11 and the
        // head's arms near x 10, while the right ends of the top and bottom bars are gone.
        Bitmap left = draw(arrow, 24);
        assertTrue(ink(left, 4, 11) && ink(left, 10, 6) && ink(left, 10, 17));
        assertFalse(ink(left, 19, 6) || ink(left, 19, 16) || ink(left, 20, 11));

        // In a right-to-left layout the same arrow is mirrored, with the tip moved to x 19 and the
        // arms to x 13.
        arrow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        Bitmap right = draw(arrow, 24);
        assertTrue(ink(right, 19, 11) && ink(right, 13, 6) && ink(right, 13, 17));
        assertFalse(ink(right, 4, 6) || ink(right, 3, 11));

        // A colour change invalidates too, bringing the count to 2. The pixel's alpha is forced to
        // full before comparing, so only its colour is checked.
        arrow.setColor(Color.BLUE);
        assertEquals(2, invalidated[0]);
        assertEquals(Color.BLUE, draw(arrow, 24).getPixel(19, 11) | 0xFF000000);
    }
}

/*
 * Robolectric tests of the settings screen and of how its chosen font and size reach the main
 * editor. Each test seeds the default shared preferences before an activity is set up, since the
 * screen and the editor read them when they are created or resumed. The tests then drive the
 * preference dialogs through their shadows. The pinch helpers feed raw two-finger touch events
 * straight to the editor's onTouchEvent, and the tests read back the stored size and the editor's
 * text size.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen, and the editor that follows it and zooms. */
public class SettingsTest extends AppTest {

    /**
     * Commits synchronously before the activity is built and set up, so its fragment finds both
     * values when it is created.
     */
    private static SettingsActivity openSettings(String textType, String textSize) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_text_type", textType).putString("key_text_size", textSize).commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens a preference's dialog as a tap on its row does. */
    private static AlertDialog tap(SettingsActivity settings, String key) {
        PreferenceScreen screen = settings.fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getKey().equals(key)) {
                // The loop index is used as the list position, which hits the right row only while
                // every row is a direct preference of the screen.
                screen.onItemClick(null, null, i, 0);
            }
        }
        return (AlertDialog) latestDialog();
    }

    @Test
    public void chosenFontAndSizeShowInPreviewAndThenInTheEditor() {
        ActivityController<MainActivity> main = launch();
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        // Settings opens with the intent the menu click started, and the main activity is stopped
        // as leaving it would be, so it can be restarted at the end.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_text_type", "Default").commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();

        ListView fonts = (ListView) ((ShadowAlertDialog) shadowOf(tap(settings, "key_text_type"))).getView();
        TextView serifRow = (TextView) fonts.getAdapter().getView(2, null, fonts);
        assertEquals("Serif", serifRow.getText().toString());
        TextView droidSansRow = (TextView) fonts.getAdapter().getView(1, null, fonts);
        assertNotNull(serifRow.getTypeface());
        assertNotNull(droidSansRow.getTypeface());
        assertNotSame(serifRow.getTypeface(), droidSansRow.getTypeface());
        shadowOf(fonts).performItemClick(2);
        // Position 4 is the fifth size entry, which the summary below shows to be 30.
        shadowOf(tap(settings, "key_text_size")).clickOnItem(4);
        idle();

        assertEquals("Serif", settings.fragment.findPreference("key_text_type").getSummary());
        assertEquals("30", settings.fragment.findPreference("key_text_size").getSummary());
        PreviewPreference preview = (PreviewPreference) settings.fragment.findPreference("key_example_text");
        assertEquals(30f, preview.editText.getTextSize(), 0.01);
        assertNotNull(preview.editText.getTypeface());

        // Restarting the main activity checks that the editor takes the new size and font on its
        // way back, matching the preview.
        controller.pause().stop();
        main.restart().resume();
        assertEquals(30f, main.get().editText.getTextSize(), 0.01);
        assertEquals(preview.editText.getTypeface(), main.get().editText.getTypeface());
    }

    /**
     * Pointers lie on y = 300, with pointer 0 at 300 - span/2 and any other at 300 + span/2, so
     * two pointers are span apart: span 300 puts them at 150 and 450.
     */
    private static MotionEvent pinch(int action, int pointers, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 300 + (i == 0 ? -span : span) / 2;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, 10, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers going from one span to another, after the move that starts the gesture. */
    private static void pinch(CEditText editor, float from, float to) {
        editor.onTouchEvent(pinch(MotionEvent.ACTION_DOWN, 1, from / 2));
        // Pointer 1 goes down half the from span away, so the next move, to from, changes the
        // span.
        editor.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from / 2));
        editor.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2, from));
        // Only this move is expected to scale the size, by the factor to / from.
        editor.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, 2, to));
        editor.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
        editor.onTouchEvent(pinch(MotionEvent.ACTION_UP, 1, to));
    }

    @Test
    public void pinchScalesAndKeepsTheSizeWithinBounds() {
        CEditText editor = launch().get().editText;
        // Doubling the span from 300 to 600 takes the size to 36, which is saved as the float's
        // string form.
        pinch(editor, 300, 600);
        assertEquals("36.0", PreferenceManager.getDefaultSharedPreferences(editor.getContext()).getString("key_text_size", ""));
        assertEquals(36f, editor.getTextSize(), 0.01);
        // A factor of 5 would make 36 into 180, but the size is held at the upper bound of 150.
        pinch(editor, 200, 1000);
        pinch(editor, 200, 1000);
        assertEquals(150f, editor.getTextSize(), 0.01);
        // A factor of 0.2 takes 150 to 30 and then to 6, which is raised to the lower bound of 8.
        for (int i = 0; i < 6; i++) {
            pinch(editor, 1000, 200);
        }
        assertEquals(8f, editor.getTextSize(), 0.01);
    }

    @Test
    public void sizeOutsideTheListShowsCustom() {
        SettingsActivity settings = openSettings("DroidSans", "19.8");
        // 19.8 matches none of the list's values, so there is no entry and the summary says
        // Custom.
        assertEquals("Custom", settings.fragment.findPreference("key_text_size").getSummary());
        assertNull(((ListPreference) settings.fragment.findPreference("key_text_size")).getEntry());
    }

    @Test
    public void defaultAndUnloadableFontsGiveNoTypeface() {
        CEditText editor = launch().get().editText;
        // Default and a name with no font both give null. The adapter below loads DroidSans by
        // name, although its only entry is Default.
        assertNull(editor.loadTypeface("Default"));
        assertNull(editor.loadTypeface("Missing"));
        assertNotNull(editor.loadTypeface("Serif"));
        FontAdapter adapter = new FontAdapter(editor.getContext(), new CharSequence[]{"Default"});
        assertNull(adapter.loadTypeface("Default"));
        assertNull(adapter.loadTypeface("Missing"));
        assertNotNull(adapter.loadTypeface("DroidSans"));
    }

    @Test
    public void fontPreferenceSavesNothingWhenTheValueMatchesNoRow() {
        SettingsActivity settings = openSettings("Unknown", "18");
        FontPreference fonts = (FontPreference) settings.fragment.findPreference("key_text_type");
        AlertDialog dialog = tap(settings, "key_text_type");
        // Confirming while the stored Unknown matches no row must keep Unknown as the value.
        fonts.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        dialog.dismiss();
        assertEquals("Unknown", fonts.getValue());
    }
}

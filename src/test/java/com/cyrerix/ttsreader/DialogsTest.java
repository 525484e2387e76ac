/*
 * Drives the main screen's feedback, upgrade and download dialogs through their buttons under
 * Robolectric and checks which activity each tap starts. start() launches MainActivity before
 * every test. menu() opens a dialog from the options menu, and tap() clicks one of its buttons and
 * returns the next started activity. The upgrade tests follow the started intent into
 * PurchaseActivity, whose static sku and billingHelper fields carry the choice from the dialog to
 * that activity. They also listen for the local purchase broadcast it sends when it ends.
 */
package com.cyrerix.ttsreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** Rate and feedback, upgrade through the billing stand-in, the download dialog. */
public class DialogsTest extends AppTest {

    MainActivity activity;
    ShadowApplication app;

    @Before
    public void start() {
        activity = launch().get();
        // The shadow application records the activities the app starts, and tap() takes them one
        // at a time with getNextStartedActivity.
        app = shadowOf(activity.getApplication());
    }

    private Dialog menu(int item) {
        // The dialog is opened through the activity's own options-menu handling, and the assertion
        // below requires the newest dialog to be showing.
        shadowOf(activity).clickMenuItem(item);
        Dialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps a button of a dialog of the main screen; the dialog is closed after. */
    private Intent tap(int item, int button) {
        Dialog dialog = menu(item);
        dialog.findViewById(button).performClick();
        // The dialog must be closed and any activity start must be recorded by the time idle()
        // returns, which is what the checks below rely on.
        idle();
        assertFalse(dialog.isShowing());
        // Null when the button started no activity, which the cancel and no-feedback cases assert.
        return app.getNextStartedActivity();
    }

    @Test
    public void feedbackButtons() {
        Intent rate = tap(R.id.menu_feedback, R.id.rate_button);
        assertEquals("market://details?id=com.cyrerix.ttsreader", rate.getDataString());
        Intent mail = tap(R.id.menu_feedback, R.id.feedback_button);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The third button only closes the dialog and starts nothing.
        assertNull(tap(R.id.menu_feedback, R.id.no_feedback_button));
    }

    /**
     * Registers a receiver on the local broadcast manager that appends each purchase result flag,
     * so the list fills as broadcasts arrive and must be made before the purchase runs. A missing
     * extra would be recorded as true, so a false entry means the extra was sent as false.
     */
    private List<Boolean> purchaseResults() {
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getBooleanExtra("purchase_activity_result", true));
            }
        }, new IntentFilter("purchase_activity_intent"));
        return results;
    }

    @Test
    public void upgradeEndsUnpaidUnlessTheTestSaysPaid() {
        List<Boolean> results = purchaseResults();
        Intent purchase = tap(R.id.menu_upgrade, R.id.buy_upgrade_button);
        assertEquals(MainActivity.ITEM_SKU, PurchaseActivity.sku);
        // The dialog only starts the intent, and the test builds PurchaseActivity from it. With
        // the default answer the purchase ends unpaid: the activity finishes, shows the retry
        // toast and broadcasts false.
        PurchaseActivity unpaid = Robolectric.buildActivity(PurchaseActivity.class, purchase).setup().get();
        idle();
        assertTrue(unpaid.isFinishing());
        assertEquals("Oops, purchase not completed. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(false), results);

        Dialog dialog = menu(R.id.menu_upgrade);
        // Choosing the subscription radio button before buying switches the SKU handed to
        // PurchaseActivity.
        dialog.findViewById(R.id.subscription_radio_button).performClick();
        dialog.findViewById(R.id.buy_upgrade_button).performClick();
        assertEquals(MainActivity.SUBSCRIPTION_SKU, PurchaseActivity.sku);
        // Set after the click and before the activity is built, so only this second purchase is
        // answered as paid.
        PurchaseActivity.billingHelper.setAnswerPaid(true);
        PurchaseActivity paid = Robolectric.buildActivity(PurchaseActivity.class, app.getNextStartedActivity()).setup().get();
        idle();
        assertTrue(paid.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Congrats on the upgrade!"));
        // Both broadcasts reached the same receiver in order, first unpaid and then paid.
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void upgradeCancelStartsNothing() {
        assertNull(tap(R.id.menu_upgrade, R.id.cancel_upgrade_button));
        // sku stays null because the cancel button never reaches the buy path.
        assertNull(PurchaseActivity.sku);
    }

    @Test
    public void downloadDialogButtons() {
        Intent store = tap(R.id.menu_download, R.id.download_button);
        assertEquals("market://details?id=com.google.android.apps.cloudprint", store.getDataString());
        assertNull(tap(R.id.menu_download, R.id.cancel_download_button));

        // Builds the helper as the keyboard would, with an input method service and an anchor
        // view; with both set, the dialog's window gets the attached-dialog type.
        DownloadDialogHelper fromKeyboard = new DownloadDialogHelper(activity);
        fromKeyboard.inputMethodService = Robolectric.setupService(InputMethodService.class);
        fromKeyboard.anchorView = activity.editText;
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                fromKeyboard.createDialog().getWindow().getAttributes().type);
    }

    @Test
    public void purchaseActivityFinishesAtOnceWithoutSkuHelperOrInventory() {
        // Only the SKU is set, with no launch intent, so the activity finishes during setup and
        // shows the connection-failure toast.
        PurchaseActivity.sku = MainActivity.ITEM_SKU;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertTrue(purchase.isFinishing());
        assertEquals("Failed to connect.. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseActiveFlagFollowsResumeAndPause() {
        // Resume and pause are driven separately so the preference flag can be read between them.
        // After pause the default passed is true, so only a stored false passes.
        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).create().start();
        controller.resume();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_is_purchase_activity_active", false));
        controller.pause();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("key_is_purchase_activity_active", true));
    }
}

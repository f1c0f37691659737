/*
 * Robolectric tests that drive the dialog CreateShortcutActivity shows for a launcher's
 * ACTION_CREATE_SHORTCUT request and check the intent it returns. start() builds a fresh activity
 * and stores its dialog and icon spinner in the fields, so every test calls it before any other
 * helper. select() and pick() change the chosen icon, and create() presses the positive button and
 * hands back the result. The main looper is idled after each UI action so that work the activity
 * posted has run before anything is asserted.
 */
package com.eltatec.emailme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CreateShortcutActivityTest {
    /**
     * Set by start() and replaced on each call, so a test that calls start() twice works on the
     * second activity from then on.
     */
    private CreateShortcutActivity activity;
    private AlertDialog dialog;
    private Spinner spinner;

    private void start() {
        activity = Robolectric.buildActivity(CreateShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        idle();
        // Robolectric records the most recent AlertDialog shown, so this finds the dialog only if
        // setup() or the idle above actually showed it.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        spinner = dialog.findViewById(R.id.dialog_create_shortcut_icon_spinner);
    }

    /**
     * Robolectric holds posted main-thread tasks until the looper is idled, so callers run this
     * after every click or selection.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int position) {
        spinner.setSelection(position);
        idle();
    }

    /**
     * Builds a new row from the adapter with no view to recycle, so the row reflects the adapter's
     * state at the moment of the call and not an on-screen view.
     */
    private View row(int position) {
        return spinner.getAdapter().getView(position, null, spinner);
    }

    private Intent create() {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Checked inside the helper so that every test using create() also confirms the dialog
        // ends the activity.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    /** Picks "Custom Icon" and answers the image chooser. */
    private void pick(int resultCode, Intent data) {
        // Position 9 is the last of the ten entries counted in builtInIconGivesShortcutToShare.
        select(9);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // Delivers the chooser's answer to the activity as if the chooser had returned it; data is
        // null when the user cancelled.
        shadowOf(activity).receiveResult(chooser, resultCode, data);
        idle();
    }

    @Test
    public void builtInIconGivesShortcutToShare() {
        start();
        assertEquals(10, spinner.getAdapter().getCount());
        assertEquals("Document", ((TextView) row(3).findViewById(R.id.create_shortcut_icon_row_textview)).getText());
        assertNotNull(((ImageView) row(3).findViewById(R.id.create_shortcut_icon_row_imageview)).getDrawable());
        select(3);
        Intent result = create();
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Share.class.getName(), shortcut.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both bits checks that each one is set while still allowing the shortcut to
        // carry other flags.
        assertEquals(flags, shortcut.getFlags() & flags);
        assertEquals(Constants.APP_NAME, result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // A built-in icon is sent as a resource reference named package:type/entry, not as a
        // bitmap.
        assertEquals("com.eltatec.emailme:drawable/icon_doc", icon.resourceName);
    }

    @Test
    public void cancelAndBackGiveNoShortcut() {
        start();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        // A second start() builds a new activity and dialog, so the back key is tested on a fresh
        // one.
        start();
        // Dialog.onBackPressed cancels a cancelable dialog, so this reaches the dialog's cancel
        // path rather than the negative button's.
        dialog.onBackPressed();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void customIconIsShrunkShownAndSent() throws Exception {
        start();
        File png = new File(activity.getCacheDir(), "big.png");
        // A real 400 by 400 PNG is written with the JVM's ImageIO because the test runs
        // off-device, and the activity reads it back through a file URI.
        ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // A good pick leaves the dialog open; the shortcut is created only when create() presses
        // the positive button.
        assertFalse(activity.isFinishing());
        // 400 px is shrunk by 4, the power of two nearest 400 / 96.
        ImageView shown = row(9).findViewById(R.id.create_shortcut_icon_row_imageview);
        assertEquals(100, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        Intent result = create();
        assertEquals(100, ((Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
        // A custom icon travels as a bitmap extra, and the resource extra must then be absent.
        assertFalse(result.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE));
    }

    @Test
    public void customIconThatCannotBeHadFinishes() {
        start();
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        start();
        // The URI names a file that was never written, so loading it fails; the activity is
        // expected to show a toast and finish.
        pick(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "missing.png"))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set image as shortcut icon"));
        assertTrue(activity.isFinishing());
    }
}

/*
 * Robolectric tests for Share, the activity that receives a shared item and is expected to forward
 * it to an email app. setUp stores the current recent-changes version so that dialog stays away,
 * and installs two fake mail apps that accept single and multiple sends. Settings go to the
 * default shared preferences and the remembered app to the "defaults" file; share() builds Share
 * from a shared intent, and send() remembers an app first so the email intent starts at once.
 * assertComposed runs one new Share per case and checks one extra of the intent handed on.
 */
package com.eltatec.emailme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Text followed by a link, used to show that a subject taken from the message stops before the
     * link.
     */
    private static final String LINK_TEXT = "Read this http://example.org/a";
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storing the current version keeps the recent-changes dialog from appearing;
        // recentChangesComeBeforeTheShare overwrites it with an older value.
        app.getSharedPreferences("common", Context.MODE_PRIVATE).edit()
                .putString("version", app.getString(R.string.recent_changes_version)).commit();
        // Zeta is installed before Alpha, so the chooser's alphabetical order cannot come from
        // install order.
        installMailApp("com.mail.zeta", "Zeta Mail");
        installMailApp("com.mail.alpha", "Alpha Mail");
    }

    private void installMailApp(String pkg, String label) throws Exception {
        ActivityInfo compose = new ActivityInfo();
        compose.packageName = pkg;
        compose.name = pkg + ".Compose";
        // A non-localized label lets loadLabel return this text without any string resource.
        compose.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addOrUpdateActivity(compose);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            // Default activity resolution for implicit intents matches only filters in the default
            // category, so without it neither app would be offered.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, compose.name), filter);
        }
    }

    private static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    private SharedPreferences defaults() {
        return app.getSharedPreferences("defaults", Context.MODE_PRIVATE);
    }

    private void rememberAlpha(String action) {
        // Keys are prefixed with the action, so a single send and a multiple send remember their
        // apps separately.
        defaults().edit().putString(action + ".LauncherPackage", "com.mail.alpha")
                .putString(action + ".LauncherName", "com.mail.alpha.Compose").commit();
    }

    private static Intent shared(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Share share(Intent intent) {
        Share share = Robolectric.buildActivity(Share.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    /** Shares with the email app already remembered and returns what was handed to it. */
    private Intent send(Intent intent) {
        rememberAlpha(Intent.ACTION_SEND);
        // Both actions are remembered so single and multiple shares alike skip the chooser.
        rememberAlpha(Intent.ACTION_SEND_MULTIPLE);
        return shadowOf(share(intent)).getNextStartedActivity();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each case: action, saved value, shared subject, shared text, expected extra. */
    private void assertComposed(String savedKey, String actionKey, String extra, String[][] cases) {
        for (String[] c : cases) {
            // The saved text and the action are committed together before each case builds its own
            // Share.
            settings().putString(savedKey, c[1]).putString(actionKey, c[0]).commit();
            // The case itself is the failure message, so a failing row is named in the output.
            assertEquals(Arrays.toString(c), c[4], send(shared(c[2], c[3])).getStringExtra(extra));
        }
    }

    @Test
    public void subjectFollowsEachSubjectAction() {
        // Longer than forty characters and free of links, so taking the first part of the message
        // cuts it to the first 40 characters plus "...".
        String longText = "This shared note runs well past forty-five characters in all";
        assertComposed("prefEmailSubject", "prefSubjectAction", Intent.EXTRA_SUBJECT, new String[][]{
                {"Ignore", "Mine", "Theirs", "", "Theirs"},
                {"Replace", "Mine", "Theirs", "", "Mine"},
                {"Prepend", "Mine", "Theirs", "", "Mine Theirs"},
                {"Append", "Mine", "Theirs", "", "Theirs Mine"},
                {"Append", "", "Theirs", "", "Theirs"},
                {"UseWhenBlank", "Mine", "Theirs", "", "Theirs"},
                {"UseWhenBlank", "Mine", "", "", "Mine"},
                {"FirstPartOfBody", "Mine", "Theirs", LINK_TEXT, "Read this"},
                {"FirstPartOfBody", "Mine", "", longText, longText.substring(0, 40) + "..."},
                {"FirstPartOfBody", "Mine", "", "http://example.org/a", "http://example.org/a"},
                {"FirstPartOfBody", "Mine", "Theirs", "", "Theirs"},
                {"FirstPartOfBodyWhenBlank", "Mine", "Theirs", LINK_TEXT, "Theirs"},
                {"FirstPartOfBodyWhenBlank", "Mine", "", LINK_TEXT, "Read this"},
        });
    }

    @Test
    public void messageFollowsEachMessageAction() {
        assertComposed("prefEmailBody", "prefBodyAction", Intent.EXTRA_TEXT, new String[][]{
                {"Ignore", "Hi", "", "link", "link"},
                {"Replace", "Hi", "", "link", "Hi"},
                {"Prepend", "Hi", "", "link", "Hi link"},
                {"Prepend", "Hi", "", "", "Hi"},
                {"Append", "Hi", "", "link", "link Hi"},
                {"Append", "", "", "link", "link"},
                {"UseWhenBlank", "Hi", "", "link", "link"},
                {"UseWhenBlank", "Hi", "", "", "Hi"},
        });
    }

    @Test
    public void savedAddressesSplitOnCommaAndSemicolon() {
        // A semicolon separates addresses just as a comma does.
        settings().putString("prefEmailAddress", "a@example.org;b@example.org").commit();
        Intent sent = send(shared("S", "T"));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The remembered app's own compose activity is started directly.
        assertEquals(new ComponentName("com.mail.alpha", "com.mail.alpha.Compose"), sent.getComponent());
        assertArrayEquals(new String[]{"a@example.org", "b@example.org"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        settings().putString("prefEmailAddress", "").commit();
        // An empty saved address must leave the recipient extra out entirely, not send an empty
        // array.
        assertFalse(send(shared("S", "T")).hasExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void attachmentsArePassedOn() {
        Uri photo = Uri.parse("content://media/photo/1");
        Intent sent = send(shared("", "").putExtra(Intent.EXTRA_STREAM, photo));
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(photo, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        ArrayList<Uri> photos = new ArrayList<>(Arrays.asList(photo, Uri.parse("content://media/photo/2")));
        // Multiple attachments arrive as an ArrayList under EXTRA_STREAM with SEND_MULTIPLE, and
        // the action must be kept.
        sent = send(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, photos));
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        // The email app runs in another process, so the list has to survive a Parcel.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(photos, Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void selectOneAddressSendsToTheChosenOneOrCancels() {
        // Two addresses with selection on must bring up a picker before anything is sent.
        settings().putString("prefEmailAddress", "a@example.org,b@example.org").putBoolean("prefSelectEmail", true).commit();
        rememberAlpha(Intent.ACTION_SEND);
        Share share = share(shared("S", "T"));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // A view given to an AlertDialog through setView sits inside the android.R.id.custom
        // container, so the picker's list is taken as that container's first child.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 picks the second address, which then becomes the only recipient.
        list.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"b@example.org"}, shadowOf(share).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        share = share(shared("S", "T"));
        // Cancelling the picker must finish Share and send nothing.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(share.isFinishing());
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void emailAppListIsSortedRememberedAndForgotten() {
        // Nothing is remembered here, so Share must show its own chooser listing both installed
        // apps.
        Share share = share(shared("S", "T"));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.findViewById(R.id.share_launcher_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Alpha Mail", ((ResolveInfo) list.getAdapter().getItem(0)).loadLabel(app.getPackageManager()));
        assertEquals("Zeta Mail", ((ResolveInfo) list.getAdapter().getItem(1)).loadLabel(app.getPackageManager()));
        ((CheckBox) chooser.findViewById(R.id.share_launcher_remember)).setChecked(true);
        list.performItemClick(null, 0, 0);
        assertEquals("com.mail.alpha.Compose", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());

        int dialogs = ShadowDialog.getShownDialogs().size();
        share = share(shared("S", "T"));
        assertEquals("com.mail.alpha.Compose", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        // An unchanged count of shown dialogs proves the remembered app was started without a
        // chooser.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // A remembered app that no longer starts is forgotten and the list comes back.
        defaults().edit().putString(Intent.ACTION_SEND + ".LauncherName", "com.mail.alpha.Gone").commit();
        // Makes Robolectric throw ActivityNotFoundException when an intent matches no registered
        // activity, which is what the unknown remembered class leads to.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        share = share(shared("S", "T"));
        assertNull(shadowOf(share).getNextStartedActivity());
        // The failed start must clear every remembered entry and show the full chooser again.
        assertTrue(defaults().getAll().isEmpty());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(2, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_launcher_list)).getAdapter().getCount());

        // So does one that was uninstalled.
        rememberAlpha(Intent.ACTION_SEND);
        // checkActivities is still on, and Alpha is now removed, so only Zeta may be listed.
        shadowOf(app.getPackageManager()).deletePackage("com.mail.alpha");
        share = share(shared("S", "T"));
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(1, ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.share_launcher_list)).getAdapter().getCount());
    }

    @Test
    public void recentChangesComeBeforeTheShare() {
        // Any version other than the current one brings up the recent-changes dialog.
        app.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("version", "0.9").commit();
        rememberAlpha(Intent.ACTION_SEND);
        Share share = share(shared("S", "T"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.recent_changes), shadowOf(update).getMessage());
        // The share waits until that dialog is dismissed.
        assertNull(shadowOf(share).getNextStartedActivity());
        click(update, AlertDialog.BUTTON_NEGATIVE);
        // Closing it with the negative button still lets the share go on, and the current version
        // is stored so the dialog is not shown again.
        assertEquals("T", shadowOf(share).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.recent_changes_version),
                app.getSharedPreferences("common", Context.MODE_PRIVATE).getString("version", ""));
    }
}

/*
 * Robolectric tests for SettingsActivity and the SettingsFragment it places in
 * android.R.id.content. start() builds and resumes a new activity, then looks up the fragment, so
 * any stored setting a test wants read at load time is written before start(). click() imitates
 * tapping the row with a given preference key, and summary() reads that preference's summary. The
 * tests cover summaries that follow stored and changed values, the recent-changes dialog, the
 * support, instructions, pro and email-app rows, and finishing on pause.
 */
package com.eltatec.emailme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Kept so a test can move the activity through later lifecycle steps, as
     * leavingTheScreenFinishesIt does with pause().
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SettingsFragment fragment;

    private void start() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // The fragment is found by the container id the activity replaced, so this lookup breaks
        // if that container changes.
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(String key) {
        ListView list = fragment.getListView();
        // Casts every adapter item to Preference and clicks each row whose key matches. A key that
        // matches nothing clicks nothing and does not fail, so the test's own assertions must
        // catch a wrong key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The view argument is null and the id equals the position; the click listener is
            // expected to need only the position.
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CharSequence summary(String key) {
        return fragment.findPreference(key).getSummary();
    }

    @Test
    public void summariesFollowStoredValuesAndChangesAtOnce() {
        // Written before start() so the fragment reads it while loading; both comma-separated
        // addresses are expected verbatim in the summary.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefEmailAddress", "me@example.org,work@example.org").commit();
        start();
        // Counts every row the fragment lists; the test fails as soon as a preference is added or
        // removed.
        assertEquals(10, fragment.getListView().getAdapter().getCount());
        assertEquals("me@example.org,work@example.org", summary("prefEmailAddress"));
        // An empty subject and an empty message are both shown as "<blank>".
        assertEquals("<blank>", summary("prefEmailSubject"));
        assertEquals("<blank>", summary("prefEmailBody"));
        assertEquals("My subject will be ignored", summary("prefSubjectAction"));
        assertEquals("My message will be ignored", summary("prefBodyAction"));
        assertEquals("All email addresses will be used if multiple exist", summary("prefSelectEmail"));

        ((EditTextPreference) fragment.findPreference("prefEmailAddress")).setText("");
        assertEquals("Please enter your email address(es)", summary("prefEmailAddress"));
        ((EditTextPreference) fragment.findPreference("prefEmailSubject")).setText("Note");
        assertEquals("Note", summary("prefEmailSubject"));
        ((EditTextPreference) fragment.findPreference("prefEmailBody")).setText("Sent to myself");
        assertEquals("Sent to myself", summary("prefEmailBody"));
        ((CheckBoxPreference) fragment.findPreference("prefSelectEmail")).setChecked(true);
        assertEquals("You'll be prompted to select a single email address if multiple exist", summary("prefSelectEmail"));

        // Each pair is an entry value and a phrase its summary must contain; containment is
        // checked, so the rest of the wording may change.
        String[][] subjects = {{"Replace", "always be used"}, {"Prepend", "beginning"}, {"Append", "end of"},
                {"UseWhenBlank", "only be used when"}, {"FirstPartOfBody", "always be set to the first part"},
                {"FirstPartOfBodyWhenBlank", "first part of the message when"}, {"Ignore", "ignored"}};
        ListPreference subjectAction = (ListPreference) fragment.findPreference("prefSubjectAction");
        // The order of the entry values is fixed, with Ignore first.
        assertArrayEquals(new String[]{"Ignore", "Replace", "Prepend", "Append", "UseWhenBlank", "FirstPartOfBody",
                "FirstPartOfBodyWhenBlank"}, subjectAction.getEntryValues());
        for (String[] c : subjects) {
            subjectAction.setValue(c[0]);
            assertTrue(c[0], summary("prefSubjectAction").toString().contains(c[1]));
        }
        ListPreference bodyAction = (ListPreference) fragment.findPreference("prefBodyAction");
        // The message list offers only the first five values, so the loop below skips the two
        // FirstPartOfBody values.
        assertArrayEquals(new String[]{"Ignore", "Replace", "Prepend", "Append", "UseWhenBlank"}, bodyAction.getEntryValues());
        for (String[] c : subjects) {
            if (c[0].startsWith("FirstPartOfBody")) continue;
            bodyAction.setValue(c[0]);
            assertTrue(c[0], summary("prefBodyAction").toString().contains(c[1]));
        }
    }

    @Test
    public void recentChangesShowOncePerVersion() {
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recent changes", shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.recent_changes), shadowOf(dialog).getMessage());
        // The list of shown dialogs keeps growing during a test, so an unchanged count after the
        // second start() means no dialog was shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        // The first start already stored the version it showed, and preferences persist within a
        // test, so this second activity must not show the changes again.
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void customerSupportSendsEmailToSupport() {
        start();
        click("prefCustomerSupport");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The support row sends exactly one recipient.
        assertArrayEquals(new String[]{"support@mailapp.example"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void instructionsShowHelpText() {
        start();
        click("prefInstructions");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Instructions", shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.help_text), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void goProOpensMarketOnlyOnItsPositiveButton() {
        start();
        click("prefGoPro");
        // Negative first: the dialog must start nothing, so getNextStartedActivity returns null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The row is clicked again because the first dialog was closed by its negative button.
        click("prefGoPro");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names the pro package.
        assertEquals("market://details?id=com.eltatec.emailmepro", market.getDataString());
    }

    @Test
    public void emailAppPreferenceClearsRememberedApps() {
        start();
        // The same "defaults" file and action-prefixed key that Share uses to remember an email
        // app.
        activity.getSharedPreferences("defaults", Context.MODE_PRIVATE).edit()
                .putString(Intent.ACTION_SEND + ".LauncherPackage", "com.mail.alpha").commit();
        click("prefEmailApp");
        // Clicking the row must empty the whole file, not just the one key written above.
        assertTrue(activity.getSharedPreferences("defaults", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("Your defaults were successfully cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenFinishesIt() {
        start();
        controller.pause();
        // Pausing alone must finish the activity.
        assertTrue(activity.isFinishing());
    }
}

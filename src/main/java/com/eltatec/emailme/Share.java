/*
 * Turns a shared item into a prefilled email. onCreate reads the incoming text, subject and
 * attachments, plus the saved address, subject, body and merge modes from preferences, and then
 * calls processEmail, possibly after a recent-changes dialog. processEmail lets the user pick one
 * address from a comma-separated list when selection is enabled. openEmail then merges the shared
 * and saved text, builds a send intent and hands it to launch. launch either starts a remembered
 * mail app directly or shows a sorted chooser of matching apps, and the activity finishes once an
 * app is started or a dialog is cancelled.
 */
package com.eltatec.emailme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Share extends Activity {
    Button btn1;
    /**
     * These fields are filled in onCreate and then overwritten in place by processEmail and
     * openEmail, so email, subject and body hold their final values only after openEmail has run.
     */
    String email, subject, body, extraSubject, extraText, subjectAction, bodyAction;
    Boolean selectEmail;
    /**
     * While this is false, onPause finishes the activity; onActivityResult sets it back to false.
     */
    Boolean waitingForResponse = false;
    /**
     * Holds a single shared stream; attachmentArray holds a multi-item stream and, when set, takes
     * precedence in openEmail.
     */
    Parcelable attachment = null;
    ArrayList<Parcelable> attachmentArray = null;
    final Activity activity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Load data
        Intent intent = getIntent();
        // If reading the single attachment throws, the list is never read and both stay null, so
        // after the toast the email is built without attachments.
        try {
            attachment = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            attachmentArray = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }
        catch(Exception ex) {
            Toast.makeText(activity, "Unable to get attachment", Toast.LENGTH_SHORT).show();
            Log.e("Email Me", "Unable to get attachment from intent", ex);
        }
        // Missing text and subject become empty strings, so the trims, length checks and
        // concatenations in openEmail never see null.
        extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (extraText == null) extraText = "";
        extraText = extraText.trim();

        extraSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (extraSubject == null) extraSubject = "";
        extraSubject = extraSubject.trim();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        email = prefs.getString("prefEmailAddress", "");
        subject = prefs.getString("prefEmailSubject", "");
        body = prefs.getString("prefEmailBody", "");
        // Both modes default to Ignore, which uses only the shared text and drops the saved
        // subject or body.
        subjectAction = prefs.getString("prefSubjectAction", "Ignore");
        bodyAction = prefs.getString("prefBodyAction", "Ignore");
        selectEmail = prefs.getBoolean("prefSelectEmail", false);

        String currVersion = getString(R.string.recent_changes_version);
        SharedPreferences commonPrefs = getSharedPreferences("common",MODE_PRIVATE);
        // A missing stored version reads as "3", so an install with no record sees the changes
        // dialog only when the current version string differs from "3".
        String version = commonPrefs.getString("version", "3");
        // Where the dialog is shown, processEmail runs from its OK button, so the email step waits
        // until the changes are acknowledged.
        if (!version.equals(currVersion)) {
            // Below Ice Cream Sandwich no dialog is shown and the email step runs at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                AlertDialog.Builder alertbox = new AlertDialog.Builder(activity);
                alertbox.setTitle("Update");
                alertbox.setMessage(getString(R.string.recent_changes));
                alertbox.setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                processEmail();
                            }
                        });

                alertbox.setCancelable(false);
                alertbox.show();
            }
            else {
                processEmail();
            }

            // The new version is saved right after the dialog is shown, before OK is tapped, so
            // the dialog appears at most once per version string.
            SharedPreferences.Editor editor = commonPrefs.edit();
            editor.putString("version", currVersion);
            editor.commit();
        }
        else {
            processEmail();
        }
    }

    private void processEmail() {
        // The chooser appears only when the saved address list contains a comma and selection is
        // enabled; otherwise the whole list goes to openEmail unchanged.
        if (email.contains(",") && selectEmail) {
            new MaterialDialog.Builder(this).title("Choose an email").items(email.split(","))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The picked entry replaces email, so openEmail builds the message for
                        // that single address.
                        email = text.toString();

                        openEmail();
                        dialog.dismiss();
                    }
                })
                .negativeText("Cancel")
                    .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                    .callback(new MaterialDialog.Callback() {
                    @Override public void onPositive(MaterialDialog dialog) {
                    }
                    @Override public void onNegative(MaterialDialog dialog) {
                        finish();
                    }
                })
                .show();
        }
        else {
            openEmail();
        }
    }

    /**
     * The body is merged before the subject because the FirstPartOfBody modes derive the subject
     * from the already merged body.
     */
    private void openEmail() {
        // Format the body
        if (bodyAction.equals("Ignore")) {
            body = extraText;
        }
        else if (bodyAction.equals("Replace")) {
            // Keep the body from preferences
        } else if (bodyAction.equals("Prepend")) {
            // Prepend puts the saved body first: a saved "Note:" and shared "hello" give "Note:
            // hello". The trim removes the joining space when either part is empty.
            body = (body + " " + extraText).trim();
        }
        else if (bodyAction.equals("Append")) {
            // Append puts the shared text first, giving "hello Note:" for the same inputs.
            body = (extraText + " " + body).trim();
        }
        else if (bodyAction.equals("UseWhenBlank")) {
            // The saved body is kept only when no text was shared.
            if (extraText.length() != 0) body = extraText;
        }
        else {
            // Any other mode value behaves like Ignore.
            body = extraText;
        }

        // Format the subject
        if (subjectAction.equals("Ignore")) {
            subject = extraSubject;
        }
        else if (subjectAction.equals("Replace")) {
            // Just use subject as the subject
        } else if (subjectAction.equals("Prepend")) {
            // Uses the same ordering as the body modes: the saved subject first, then the shared
            // one.
            subject = (subject + " " + extraSubject).trim();
        }
        else if (subjectAction.equals("Append")) {
            subject = (extraSubject + " " + subject).trim();
        }
        else if (subjectAction.equals("UseWhenBlank")) {
            if (extraSubject.length() != 0) subject = extraSubject;
        }
        else if (subjectAction.equals("FirstPartOfBody") && body.length() > 0) {
            if (body.contains("http") && body.indexOf("http") > 1 && body.indexOf("http") < 80) {
                subject = body.substring(0, body.indexOf("http") - 1).trim();
            }
            else if (body.length() > 45) {
                subject = body.subSequence(0, 40) + "...";
            }
            else {
                subject = body.toString();
            }
        }
        else if (subjectAction.equals("FirstPartOfBodyWhenBlank") && body.length() > 0 && extraSubject.length() == 0) {
            if (body.contains("http") && body.indexOf("http") > 1 && body.indexOf("http") < 80) {
                subject = body.substring(0, body.indexOf("http") - 1).trim();
            }
            else if (body.length() > 45) {
                subject = body.subSequence(0, 40) + "...";
            }
            else {
                subject = body.toString();
            }
        }
        else {
            subject = extraSubject;
        }

        Intent emailIntent;
        // The action depends only on the attachment list; a single attachment or none uses
        // ACTION_SEND. launch remembers apps per action, so the two actions keep separate
        // defaults.
        if (attachmentArray == null) {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        }
        else {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        }

        String[] emailArray = email.replace(";", ",").split(",");
        emailIntent.setType("text/plain");

        // A blank saved address leaves the recipient field for the mail app to fill.
        if (email.trim().length() > 0) emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailArray);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        if (attachmentArray != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentArray);
        }
        else if (attachment != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        }

        launch(emailIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // On RESULT_OK the returned "email" extra becomes the address and openEmail rebuilds the
        // message; any other result only clears waitingForResponse.
        if (resultCode==RESULT_OK) {
            email = intent.getExtras().getString("email");
            openEmail();
        }

        waitingForResponse = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen for any reason, including opening the mail app, ends the activity
        // unless a result is being awaited.
        if (!waitingForResponse) {
            finish();
        }
    }

    private static Boolean packageExists(Context context, String targetPackage) {
        try {
            // getPackageInfo throws when the package is not installed, and any exception is read
            // as the package being absent.
            context.getPackageManager().getPackageInfo(targetPackage,0);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void launch(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("defaults", MODE_PRIVATE);
        // Keys are built from the intent's action, for example
        // "android.intent.action.SEND.LauncherPackage", so each action has its own remembered app.
        // Both names must be set and the package still installed before the remembered app is
        // tried.
        String launcherPackage = prefs.getString(intent.getAction() + ".LauncherPackage", "");
        String launcherName = prefs.getString(intent.getAction() + ".LauncherName", "");

        if (launcherPackage.length() > 0 && launcherName.length() > 0) {
            if (packageExists(activity, launcherPackage)) {
                try {
                    ComponentName comp = new ComponentName(launcherPackage, launcherName);
                    intent.setComponent(comp);
                    startActivity(intent);
                    finish();
                    return;
                }
                catch(Exception ex) {
                    Log.e("Email me", "Error launching activity: " + launcherName, ex);

                    // A failed launch clears every remembered app, not only this action's, and
                    // falls through to the chooser, which must query every app again.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.clear();
                    editor.commit();
                    intent.setComponent(null);
                }
            }
        }

        PackageManager pm=getPackageManager();
        final List<ResolveInfo> launchablesRaw=pm.queryIntentActivities(intent, 0);
        final List<ResolveInfo> launchables = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : launchablesRaw) {
            // Apps whose package starts with this app's package name are dropped, so the app does
            // not offer itself as a target.
            if (!info.activityInfo.packageName.toLowerCase().startsWith("com.eltatec.emailme")) {
                launchables.add(info);
            }
        }

        // Sorts the apps by the label users see, matching the text the adapter shows in each row.
        Collections.sort(launchables,
                new ResolveInfo.DisplayNameComparator(pm));

        final AppAdapter appAdapter = new AppAdapter(pm, launchables);
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.share_launcher, (ViewGroup) findViewById(R.id.share_launcher_root));
        final CheckBox remember  = (CheckBox) layout.findViewById(R.id.share_launcher_remember);
        ListView list  = (ListView) layout.findViewById(R.id.share_launcher_list);
        ad.setView(layout);

        list.setAdapter(appAdapter);
        list.setOnItemClickListener(new ListView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ResolveInfo launchable=appAdapter.getItem(position);
                ActivityInfo a=launchable.activityInfo;
                ComponentName name=new ComponentName(a.applicationInfo.packageName, a.name);

                // With the box ticked, the choice is saved under the same action-based keys read
                // at the top of launch, so later shares with this action skip the chooser.
                if (remember.isChecked()) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(intent.getAction() + ".LauncherPackage", a.applicationInfo.packageName);
                    editor.putString(intent.getAction() + ".LauncherName", a.name);

                    editor.commit();
                }

                // The explicit component sends the intent only to the chosen activity, and the
                // activity finishes right after starting it.
                intent.setComponent(name);
                startActivity(intent);
                finish();
            }
        });

        ad.setTitle("Choose email app");
        // Dismissing the chooser without a choice ends the activity with nothing sent.
        ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        ad.show();
    }

    /**
     * Supplies the chooser rows: it reuses recycled row views and loads each app's label and icon
     * from the PackageManager on every bind.
     */
    private class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm=null;

        AppAdapter(PackageManager pm, List<ResolveInfo> apps) {
            super(activity, R.layout.share_launcher_item, apps);
            this.pm=pm;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            if (convertView==null) {
                convertView=newView(parent);
            }

            bindView(position, convertView);

            return(convertView);
        }

        private View newView(ViewGroup parent) {
            return(getLayoutInflater().inflate(R.layout.share_launcher_item,
                    parent, false));
        }

        private void bindView(int position, View row) {
            TextView label=(TextView)row.findViewById(R.id.label);

            label.setText(getItem(position).loadLabel(pm));

            ImageView icon=(ImageView)row.findViewById(R.id.icon);

            icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
    }
}

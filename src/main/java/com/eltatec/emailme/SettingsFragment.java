/*
 * Settings screen that inflates preferences from XML and keeps each preference's summary text in
 * line with its stored value. onCreate looks up six preferences and attaches click handlers for
 * support email, instructions, the upgrade offer and clearing saved defaults. onResume refreshes
 * every summary and registers this fragment as a change listener. After that,
 * onSharedPreferenceChanged sends each changed key to its own summary setter. onPause unregisters
 * the listener and finishes the host activity.
 */
package com.eltatec.emailme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.machinarius.preferencefragment.PreferenceFragment;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled in onCreate and written by the summary setters; they stay null if the XML has no
     * preference with the matching key.
     */
    private EditTextPreference prefEmailAddress;
    private EditTextPreference prefEmailSubject;
    private EditTextPreference prefEmailBody;
    private ListPreference prefSubjectAction;
    private ListPreference prefBodyAction;
    private CheckBoxPreference prefSelectEmail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utils.checkUpdate(getActivity());
        
        // Must run before any findPreference call, or the lookups below find nothing.
        addPreferencesFromResource(R.xml.preferences);

        prefEmailAddress = (EditTextPreference)getPreferenceScreen().findPreference("prefEmailAddress");
        prefEmailSubject = (EditTextPreference)getPreferenceScreen().findPreference("prefEmailSubject");
        prefEmailBody = (EditTextPreference)getPreferenceScreen().findPreference("prefEmailBody");
        prefSubjectAction = (ListPreference)getPreferenceScreen().findPreference("prefSubjectAction");
        prefBodyAction = (ListPreference)getPreferenceScreen().findPreference("prefBodyAction");
        prefSelectEmail = (CheckBoxPreference)getPreferenceScreen().findPreference("prefSelectEmail");

	    Preference prefCustomerSupport = findPreference("prefCustomerSupport");
	    prefCustomerSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
	            // Opens a plain-text email addressed to the support address, with subject "Email
	            // Me" and an empty body.
	            Intent emailIntent = new Intent(Intent.ACTION_SEND);
	            emailIntent.setType("text/plain");
	            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailapp.example"});
	            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email Me");
	            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
	            startActivity(emailIntent);
	        // Returning true marks the click as handled.
	        return true;
	        }
	    });

		Preference prefInstructions = findPreference("prefInstructions");
		prefInstructions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
	        	// Shows the help_text string resource in a single-button dialog.
	        	new MaterialDialog.Builder(getActivity())
				.title("Instructions")
				.content(R.string.help_text)
				.positiveText("OK")
				.show();

	            return true;
	        }
	    });

		Preference prefGoPro = findPreference("prefGoPro");
		prefGoPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
	        	new MaterialDialog.Builder(getActivity())
				.title("Go Pro")
				.content(R.string.help_text)
				.positiveText("Go Pro")
				.callback(new MaterialDialog.SimpleCallback() {
					@Override
					public void onPositive(MaterialDialog materialDialog) {
				        // The market: URI opens the store listing for the package id given in the
				        // string.
				        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
				        .setData(Uri.parse("market://details?id=com.eltatec.emailmepro"));
				        startActivity(goToMarket);
					}
				})
				.negativeText("Not now")
				.show();

	            return true;
	        }
	    });
	    
		Preference prefEmailApp = findPreference("prefEmailApp");
		prefEmailApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	        @Override
	        public boolean onPreferenceClick(Preference preference) {
        		// Clears a separate private store named "defaults", not the preferences shown on
        		// this screen. commit() writes synchronously, so the toast appears after the clear
        		// is done.
        		SharedPreferences preferences = getActivity().getSharedPreferences("defaults", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = preferences.edit();
        		editor.clear();
        		editor.commit();
        		
        		Toast.makeText(getActivity(), "Your defaults were successfully cleared", Toast.LENGTH_SHORT).show();

        		return true;
	        }
	    });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every summary is refreshed here because the listener is unregistered while paused, so
        // changes made meanwhile would otherwise not show.
        setEmailAddressSummary();
        setEmailSubjectSummary();
        setEmailBodySummary();
        setSubjectActionSummary();
        setBodyActionSummary();
        setSelectEmailSummary();
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onPause() {
      super.onPause();

      // Unregister the key change listener
      getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
      
      // Any pause, such as the screen turning off or another app coming to the front, ends the
      // host activity instead of leaving this screen in the back stack.
      getActivity().finish(); 
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	// Keys that are not listed here are ignored; each listed key refreshes only its own
    	// summary.
    	if (key.equals("prefEmailAddress")) 
			setEmailAddressSummary();
    	else if (key.equals("prefEmailSubject"))
            setEmailSubjectSummary();
    	else if (key.equals("prefEmailBody"))
            setEmailBodySummary();
    	else if (key.equals("prefSubjectAction"))
            setSubjectActionSummary();
    	else if (key.equals("prefBodyAction"))
            setBodyActionSummary();
    	else if (key.equals("prefSelectEmail"))
            setSelectEmailSummary();
    }
    
    /**
     * Reads the default shared preferences; an empty or unset address shows a prompt instead of
     * the value.
     */
    private void setEmailAddressSummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String email = prefs.getString("prefEmailAddress", "");
		
		if (email.length() == 0)
			prefEmailAddress.setSummary("Please enter your email address(es)");
		else
			prefEmailAddress.setSummary(email);
    }

    private void setEmailSubjectSummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String subject = prefs.getString("prefEmailSubject", "");
		
		// An empty subject shows the literal "<blank>" rather than an empty summary.
		if (subject.length() == 0)
			prefEmailSubject.setSummary("<blank>");
		else
			prefEmailSubject.setSummary(subject);
    }

    private void setEmailBodySummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String body = prefs.getString("prefEmailBody", "");
		
		if (body.length() == 0)
			prefEmailBody.setSummary("<blank>");
		else
			prefEmailBody.setSummary(body);
    }

    private void setSubjectActionSummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An unset value counts as "Ignore"; an unrecognised value is shown as its raw string.
		String action = prefs.getString("prefSubjectAction", "Ignore");
		
		if (action.equals("Ignore"))
			prefSubjectAction.setSummary("My subject will be ignored");
		else if (action.equals("Replace"))
			prefSubjectAction.setSummary("My subject will always be used (replacing any subject passed in when called from the Share menu)");
		else if (action.equals("Prepend"))
			prefSubjectAction.setSummary("My subject will be added to the beginning of the subject (before any subject passed in when called from the Share menu)");
		else if (action.equals("Append"))
			prefSubjectAction.setSummary("My subject will be added to the end of the subject (after any subject passed in when called from the Share menu)");
		else if (action.equals("UseWhenBlank"))
			prefSubjectAction.setSummary("My subject will only be used when the subject is blank (this is usually only when it's not called from the Share menu)");
        else if (action.equals("FirstPartOfBody"))
            prefSubjectAction.setSummary("My subject will always be set to the first part of the message");
        else if (action.equals("FirstPartOfBodyWhenBlank"))
            prefSubjectAction.setSummary("My subject will be set to the first part of the message when the subject is blank");
        else
            prefSubjectAction.setSummary(action);
    }

    private void setBodyActionSummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String action = prefs.getString("prefBodyAction", "Ignore");
		
        // Matches with contains rather than equals, so the first check that matches wins. For
        // example, a value holding both "Prepend" and "Append" would match "Prepend".
        if (action.contains("Ignore"))
            prefBodyAction.setSummary("My message will be ignored");
        else if (action.contains("Replace"))
            prefBodyAction.setSummary("My message will always be used (replacing any message passed in when called from the Share menu)");
        else if (action.contains("Prepend"))
            prefBodyAction.setSummary("My message will be added to the beginning of the message (before any message passed in when called from the Share menu)");
        else if (action.contains("Append"))
            prefBodyAction.setSummary("My message will be added to the end of the message (after any message passed in when called from the Share menu)");
        else if (action.contains("UseWhenBlank"))
            prefBodyAction.setSummary("My message will only be used when the message is blank (this is usually only when it's not called from the Share menu)");
        else
            prefBodyAction.setSummary(action);
    }

	private void setSelectEmailSummary() {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An unset checkbox counts as false, which selects the "all addresses" summary.
		Boolean selectEmail = prefs.getBoolean("prefSelectEmail", false);
		
		if (selectEmail)
		    prefSelectEmail.setSummary("You'll be prompted to select a single email address if multiple exist");
		else
		    prefSelectEmail.setSummary("All email addresses will be used if multiple exist");
	}
}

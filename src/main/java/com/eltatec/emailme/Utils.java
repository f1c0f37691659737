/*
 * Static helpers for the recent-changes notice, one-button dialogs and logging under a fixed tag.
 */
package com.eltatec.emailme;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

public class Utils {
    public static void checkUpdate(Context context){
        String currVersion = context.getString(R.string.recent_changes_version);
        SharedPreferences commonPrefs = context.getSharedPreferences("common", Context.MODE_PRIVATE);
        // A missing stored version reads as empty, so a first run shows the dialog whenever the
        // version string is non-empty. The new version is saved right after the dialog is shown,
        // so each version is announced once.
        String version = commonPrefs.getString("version", "");
        if (!version.equals(currVersion)) {
            Utils.showOkDialog(context, "Recent changes", context.getString(R.string.recent_changes));

            SharedPreferences.Editor editor = commonPrefs.edit();
            editor.putString("version", currVersion);
            editor.commit();
        }
    }

    public static void showErrorDialog(Context context, String msg) {
        new MaterialDialog.Builder(context)
            .title("Error")
            .content(msg)
            .positiveText("OK")
            .show();
    }

    public static void showOkDialog(Context context, String title, String msg) {
        new MaterialDialog.Builder(context)
            .title(title)
            .content(msg)
            .positiveText("OK")
            .show();
    }


    public static void LogInfo(String msg) {
        // Info messages are written only when Constants.isDebug() returns true, while the error
        // methods below log every time.
        if (Constants.isDebug()) Log.i("Email Me Free", msg);
    }

    public static void LogError(String value) {
        Log.e("Email Me Free", value);
    }

    public static void LogError(Throwable tr) {
        Log.e("Email Me Free", "Error: " + tr.getMessage(), tr);
    }

    public static void LogError(String value, Throwable tr) {
        Log.e("Email Me Free", "Error: " + value, tr);
    }
}

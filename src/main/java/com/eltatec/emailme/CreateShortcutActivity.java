/*
 * Runs a dialog where the user picks a launcher-shortcut icon and returns the finished shortcut to
 * whoever started this activity. onCreate shows the dialog at once, and the dialog is the only UI.
 * The positive button builds an intent that opens Share and puts it in the result. If the user
 * picks the last spinner entry, an image chooser opens, and onActivityResult decodes the chosen
 * image at a reduced size and keeps it as the custom icon. Cancel, neutral, back and dismissal all
 * set RESULT_CANCELED and finish.
 */
package com.eltatec.emailme;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateShortcutActivity extends Activity {
	/**
	 * Set to true while the image chooser is open and cleared in onActivityResult; onPause only
	 * tests it.
	 */
	private Boolean mWaitingForResponse = false;
	private final Activity activity = this;
	/**
	 * Request code for the chooser; onActivityResult handles only this code.
	 */
	private static final int SELECT_ICON = 1;
	/**
	 * Decides which icon extra onPositive attaches: the decoded bitmap, or the built-in resource
	 * of the selected row.
	 */
	private boolean mCustomIcon = false;
	private Bitmap mSelectedIcon;
	/**
	 * Assigned in showEditDialog after the dialog is built; onPositive and onActivityResult both
	 * read it, so neither can run before then.
	 */
	private Spinner mIconSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// No content view is set, so the dialog drives the whole lifecycle of this activity.
		showEditDialog();
	}

	@Override
	public void onBackPressed() {
		activity.setResult(RESULT_CANCELED);
		activity.finish();
	}

	private void showEditDialog() {
		final MaterialDialog editDialog = new MaterialDialog.Builder(this)
			.title("Create Shortcut")
			.customView(R.layout.dialog_create_shortcut)
			.positiveText("Create")
			.callback(new MaterialDialog.FullCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					// Used only when mCustomIcon is false; otherwise the bitmap from the chooser
					// wins.
					ShortcutIcon selectedIcon = (ShortcutIcon)mIconSpinner.getSelectedItem();
					
					Intent shortcutIntent = new Intent(activity, Share.class);
					shortcutIntent.putExtra("CalledFromShortcut", true);
					// Launching the shortcut starts Share in a new task and clears any existing
					// task first.
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
					// The result carries the shortcut extras the caller needs: the target intent,
					// the label Constants.APP_NAME and one icon extra.
					Intent intent = new Intent();
					intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, Constants.APP_NAME);
	
					if (mCustomIcon)
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mSelectedIcon);
					else
						intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, selectedIcon.getResourceId()));
	
					activity.setResult(RESULT_OK, intent);
					activity.finish();
				}
	
				@Override
				public void onNeutral(MaterialDialog materialDialog) {
					activity.setResult(RESULT_CANCELED);
					activity.finish();
				}
	
				@Override
				public void onNegative(MaterialDialog materialDialog) {
					activity.setResult(RESULT_CANCELED);
					activity.finish();
				}
			})
			.negativeText("Cancel")
			.build();
	
		// Any dismissal ends the activity with a cancel result, so closing the dialog never leaves
		// an empty activity on screen.
		editDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				activity.setResult(RESULT_CANCELED);
				activity.finish();
			}
		});

		// The custom view only exists after build(), so the spinner can't be looked up before
		// then.
		mIconSpinner = (Spinner)(editDialog.getCustomView().findViewById(R.id.dialog_create_shortcut_icon_spinner));
		mIconSpinner.setAdapter(new ShortcutIconAdapter(this, R.layout.create_shortcut_icon_row, getIcons()));
		mIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				Utils.LogInfo("position=" + position);
				Utils.LogInfo("id=" + id);

				// Position 9 is the "Custom Icon" row, the last one added in getIcons, so the two
				// must stay in the same order.
				if (position == 9) {
				    mWaitingForResponse = true;
				    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				    intent.setType("image/*");
				    intent.putExtra("return-data", true);
				    intent.putExtra("scale", true);
				    intent.putExtra("outputX", 96);
				    intent.putExtra("outputY", 96);
				    startActivityForResult(Intent.createChooser(intent, "Choose an icon"), SELECT_ICON);
				}
	            else
	                mCustomIcon = false;
			}
	
			@Override 
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		editDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed chooser finishes the whole activity, not just the picker.
		if(resultCode == RESULT_OK){
		    Bundle extras = data.getExtras();
		    if (requestCode == SELECT_ICON) {
		        try {
		            Uri fileUri = data.getData();

		            // First pass: with inJustDecodeBounds set, only outWidth and outHeight are
		            // filled and no pixels are decoded.
		            BitmapFactory.Options o = new BitmapFactory.Options();
		            o.inJustDecodeBounds = true;
		            InputStream stream = activity.getContentResolver().openInputStream(fileUri);
		            BitmapFactory.decodeStream(stream, null, o);
		            stream.close();
		      
		            final int REQUIRED_SIZE = 96;
		            int scale = 1;
		            // Picks the power of two nearest to longestSide/96. Example: a 400x300 image
		            // gives log(96/400)/log(0.5) ≈ 2.06, which rounds to 2, so scale is 4 and the
		            // bitmap decodes at 100x75.
		            if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE)
		                scale = (int)Math.pow(2, Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

		            BitmapFactory.Options o2 = new BitmapFactory.Options();
		            o2.inSampleSize = scale;
		            // The first stream was read and closed, so a fresh one is opened for the real
		            // decode.
		            stream = activity.getContentResolver().openInputStream(fileUri);
		            mSelectedIcon = BitmapFactory.decodeStream(stream, null, o2);
		            stream.close();
		            // decodeStream returns null for data it can't decode; throwing sends that case
		            // to the catch below.
		            if (mSelectedIcon == null)
		                throw new IOException("Not an image: " + fileUri);
		            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), mSelectedIcon) ;

		            ((ShortcutIcon)mIconSpinner.getAdapter().getItem(9)).setImg(bitmapDrawable);
		            ((ShortcutIconAdapter)mIconSpinner.getAdapter()).notifyDataSetChanged();
		            mCustomIcon = true;
		        }
		        catch(Exception ex) {
		        	Utils.LogError(ex);
		            Toast.makeText(activity, "Unable to set image as shortcut icon. Error: " + ex, Toast.LENGTH_LONG).show();
		            activity.finish();
		        } 
		    }
		}
		else
			activity.finish();

		mWaitingForResponse = false;
	}
	
	/**
	 * Each row's first argument equals its list position, 0 to 9; onItemSelected relies on the
	 * custom row being at 9.
	 */
	private List<ShortcutIcon> getIcons() {

		List<ShortcutIcon> list = new ArrayList<ShortcutIcon>();
		list.add(new ShortcutIcon(0, "Default", getImg(R.drawable.ic_launcher), "default", R.drawable.ic_launcher));
		list.add(new ShortcutIcon(1, "Note", getImg(R.drawable.icon_note), "note", R.drawable.icon_note));
		list.add(new ShortcutIcon(2, "Sticky", getImg(R.drawable.icon_sticky), "sticky", R.drawable.icon_sticky));
		list.add(new ShortcutIcon(3, "Document", getImg(R.drawable.icon_doc), "doc", R.drawable.icon_doc));
		list.add(new ShortcutIcon(4, "Paper Clip", getImg(R.drawable.icon_clip), "clip", R.drawable.icon_clip));
		list.add(new ShortcutIcon(5, "Briefcase", getImg(R.drawable.icon_briefcase), "briefcase", R.drawable.icon_briefcase));
		list.add(new ShortcutIcon(6, "Check Mark", getImg(R.drawable.icon_check), "check", R.drawable.icon_check));
		list.add(new ShortcutIcon(7, "Light Bulb", getImg(R.drawable.icon_lightbulb), "lightbulb", R.drawable.icon_lightbulb));
		list.add(new ShortcutIcon(8, "Message", getImg(R.drawable.icon_message), "message", R.drawable.icon_message));
		list.add(new ShortcutIcon(9, "Custom Icon", getImg(R.drawable.icon_custom), "custom", R.drawable.icon_custom));

		return list;
	}
	
	private Drawable getImg(int res){
		return getResources().getDrawable(res);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (!mWaitingForResponse) {
		}
	}
}

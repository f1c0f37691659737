/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog, written from this app's calls only:
 * no registry serves a version with this API. A plain android.app.AlertDialog underneath.
 */
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MaterialDialog extends AlertDialog {
    private View customView;

    protected MaterialDialog(Context context) {
        super(context);
    }

    public final View getCustomView() {
        return customView;
    }

    public interface SimpleCallback {
        void onPositive(MaterialDialog dialog);
    }

    public interface Callback extends SimpleCallback {
        void onNegative(MaterialDialog dialog);
    }

    public interface FullCallback extends Callback {
        void onNeutral(MaterialDialog dialog);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private int customViewRes;
        private CharSequence[] items;
        private ListCallback listCallback;
        private SimpleCallback callback;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder positiveText(CharSequence text) {
            positiveText = text;
            return this;
        }

        public Builder negativeText(CharSequence text) {
            negativeText = text;
            return this;
        }

        public Builder customView(int layoutRes) {
            customViewRes = layoutRes;
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            listCallback = callback;
            return this;
        }

        /** Takes a SimpleCallback, Callback or FullCallback; each button reaches what it has. */
        public Builder callback(SimpleCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public MaterialDialog build() {
            final MaterialDialog dialog = new MaterialDialog(context);
            dialog.setTitle(title);
            if (content != null) dialog.setMessage(content);
            if (customViewRes != 0) {
                dialog.customView = LayoutInflater.from(context).inflate(customViewRes, null);
                dialog.setView(dialog.customView);
            }
            else if (items != null) {
                ListView list = new ListView(context);
                list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // A chosen item only reaches the callback in this stub and the dialog
                        // stays open, while the library by default dismisses a list dialog once an
                        // item is chosen.
                        if (listCallback != null) listCallback.onSelection(dialog, view, position, items[position]);
                    }
                });
                dialog.setView(list);
            }
            // AlertDialog runs a button's listener before it dismisses the dialog.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback != null) callback.onPositive(dialog);
                    }
                });
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (callback instanceof Callback) ((Callback) callback).onNegative(dialog);
                    }
                });
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}

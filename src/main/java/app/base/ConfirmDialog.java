/*
 * Shows a yes/cancel alert with an optional title and a message, and reports the choice to the
 * parent as a boolean "result". Both buttons share one listener, so the reply comes through the
 * same sendResultToParent path either way.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialog extends BaseActivity.ElemDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle data = new Bundle(1);
                // Only the positive button yields true; Cancel still sends a result, with the
                // value false.
                data.putBoolean("result", which == DialogInterface.BUTTON_POSITIVE);
                sendResultToParent(data);
            }
        };

        Bundle args = getFragmentState();
        CharSequence title = args.getCharSequence("title");
        // A null title falls back to the platform alert title, so setMessage still shows a
        // heading.
        if (title == null) title = getTextRes(android.R.string.dialog_alert_title);
        CharSequence message = args.getCharSequence("message");

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .create();
    }

    /**
     * Stores a null title, which onCreateDialog replaces with the platform alert title.
     */
    public ConfirmDialog setMessage(CharSequence message) {
        return setTitleAndMessage(null, message);
    }

    /**
     * The values are kept in the fragment state so that onCreateDialog can rebuild the dialog from
     * them.
     */
    public ConfirmDialog setTitleAndMessage(CharSequence title, CharSequence message) {
        Bundle args = getFragmentState();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        return this;
    }
}

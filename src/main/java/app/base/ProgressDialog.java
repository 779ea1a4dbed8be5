/*
 * Shows a title above an indeterminate spinner that the user cannot dismiss. Touches outside the
 * dialog, Back and every other key are ignored, and cancelling is turned off.
 */
package app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ProgressBar;

public class ProgressDialog extends BaseActivity.ElemDialogFragment {
    @Override
    protected void closeDialog() {
        // forbid to close
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Activity context = getActivity();
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(new ProgressBar(context))
                .setTitle(getFragmentState().getCharSequence("title"))
                .setOnKeyListener((dialogInterface, keyCode, event) -> ignoreKey(dialogInterface, keyCode, event))
                .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    /**
     * Returning true marks every key event as handled, and this is what blocks the Back key.
     */
    private static boolean ignoreKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }
}

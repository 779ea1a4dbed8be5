/*
 * Shows a title and a message from the fragment state with a single OK button that only dismisses;
 * nothing is sent back to the parent.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

public class MessageDialog extends BaseActivity.ElemDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Bundle args = getFragmentState();
        // An absent or null title or message falls back to an empty string.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence("title", ""))
                .setMessage(args.getCharSequence("message", ""))
                .setPositiveButton(android.R.string.ok, BaseActivity.ElemDialogFragment.noopClickListener)
                .create();
    }

    public MessageDialog setTitleAndMessage(CharSequence title, CharSequence message) {
        Bundle args = getFragmentState();
        args.putCharSequence("title", title);
        args.putCharSequence("message", message);
        return this;
    }
}

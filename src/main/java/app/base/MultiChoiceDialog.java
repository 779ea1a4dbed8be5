/*
 * Shows a checkable list built from "items" and the "result" boolean array in the fragment state.
 * On OK it passes the whole bundle to sendResultToParent only when some entry differs from the
 * "ori" snapshot taken in setChoices. A subclass can override sendResultToParent to reshape the
 * bundle before it goes up.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class MultiChoiceDialog extends BaseActivity.ElemDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        final Bundle options = getFragmentState();

        return new AlertDialog.Builder(getActivity())
                .setMultiChoiceItems(options.getCharSequenceArray("items"),
                        options.getBooleanArray("result"),
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, BaseActivity.ElemDialogFragment.noopClickListener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean[] result = options.getBooleanArray("result");
                        boolean[] original = options.getBooleanArray("ori");
                        // If either array is missing there is nothing to compare, and OK sends
                        // nothing.
                        if (result == null || original == null) return;

                        // Sends at most once, at the first differing entry, and sends nothing when
                        // the selection is unchanged. The loop runs over the length of "ori",
                        // which setChoices makes equal to the choices array.
                        for (int i = 0; i < original.length; ++i) {
                            if (result[i] != original[i]) {
                                sendResultToParent(options);
                                break;
                            }
                        }
                    }
                })
                .create();
    }

    public MultiChoiceDialog setChoices(CharSequence[] items, boolean[] choices) {
        Bundle args = getFragmentState();
        args.putBooleanArray("result", choices);
        args.putCharSequenceArray("items", items);

        // A separate copy, so the comparison on OK still sees the initial states after "result"
        // changes.
        boolean[] ori = new boolean[choices.length];
        System.arraycopy(choices, 0, ori, 0, choices.length);
        args.putBooleanArray("ori", ori);

        return this;
    }
}

/*
 * Shows a list of choices in an alert dialog and reports the tapped index to the parent as an int
 * result named "result". The item texts and an optional preselected index are put into fragment
 * state by setItems or setItemsChecked before the dialog is built, so they survive re-creation.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChoiceDialog extends BaseActivity.ElemDialogFragment {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Bundle fragmentState = getFragmentState();
        int checked = fragmentState.getInt("checked", -1);
        ChoiceClickListener listener = new ChoiceClickListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        CharSequence[] items = fragmentState.getCharSequenceArray("items");
        // A missing checked index reads as -1 and gives a plain list; any other value gives a
        // radio list with that index marked.
        if (checked == -1) {
            builder.setItems(items, listener);
        } else {
            builder.setSingleChoiceItems(items, checked, listener);
        }
        builder.setNegativeButton(android.R.string.cancel, listener);
        return builder.create();
    }

    public ChoiceDialog setItems(CharSequence[] items) {
        Bundle fragmentState = getFragmentState();
        fragmentState.putCharSequenceArray("items", items);
        return this;
    }

    public ChoiceDialog setItemsChecked(CharSequence[] items, int checked) {
        Bundle fragmentState = getFragmentState();
        fragmentState.putInt("checked", checked);
        fragmentState.putCharSequenceArray("items", items);
        return this;
    }

    private class ChoiceClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                // Picking the already marked index again sends nothing; with -1 stored, every tap
                // is sent.
                if (which != getFragmentState().getInt("checked", -1)) {
                    sendIntResult("result", which);
                }
                // A single-choice list stays open after a tap, so it is closed here.
                ChoiceDialog.this.dismiss();
            }
        }
    }
}

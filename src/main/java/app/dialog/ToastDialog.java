/*
 * Lets the user enter a message and returns it to the parent as a toast action. setInitialText
 * seeds the text before creation, and onCreate passes it to the shared text-input base.
 */
package app.dialog;

import android.os.Bundle;

import com.landetro.xedge.R;

import app.Action;
import app.base.TextInputDialog;

/**
 * Toast dialog
 */
public class ToastDialog extends TextInputDialog {
    /**
     * set message text
     * @param text text
     * @return this dialog instance
     */
    public ToastDialog setInitialText(CharSequence text) {
        getFragmentState().putCharSequence("text", text);
        return this;
    }

    @Override
    protected void sendResultToParent(Bundle result) {
        // Swaps the plain text under "result" for a ToastAction under the same key; a bundle
        // without text is passed on unchanged.
        CharSequence text = result.getCharSequence("result");
        if (text != null) {
            result.remove("result");
            result.putParcelable("result", new Action.ToastAction(text.toString()));
        }
        super.sendResultToParent(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration runs only on first creation and is skipped when saved state exists.
        if (savedInstanceState == null) {
            configure(getTextRes(R.string.action_toast), getTextRes(R.string.toast_description), getFragmentState().getCharSequence("text"), 5, 1024);
        }
    }
}

/*
 * Lets the user enter text and returns it to the parent as an inject-text action instead of a
 * plain string. Callers seed the text with setInitialText before the dialog is created, and
 * onCreate hands it to the shared text-input base.
 */
package app.dialog;

import android.os.Bundle;

import com.landetro.xedge.R;

import app.Action;
import app.base.TextInputDialog;

/**
 * Inject text dialog
 */
public class InjectTextDialog extends TextInputDialog {
    /**
     * Set text
     * @param text text
     * @return this dialog instance
     */
    public InjectTextDialog setInitialText(CharSequence text) {
        Bundle args = getFragmentState();
        args.putCharSequence("text", text);
        return this;
    }

    @Override
    protected void sendResultToParent(Bundle result) {
        // The base class leaves the typed text under "result"; that entry is replaced with an
        // InjectTextAction under the same key. A bundle without text is passed on unchanged.
        CharSequence text = result.getCharSequence("result");
        if (text != null) {
            result.remove("result");
            result.putParcelable("result", new Action.InjectTextAction(text.toString()));
        }
        super.sendResultToParent(result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration runs only on first creation; when the fragment is recreated with saved
        // state, this call is skipped.
        if (savedInstanceState == null) {
            configure(getTextRes(R.string.action_inject_text), getTextRes(R.string.toast_description), getFragmentState().getCharSequence("text"), 5, 4096);
        }
    }
}

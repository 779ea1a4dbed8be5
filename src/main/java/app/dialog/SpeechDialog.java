/*
 * Edits text to be spoken and returns it as a SpeechAction. A play button sends the current text
 * as an action at once so the user can hear it, while OK returns the same kind of action to the
 * parent. The text starts from "content" in the fragment state, and onSaveInstanceState writes the
 * edited text back there for recreation.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Action;
import app.base.BaseActivity;
import app.base.TextInputDialog;
import app.drawable.LayoutMetrics;

/**
 * Speech dialog fragment
 */
public class SpeechDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Shared by the play handler, the OK handler and onSaveInstanceState; it is set in
     * onCreateDialog.
     */
    private EditText input;

    /**
     * Speech text click listener
     */
    private void speak(View view) {
        CharSequence text = input.getText();
        // Sends the action immediately through Action.send instead of returning it, so playback
        // can be previewed without closing the dialog.
        Action.send(view.getContext(), new Action.SpeechAction(text.toString()));
    }

    /**
     * Positive button click listener
     */
    private void submitText(DialogInterface dialog, int which) {
        CharSequence text = input.getText();
        // Uses the same action type as the preview, so the parent gets exactly what was heard.
        sendParcelableResult("result", new Action.SpeechAction(text.toString()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getFragmentState();
        CharSequence content = args.getCharSequence("content", "");
        final Activity activity = getActivity();

        // Layout & Metrics
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        layout.setPadding(padding, padding, padding, padding);

        // Speech button
        ImageView btnText2Speech = createIconView(getTintedDrawable(R.drawable.ic_play));
        btnText2Speech.setOnClickListener(this::speak);
        int partSize = metrics.partSize;
        // The play button is a square partSize wide and high.
        layout.addView(btnText2Speech, partSize, partSize);

        // Speech input
        applyViewId(input = new EditText(activity));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHint(R.string.speech_hint);
        // Caps the speech text at 4096 characters.
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(4096),
        });
        input.setText(content);
        input.setSelection(content.length());
        layout.addView(input);

        // Description
        TextView descView = new TextView(activity);
        descView.setText(R.string.speech_description);
        layout.addView(descView);
        TextInputDialog.applyTextSize(metrics, descView, input);

        // Dialog
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.action_speech)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, this::submitText)
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = getFragmentState();
        // Saves the live text under the key that onCreateDialog reads, so edits survive
        // recreation.
        args.putCharSequence("content", input.getText());
    }

    /**
     * set speech content
     * @param content content
     * @return this dialog instance
     */
    public SpeechDialog setContent(CharSequence content) {
        // Must be called before the dialog is built, because onCreateDialog reads this key only
        // once.
        getFragmentState().putCharSequence("content", content);
        return this;
    }
}

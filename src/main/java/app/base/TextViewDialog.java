/*
 * Shows selectable text in a scroll view, with an optional description above it, plus OK and a
 * Copy button that puts only the text on the clipboard. setContent stores the title, text and
 * description in the fragment state, and onCreateDialog reads them back.
 */
package app.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landetro.xedge.R;

public class TextViewDialog extends BaseActivity.ElemDialogFragment {

    private void copyToClipboard(CharSequence text, DialogInterface dialog, int which) {
        // Null or empty text copies nothing and leaves the title as it was; if no clipboard
        // service is returned, nothing is copied either. On success the title switches to the
        // copied notice.
        if (text != null && text.length() != 0) {
            Context context = getActivity();
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setText(text);
                setTitleRes(R.string.text_copied);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Context context = getActivity();
        int margin = getMetrics().padding;

        Bundle args = getFragmentState();

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);

        FrameLayout frame = new FrameLayout(context);
        scrollView.addView(frame);

        TextView textView = new TextView(context);
        CharSequence description = args.getCharSequence("description");
        // Missing or null text becomes an empty string, so both the display and the Copy handler
        // get a non-null value.
        CharSequence text = args.getCharSequence("text", "");

        // Example: description "Error" and text "x" display as "Error", a blank line, then "x".
        textView.setText(description == null ? text.toString() : description + "\n\n" + text);
        textView.setTextIsSelectable(true);

        // The margins pad the text inside the frame, and fillViewport lets the frame stretch to
        // the scroll view's height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        params.setMargins(2 * margin, 2 * margin, 2 * margin, 2 * margin);
        frame.addView(textView, params);

        return new AlertDialog.Builder(context)
                .setTitle(args.getCharSequence("title"))
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, noopClickListener)
                .setNegativeButton(android.R.string.copy, (dialog, which) -> copyToClipboard(text, dialog, which))
                .create();
    }

    public TextViewDialog setContent(CharSequence title, CharSequence text, CharSequence description) {
        Bundle args = getFragmentState();
        args.putCharSequence("title", title);
        args.putCharSequence("text", text);
        args.putCharSequence("description", description);

        return this;
    }
}

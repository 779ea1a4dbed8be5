/*
 * Shows the description of one Action in a dialog whose text can be selected and scrolled both
 * ways, with a Copy button that puts the text on the clipboard. setAction stores the action in the
 * fragment state bundle, and onCreateDialog reads it back from there, so it survives recreation of
 * the fragment.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Action;
import app.base.BaseActivity;
import app.drawable.LayoutMetrics;

public class ActionInfoDialog extends BaseActivity.ElemDialogFragment {
    public ActionInfoDialog setAction(Action action) {
        getFragmentState().putParcelable("action", action);
        return this;
    }

    /**
     * If the clipboard service is unavailable nothing happens; otherwise the title changes to
     * text_copied as confirmation.
     */
    private void copyText(CharSequence text, DialogInterface dialog, int which) {
        ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setText(text);
            setTitleRes(R.string.text_copied);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();

        // Nesting a ScrollView inside a HorizontalScrollView lets both long lines and many lines
        // scroll; the FrameLayout adds a margin of twice the padding around the text.
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        hsv.setPadding(padding, padding, padding, padding);
        hsv.setFillViewport(true);

        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(true);
        hsv.addView(sv);

        FrameLayout fl = new FrameLayout(context);
        sv.addView(fl);

        TextView td = new TextView(context);
        applyViewId(td);
        // Null when setAction was never called; the text is then null and the view stays empty.
        Action action = getFragmentState().getParcelable("action");
        CharSequence text = action != null ? action.describe(context) : null;
        td.setText(text);
        td.setTextIsSelectable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        params.leftMargin = padding * 2;
        params.topMargin = padding * 2;
        params.rightMargin = padding * 2;
        params.bottomMargin = padding * 2;
        fl.addView(td, params);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_info)
                .setView(hsv)
                .setPositiveButton(android.R.string.ok, noopClickListener)
                .setNegativeButton(android.R.string.copy, (dialog, which) -> copyText(text, dialog, which))
                .create();
    }
}

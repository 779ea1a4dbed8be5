/*
 * Picks an integer in [min, max] with a seek bar whose position runs from 0 to max - min, and
 * returns position + min as "result" on OK. The fragment state holds the title, description, min,
 * max, scale and position; setArgs fills it and onCreateDialog reads it back. With no description,
 * the label above the bar shows the live value multiplied by scale; with a description, the label
 * shows that description and does not change.
 */
package app.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.drawable.LayoutMetrics;

public class SeekBarDialog extends BaseActivity.ElemDialogFragment implements SeekBar.OnSeekBarChangeListener {
    private SeekBar seekBar;
    private TextView valueText = null;
    /**
     * True when no description was given; it decides whether bar moves rewrite valueText.
     */
    private boolean live = false;

    private void onPositiveClick(DialogInterface dialog, int which) {
        // The result is unscaled; scale affects only the displayed number.
        sendIntResult("result", seekBar.getProgress() + getFragmentState().getInt("min", 0));
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Activity context = getActivity();
        Bundle args = getFragmentState();
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        int min = args.getInt("min", 0);
        // There is no default here, so an unset max reads as 0.
        int max = args.getInt("max");
        int progress = args.getInt("progress", min);
        CharSequence title = args.getCharSequence("title");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        CharSequence description = args.getCharSequence("description", null);
        live = description == null;
        valueText = new TextView(context);
        valueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.longSize);
        valueText.setPadding(padding, padding, padding, 0);
        // Example: min 10, max 50, a starting value of 25 and scale 2 store position 15; the bar
        // gets max 40 and the label shows (15 + 10) * 2 = 50, while OK would return 25.
        valueText.setText(live ? Integer.toString((progress + min) * args.getInt("scale", 1)) : description);
        layout.addView(valueText);

        seekBar = new SeekBar(context);
        seekBar.setMax(max - min);
        seekBar.setProgress(progress);
        seekBar.setPadding(3 * padding, padding, 3 * padding, padding);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        return new AlertDialog.Builder(context)
                .setTitle(title).setView(layout)
                .setNegativeButton(android.R.string.cancel, BaseActivity.ElemDialogFragment.noopClickListener)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
                .create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reads min and scale from the bundle on each move, using the same formula as the initial
        // label.
        if (live) {
            Bundle args = getFragmentState();
            valueText.setText(Integer.toString((progress + args.getInt("min", 0)) * args.getInt("scale", 1)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "progress" holds the seek bar position, counted from min
        if (seekBar != null) getFragmentState().putInt("progress", seekBar.getProgress());
        super.onSaveInstanceState(outState);
    }

    /**
     * Shorthand for setArgs with min 0 and scale 1.
     */
    public SeekBarDialog setRange(CharSequence title, CharSequence description, int progress, int max) {
        return setArgs(title, description, 0, progress, max, 1);
    }

    public SeekBarDialog setRangeWithMin(CharSequence title, CharSequence description, int min, int progress, int max) {
        return setArgs(title, description, min, progress, max, 1);
    }

    public SeekBarDialog setArgs(CharSequence title, CharSequence description, int min, int progress, int max, int scale) {
        Bundle args = getFragmentState();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        // Callers pass an absolute value, which is stored relative to min to match the seek bar's
        // range starting at 0.
        args.putInt("progress", progress - min);
        args.putInt("min", min);
        args.putInt("max", max);
        args.putInt("scale", scale);
        return this;
    }

    /**
     * Takes effect only after onCreateDialog has built valueText; earlier calls do nothing. In
     * live mode, the next bar move overwrites this text.
     */
    public void setDescription(CharSequence description) {
        if (valueText != null) valueText.setText(description);
    }
}

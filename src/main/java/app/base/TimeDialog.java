/*
 * Shows a 24-hour time picker seeded from "hour" and "minute" in the fragment state. When the time
 * is set, it writes the chosen time back and sends the whole state bundle, title included, to the
 * parent.
 */
package app.base;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimeDialog extends BaseActivity.ElemDialogFragment {

    private void onTimeSet(Bundle options, TimePicker view, int hour, int minute) {
        options.putInt("hour", hour);
        options.putInt("minute", minute);
        sendResultToParent(options);
    }

    @Override
    public Dialog onCreateDialog(Bundle instanceState) {
        Activity context = getActivity();
        final Bundle args = getFragmentState();
        // Missing values start the picker at 0:00; the final true selects the 24-hour display.
        TimePickerDialog dialog = new TimePickerDialog(context, (view, hour, minute) -> onTimeSet(args, view, hour, minute),
                args.getInt("hour", 0), args.getInt("minute", 0), true) {
            // Copies each wheel change into the state, so a rebuilt picker opens at the user's
            // latest time rather than the starting one.
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                args.putInt("hour", hour);
                args.putInt("minute", minute);
            }
        };

        dialog.setTitle(args.getCharSequence("title"));

        return dialog;
    }

    public TimeDialog setTimeArgs(CharSequence title, int hour, int min) {
        Bundle args = getFragmentState();

        args.putCharSequence("title", title);
        args.putInt("hour", hour);
        args.putInt("minute", min);

        return this;
    }
}

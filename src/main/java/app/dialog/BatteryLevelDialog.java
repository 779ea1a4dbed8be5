/*
 * Builds a battery-level condition from two spinners, one for the comparison operator and one for
 * a level from 0 to 100. OK sends a BatteryLevelCondition made from the two selected positions as
 * the fragment result; Cancel does nothing. Both spinners start at position 0.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Condition;
import app.base.BaseActivity;

public class BatteryLevelDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Labels "0" to "100" built once for all dialogs; entry i holds the text of i, so the selected
     * position equals the percentage.
     */
    private static final String[] levels = new String[101];

    static {
        for (int i = 0; i < 101; ++i) {
            levels[i] = Integer.toString(i);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity context = getActivity();

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        int padding = getMetrics().totalPadding;
        ll.setPadding(padding, padding, padding, padding);

        TextView tv = new TextView(context);
        tv.setText(R.string.condition_battery_level);
        ll.addView(tv);

        final Spinner operatorSpinner = new Spinner(context);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, Condition.BatteryLevelCondition.OPERATORS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(adapter);
        ll.addView(operatorSpinner);

        final Spinner levelSpinner = new Spinner(context);
        adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, levels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        levelSpinner.setAdapter(adapter);
        ll.addView(levelSpinner);

        return new AlertDialog.Builder(context)
                .setView(ll)
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions are sent, not labels: the operator position indexes OPERATORS
                        // and the level position is the level itself, for example position 20
                        // means 20.
                        sendParcelableResult("result", new Condition.BatteryLevelCondition(operatorSpinner.getSelectedItemPosition(), levelSpinner.getSelectedItemPosition()));
                    }
                })
                .create();
    }
}

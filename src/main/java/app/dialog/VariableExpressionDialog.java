/*
 * Builds a VariableCondition that compares a left side, either a variable name from
 * VariableNameStore or a typed expression, against a typed right expression using an operator from
 * a spinner. Position 0 of the variable spinner is the "input expression" entry, which enables the
 * first text field; any other position disables it and uses the selected name instead. On OK both
 * sides are checked with Expression.parse before the condition is sent as the result. Selections
 * and texts are kept in the fragment state bundle, so recreation restores them.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Condition;
import app.VariableStore;
import app.base.BaseActivity;
import app.drawable.LayoutMetrics;
import app.util.Expression;

public class VariableExpressionDialog extends BaseActivity.ElemDialogFragment {
    private EditText expression1Edit, expression2Edit;
    private Spinner variableSpinner, operatorSpinner;
    /**
     * Entry 0 is the input-expression label; entries 1 to n are the store's names, so spinner
     * positions line up with this array.
     */
    private String[] variableNames;

    private void submit(DialogInterface dialog, int which) {
        String field1;
        int selected = variableSpinner.getSelectedItemPosition();
        // With store names ["a", "b"] the array is [label, "a", "b"], and position 2 gives "b";
        // position 0 takes the typed text instead.
        if (selected != 0) {
            field1 = variableNames[selected];
        } else {
            field1 = expression1Edit.getText().toString();
        }
        String field2 = expression2Edit.getText().toString();

        try {
            // Both sides are parsed only for validation; an invalid expression keeps the dialog
            // open and shows its message as the title.
            Expression.parse(field1);
            Expression.parse(field2);
            final String[] items = Condition.VariableCondition.OPERATORS;
            int op = operatorSpinner.getSelectedItemPosition();
            // Surrounding whitespace is removed from the operator label before it goes into the
            // condition.
            String operator = items[op].trim();
            sendParcelableResult("result", new Condition.VariableCondition(field1, operator, field2));
        } catch (RuntimeException e) {
            setTitleText(e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        Bundle b = getFragmentState();

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);

        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        ll.setPadding(padding, padding, padding, padding);

        // Names are copied from the store once, when the dialog is built; later changes to the
        // store are not seen by this dialog.
        VariableStore.VariableNameStore store = VariableStore.VariableNameStore.getInstance();
        int size = store.size();
        variableNames = new String[size + 1];
        variableNames[0] = context.getString(R.string.input_expression);
        for (int i = 0; i < size; ++i) {
            variableNames[i + 1] = store.get(i);
        }

        int variable = b.getInt("variable", 0);
        variableSpinner = new Spinner(context);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, variableNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        variableSpinner.setAdapter(adapter);
        variableSpinner.setSelection(variable);
        ll.addView(variableSpinner);

        // Both expression fields default to "1" when no saved text exists.
        expression1Edit = VariableDialog.createExpressionInput(context, b.getCharSequence("expression1", "1"));
        // A selected variable disables the typed field; its text is kept but ignored by submit.
        if (variable != 0) {
            expression1Edit.setEnabled(false);
        }
        ll.addView(expression1Edit);

        variableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-enables the typed field only when the input-expression entry is picked again.
                expression1Edit.setEnabled(position == 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // ignore
            }
        });

        operatorSpinner = new Spinner(context);
        adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, Condition.VariableCondition.OPERATORS);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(adapter);
        operatorSpinner.setSelection(b.getInt("operator", 0));
        ll.addView(operatorSpinner, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        expression2Edit = VariableDialog.createExpressionInput(context, b.getCharSequence("expression2", "1"));
        ll.addView(expression2Edit);

        TextView label = new TextView(context);
        label.setText(R.string.variable_expression_hint);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.averageSize);
        label.setPadding(padding, padding, padding, padding);
        ll.addView(label);

        // Wraps the whole form in a ScrollView so every field stays reachable on short screens.
        ScrollView sv = new ScrollView(context);
        sv.setFillViewport(true);
        sv.addView(ll);

        return new AlertDialog.Builder(context)
                .setView(sv)
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> submit(dialog, which))
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the spinner positions and both texts under the keys onCreateDialog reads, before
        // the base class saves its state.
        Bundle b = getFragmentState();
        b.putInt("variable", variableSpinner.getSelectedItemPosition());
        b.putInt("operator", operatorSpinner.getSelectedItemPosition());
        b.putCharSequence("expression1", expression1Edit.getText());
        b.putCharSequence("expression2", expression2Edit.getText());
        super.onSaveInstanceState(outState);
    }
}

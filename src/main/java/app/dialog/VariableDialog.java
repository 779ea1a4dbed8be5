/*
 * Builds a variable assignment made of a variable name, an operator and an expression, and returns
 * it as a SetVariableAction. onCreateDialog fills one spinner with the names held by
 * VariableNameStore and another with the operators, preselecting both from the fragment state. The
 * expression field accepts only a limited character set. On OK the expression is parsed first: if
 * parsing succeeds the action is sent, and if it throws, the error message is shown in the title.
 * onSaveInstanceState stores the current selections and text so recreation restores them.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Action;
import app.VariableStore;
import app.base.BaseActivity;
import app.base.TextInputDialog;
import app.drawable.LayoutMetrics;
import app.util.DebugLog;
import app.util.Expression;

/**
 * set variable dialog
 */
public class VariableDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Display strings for the operator spinner; the surrounding spaces are removed before the
     * operator is sent, and setAssignment maps an operator to an index by substring match.
     */
    private static final String[] OPERATORS = new String[]{ " = ", " += ", " -= "};
    private String[] variables;
    private Spinner variableSpinner;
    private Spinner operatorSpinner;
    private EditText expressionInput;

    private static CharSequence filterExpressionChars(CharSequence source, int start, int end,
                                                      Spanned dest, int dstart, int dend) {
        // Equal start and end means nothing is being inserted, for example during a deletion, so
        // the edit is kept.
        if (start == end) { return null; } // no change
        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            // Allowed characters are ASCII letters, digits and the listed punctuation. One bad
            // character rejects the whole insertion; for example, pasting "a=1" inserts nothing
            // because "=" is not in the list, while "a+1" is kept.
            if (((ch < 'A') || (ch > 'Z')) && ((ch < 'a') || (ch > 'z')) && ((ch < '0') || (ch > '9'))
                    && (" _$+-*/%()<>&^|~".indexOf(ch) < 0)) {
                return ""; // discard only when non valid character occurs
            }
        }
        return null; // keep the input when all characters are valid
    }

    /**
     * positive button click listener
     */
    private void submit(DialogInterface dialog, int which) {
        String expression = expressionInput.getText().toString();
        // The variable and operator are read from the spinners at click time.
        String variable = variables[variableSpinner.getSelectedItemPosition()];
        try {
            // Parsed only to check it; the action carries the original string, not the parse
            // result.
            Expression.parse(expression);
            // For example, " += " becomes "+=".
            String operator = OPERATORS[operatorSpinner.getSelectedItemPosition()].trim();
            sendParcelableResult("result", new Action.SetVariableAction(variable, operator, expression));
        } catch (Throwable e) {
            // Any failure, including a runtime error from the parser, is shown in the title and
            // logged instead of being sent.
            setTitleText(e.getMessage());
            DebugLog.logThrowable(e);
        }
    }

    /**
     * create expression input view
     * @param context context
     * @param expression default expression
     * @return input view
     */
    public static EditText createExpressionInput(Context context, CharSequence expression) {
        EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(expression);
        if (expression != null) { input.setSelection(expression.length()); }
        // Filters run in array order: the character check rejects an insertion before the
        // 32-character length limit is applied.
        input.setFilters(new InputFilter[]{
                (source, start, end, dest, dstart, dend) -> filterExpressionChars(source, start, end, dest, dstart, dend),
                new InputFilter.LengthFilter(32),
        });
        return input;
    }

    /**
     * set assignment
     * @param name variable name
     * @param operator operator
     * @param expression expression
     * @return this dialog instance
     */
    public VariableDialog setAssignment(String name, String operator, String expression) {
        Bundle args = getFragmentState();
        args.putString("variable", name);
        // The first operator that contains the given string wins. For example, "+=" misses " = "
        // and matches " += " at index 1, while "=" matches index 0. If nothing matches, "operator"
        // is left as it was.
        for (int i = 0; i < OPERATORS.length; i++) {
            if (OPERATORS[i].contains(operator)) {
                args.putInt("operator", i);
                break;
            }
        }
        args.putCharSequence("expression", expression);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getFragmentState();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        layout.setPadding(padding, padding, padding, padding);

        // variables
        VariableStore.VariableNameStore vs = VariableStore.VariableNameStore.getInstance();
        int size = vs.size();
        // Takes a snapshot of the current names; later changes to the store do not update the
        // spinner.
        variables = new String[vs.size()];
        String selectedVariable = args.getString("variable");
        int selectedIndex = -1;
        for (int i = 0; i < size; i++) {
            variables[i] = vs.get(i);
            // Only the first entry equal to the stored name is selected. If no entry matches, the
            // spinner keeps its default selection.
            if ((selectedIndex == -1) && (selectedVariable != null) && selectedVariable.equals(variables[i])) {
                selectedIndex = i;
            }
        }
        variableSpinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, variables);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        variableSpinner.setAdapter(adapter);
        // Skipped when there is no match, leaving the spinner's default selection.
        if (selectedIndex != -1) { variableSpinner.setSelection(selectedIndex); }
        layout.addView(variableSpinner);

        // operators
        operatorSpinner = new Spinner(activity);
        ArrayAdapter<String> oAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, OPERATORS);
        oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        operatorSpinner.setAdapter(oAdapter);
        int oi = args.getInt("operator", -1);
        // Index 0 is already the spinner's default, and -1 means nothing was stored, so only
        // higher indexes need setting.
        if (oi > 0) { operatorSpinner.setSelection(oi); }
        layout.addView(operatorSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // expression input
        applyViewId(expressionInput = createExpressionInput(activity, args.getCharSequence("expression", "1")));
        layout.addView(expressionInput, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // hint
        TextView tipView = new TextView(activity);
        tipView.setText(R.string.variable_expression_hint);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, metrics.averageSize);
        tipView.setPadding(padding, padding, padding, padding);
        layout.addView(tipView);

        // apply text size
        TextInputDialog.applyTextSize(metrics, tipView, expressionInput);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(layout);

        // dialog
        return new AlertDialog.Builder(activity)
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .setPositiveButton(android.R.string.ok, this::submit)
                .create();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle args = getFragmentState();
        // The selected name is saved rather than its position, so the selection is found again by
        // name even if the stored names change order.
        args.putString("variable", variables[variableSpinner.getSelectedItemPosition()]);
        args.putInt("operator", operatorSpinner.getSelectedItemPosition());
        args.putCharSequence("expression", expressionInput.getText());
        super.onSaveInstanceState(outState);
    }

    /**
     * set variable
     * @param variable variable name
     * @return this dialog instance
     */
    public VariableDialog setVariable(String variable) {
        getFragmentState().putString("variable", variable);
        return this;
    }
}

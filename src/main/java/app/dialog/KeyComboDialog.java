/*
 * Edits a key combination made of a key code, a press type and modifier flags, and returns it as a
 * KeyEventAction. setKey writes the three values into the fragment state, and onCreateDialog
 * copies them into fields that the radio buttons and check boxes then update directly. OK builds
 * the action from the fields. onSaveInstanceState writes the fields back through setKey, so a
 * recreated dialog rebuilds from the user's current edits.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.landetro.xedge.R;

import app.Action;
import app.base.BaseActivity;

/**
 * KeyCombo dialog fragment.
 */
public class KeyComboDialog extends BaseActivity.ElemDialogFragment {
    /**
     * Working copies of the combination; they are loaded from the fragment state in onCreateDialog
     * and written back only in onSaveInstanceState.
     */
    private int keyCode;
    private int keyAction;
    private int modifiers;

    private CheckBox createModifierCheckBox(Context context, CharSequence text, final int flag) {
        CheckBox cb = new CheckBox(context);
        cb.setText(text);
        // The initial check is set before the listener is attached, so building the box does not
        // change modifiers.
        if ((modifiers & flag) != 0) { cb.setChecked(true); }
        // Each box sets or clears only its own bit. For example, with Shift and Ctrl checked,
        // modifiers is META_SHIFT_ON | META_CTRL_ON; unchecking Shift leaves only META_CTRL_ON.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    modifiers |= flag;
                } else {
                    modifiers &= ~flag;
                }
            }
        });
        return cb;
    }

    private RadioButton createActionRadioButton(Context context, int name, final int action) {
        RadioButton rb = new RadioButton(context);
        rb.setText(name);
        // The listener reacts only to a button becoming checked; RadioGroup unchecks the previous
        // button, and that callback is ignored.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { keyAction = action; }
            }
        });
        return rb;
    }

    /**
     * set key
     * @param keyCode keycode
     * @param keyAction keyAction mode
     * @param modifiers modifiers
     * @return this dialog instance
     */
    public KeyComboDialog setKey(int keyCode, int keyAction, int modifiers) {
        Bundle args = getFragmentState();
        args.putInt("keycode", keyCode);
        args.putInt("key_action", keyAction);
        args.putInt("modifiers", modifiers);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        Bundle args = getFragmentState();
        // A missing value defaults to 0, which selects the click button and no modifiers.
        keyCode = args.getInt("keycode", 0);
        keyAction = args.getInt("key_action", 0);
        modifiers = args.getInt("modifiers", 0);
        int padding = getMetrics().padding;

        ScrollView sv = new ScrollView(activity);
        sv.setPadding(padding, padding, padding, padding);

        // Vertical layout
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        sv.addView(layout);

        // KeyAction
        RadioGroup rg = new RadioGroup(activity);
        rg.setOrientation(RadioGroup.HORIZONTAL);
        rg.setPadding(0, padding, 0, padding * 2);
        layout.addView(rg);
        // Weight 1 on each button splits the row evenly among the three press types.
        RadioGroup.LayoutParams rparam = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        RadioButton rb1 = createActionRadioButton(activity, R.string.key_click, 0); rg.addView(rb1, rparam);
        RadioButton rb2 = createActionRadioButton(activity, R.string.key_double_click, 1); rg.addView(rb2, rparam);
        RadioButton rb3 = createActionRadioButton(activity, R.string.key_long_press, 2); rg.addView(rb3, rparam);
        // The buttons already have listeners, so checking one here also writes the same value back
        // to keyAction. A keyAction outside 0 to 2 checks no button and is kept until the user
        // picks one.
        switch(keyAction) {
            case 0: rb1.setChecked(true); break;
            case 1: rb2.setChecked(true); break;
            case 2: rb3.setChecked(true); break;
        }

        // Horizontal layout
        LinearLayout hLayout = new LinearLayout(activity);
        hLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(hLayout);

        // Weight 1 gives the two modifier columns equal widths inside the horizontal row.
        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        LinearLayout lvLayout = new LinearLayout(activity);
        lvLayout.setOrientation(LinearLayout.VERTICAL);
        hLayout.addView(lvLayout, param);
        lvLayout.addView(createModifierCheckBox(activity, "Shift", KeyEvent.META_SHIFT_ON), param);
        lvLayout.addView(createModifierCheckBox(activity, "Alt", KeyEvent.META_ALT_ON), param);
        lvLayout.addView(createModifierCheckBox(activity, "Ctrl", KeyEvent.META_CTRL_ON), param);
        LinearLayout rvLayout = new LinearLayout(activity);
        rvLayout.setOrientation(LinearLayout.VERTICAL);
        hLayout.addView(rvLayout, param);
        rvLayout.addView(createModifierCheckBox(activity, "Meta", KeyEvent.META_META_ON), param);
        rvLayout.addView(createModifierCheckBox(activity, "Fn", KeyEvent.META_FUNCTION_ON), param);
        rvLayout.addView(createModifierCheckBox(activity, "Sym", KeyEvent.META_SYM_ON), param);

        // Dialog
        return new AlertDialog.Builder(activity)
                .setTitle(KeyEvent.keyCodeToString(keyCode))
                .setView(sv)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new single-entry bundle is built, so nothing else from the fragment
                        // state reaches the parent.
                        Bundle result = new Bundle(1);
                        result.putParcelable("result", new Action.KeyEventAction(keyCode, keyAction, modifiers));
                        sendResultToParent(result);
                    }
                })
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pushes the edited fields into the fragment state so that onCreateDialog reloads the
        // user's choices rather than the values the caller first passed.
        setKey(keyCode, keyAction, modifiers);
        super.onSaveInstanceState(outState);
    }
}

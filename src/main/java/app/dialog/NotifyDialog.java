/*
 * Builds a notification action from message text plus sound, vibrate and light flags.
 * setContentAndDefaults seeds the fragment state, and onCreateDialog reads it into the text field
 * and the defaults bit mask, which the three check boxes edit in place. OK sends a NotifyAction
 * built from the current mask and text. onSaveInstanceState writes both back so a recreated dialog
 * shows the same edits.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landetro.xedge.R;

import app.Action;
import app.base.BaseActivity;
import app.base.TextInputDialog;
import app.drawable.LayoutMetrics;

/**
 * Notify dialog
 */
public class NotifyDialog extends BaseActivity.ElemDialogFragment {
    private EditText contentInput;
    /**
     * Bit mask of Notification.DEFAULT_* flags, shared by the three check-box listeners and read
     * when OK is pressed.
     */
    private int defaults;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getFragmentState();
        // With no saved value the mask is -1, which has every bit set, so sound, vibrate and light
        // all start checked.
        defaults = args.getInt("defaults", -1);
        CharSequence content = args.getCharSequence("content", "");
        final Activity activity = getActivity();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        LayoutMetrics metrics = getMetrics();
        int padding = metrics.padding;
        layout.setPadding(padding, padding, padding, padding);

        // Description
        TextView descView = new TextView(activity);
        descView.setText(getTextRes(R.string.toast_description));
        layout.addView(descView);

        // Input
        applyViewId(contentInput = new EditText(activity));
        contentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        contentInput.setHint(R.string.notification_hint);
        // Caps the message at 1024 characters; longer input is cut off by the filter.
        contentInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1024),
        });
        contentInput.setText(content);
        // Places the cursor after any pre-filled text.
        contentInput.setSelection(content.length());
        layout.addView(contentInput);

        // TextSize
        TextInputDialog.applyTextSize(metrics, descView, contentInput);

        // Sound
        CheckBox soundCheckBox = new CheckBox(activity);
        soundCheckBox.setText(R.string.sound);
        // Checked when the sound bit is set, for example with the -1 default, where -1 &
        // DEFAULT_SOUND is non-zero.
        soundCheckBox.setChecked((defaults & Notification.DEFAULT_SOUND) != 0);
        // Each box flips only its own bit; any other bits in defaults reach the action unchanged.
        soundCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaults |= Notification.DEFAULT_SOUND;
                } else {
                    defaults &= ~Notification.DEFAULT_SOUND;
                }
            }
        });
        layout.addView(soundCheckBox);

        // Vibrate
        CheckBox vibrateCheckBox = new CheckBox(activity);
        vibrateCheckBox.setText(R.string.vibrate);
        vibrateCheckBox.setChecked((defaults & Notification.DEFAULT_VIBRATE) != 0);
        vibrateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaults |= Notification.DEFAULT_VIBRATE;
                } else {
                    defaults &= ~Notification.DEFAULT_VIBRATE;
                }
            }
        });
        layout.addView(vibrateCheckBox);

        // Light
        CheckBox lightCheckBox = new CheckBox(activity);
        lightCheckBox.setText(R.string.light);
        lightCheckBox.setChecked((defaults & Notification.DEFAULT_LIGHTS) != 0);
        lightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    defaults |= Notification.DEFAULT_LIGHTS;
                } else {
                    defaults &= ~Notification.DEFAULT_LIGHTS;
                }
            }
        });
        layout.addView(lightCheckBox);

        // Dialog
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.action_notify)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the mask and the text at click time, so the latest check-box and
                        // text edits are used.
                        sendParcelableResult("result", new Action.NotifyAction(defaults, contentInput.getText().toString()));
                    }
                })
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = getFragmentState();
        // Stores the live text and mask so that onCreateDialog restores them instead of the values
        // first passed in.
        args.putCharSequence("content", contentInput.getText());
        args.putInt("defaults", defaults);
    }

    /**
     * set notification content
     * @param content content
     * @param defaults defaults
     * @return this dialog instance
     */
    public NotifyDialog setContentAndDefaults(CharSequence content, int defaults) {
        // Must be called before the dialog is built, because onCreateDialog reads these keys only
        // once.
        Bundle args = getFragmentState();
        args.putCharSequence("content", content);
        args.putInt("defaults", defaults);
        return this;
    }
}

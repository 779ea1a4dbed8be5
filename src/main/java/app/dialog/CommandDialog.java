/*
 * Edits a shell command with two mutually exclusive options, run in the system process or run as
 * root, and returns it to the parent as a CommandAction when OK is pressed. The play button runs
 * the text at once: it is first offered to ConfigController.handleShortcutCommand as a "#name 1"
 * style shortcut, then sent as an action when action.checked is set or the module is active, and
 * otherwise run locally through ShellRunner. The checkbox listeners and buildAction both reject
 * lines that start with su, showing the reason in the title. Text and checkbox states live in the
 * fragment state bundle, so recreation restores them.
 */
package app.dialog;

import app.Action;
import app.ConfigController;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.landetro.xedge.ApplicationMain;
import com.landetro.xedge.R;

import app.base.BaseActivity;
import app.base.TextInputDialog;
import app.drawable.LayoutMetrics;
import app.util.SafeHandler;
import app.util.ShellRunner;

import java.util.StringTokenizer;

public class CommandDialog extends BaseActivity.ElemDialogFragment {
    private EditText commandEdit;
    private CheckBox systemCheck, rootCheck;
    /**
     * Fetched from the app instance on the first run and cached for later runs.
     */
    private ConfigController controller = null;

    /**
     * Stores the initial text and option states in the fragment state read by onCreateDialog;
     * returns this for chaining.
     */
    public CommandDialog setCommandArgs(CharSequence text, boolean system, boolean root) {
        Bundle args = getFragmentState();
        args.putCharSequence("text", text);
        args.putBoolean("system", system);
        args.putBoolean("root", root);
        return this;
    }

    /**
     * Empty input is ignored; any exception below ends with its message shown as the dialog title.
     */
    private void onRunClicked(View v) {
        CharSequence input = commandEdit.getText();
        if (input.length() == 0) return;

        String command = input.toString();

        try {
            if (controller == null)
                controller = getAppInstance().getSettings();

            if (controller == null || !controller.handleShortcutCommand(getAppContext(), command)) {
                Action.CommandAction action = buildAction(command);
                // A handled shortcut only echoes the text in the title; otherwise the action is
                // sent when action.checked is set or the module is active, and only in the
                // remaining case is it run locally, with toast and output display taken from
                // extended flags 25 and 36.
                if (action.checked || ApplicationMain.isModuleActivated()) {
                    Action.send(commandEdit.getContext(), action);
                    return;
                }

                boolean showToast = controller.isExtendedFlagSet(25);
                boolean showOutput = controller.isExtendedFlagSet(36);
                ShellRunner.execute(action, this.getAppContext(), SafeHandler.getMainHandler(), showToast, showOutput);
            } else {
                setTitleText(command);
            }
        } catch (Throwable e) {
            setTitleText(e.getMessage());
        }
    }

    /**
     * Checking this box clears the root box, whose listener then sees false and does nothing; an
     * su line in the text makes it uncheck itself and explain why in the title. Empty text skips
     * the su check.
     */
    private void onSystemChecked(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            rootCheck.setChecked(false);

            CharSequence input = commandEdit.getText();
            if (input.length() == 0) return;

            if (containsSuCommand(input.toString())) {
                setTitleRes(R.string.su_not_supported_on_system);
                v.setChecked(false);
            }
        }
    }

    /**
     * Mirror of onSystemChecked: checking root clears system, and an explicit su line unchecks
     * root because root mode already runs the command as root.
     */
    private void onRootChecked(CompoundButton v, boolean isChecked) {
        if (isChecked) {
            systemCheck.setChecked(false);

            CharSequence input = commandEdit.getText();
            if (input.length() == 0) return;

            if (containsSuCommand(input.toString())) {
                setTitleRes(R.string.not_need_to_exec_su_explicitly);
                v.setChecked(false);
            }
        }
    }

    /**
     * Empty input sends no result; AlertDialog still closes on the positive button.
     */
    private void onOkClicked(DialogInterface dialog, int which) {
        CharSequence input = commandEdit.getText();
        if (input.length() == 0) return;

        String command = input.toString();

        Bundle result = new Bundle(1);
        result.putParcelable("result", buildAction(command));
        sendResultToParent(result);
    }

    /**
     * Root wins when both boxes are checked, so system is cleared first. Then an su line clears
     * whichever option is still set: "su -c id" with root checked yields CommandAction(false,
     * false, command) and a title explaining the change.
     */
    private Action.CommandAction buildAction(String command) {
        boolean root = rootCheck.isChecked();
        if (root) systemCheck.setChecked(false);
        boolean system = systemCheck.isChecked();
        boolean containsSu = containsSuCommand(command);

        if (containsSu && system) {
            systemCheck.setChecked(false);
            setTitleRes(R.string.su_not_supported_on_system);
            system = false;
        }
        if (containsSu && root) {
            rootCheck.setChecked(false);
            setTitleRes(R.string.not_need_to_exec_su_explicitly);
            root = false;
        }

        return new Action.CommandAction(system, root, command);
    }

    /**
     * Splits on CR and LF, which also skips empty lines, and trims each line; true when a line is
     * exactly "su" or starts with "su ". "ls\n  su -c id" gives true, while "sudo x" and "echo su"
     * give false.
     */
    private static boolean containsSuCommand(String cmd) {
        StringTokenizer tokenizer = new StringTokenizer(cmd, "\r\n");
        int count = tokenizer.countTokens();
        for (int i = 0; i < count; ++i) {
            String token = tokenizer.nextToken().trim();
            if ("su".equals(token) || token.startsWith("su ")) return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getFragmentState();
        Activity context = getActivity();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = getMetrics().padding;
        root.setPadding(padding, padding, padding, padding);

        // The play button sits above the editor and runs the current text without closing the
        // dialog.
        ImageView playButton = createIconView(getTintedDrawable(R.drawable.ic_play));
        playButton.setOnClickListener(v -> CommandDialog.this.onRunClicked(v));
        LayoutMetrics metrics = getMetrics();
        int size = metrics.partSize;
        root.addView(playButton, size, size);

        commandEdit = new EditText(context);
        applyViewId(commandEdit);
        TextInputDialog.applyTextSize(metrics, null, commandEdit);
        commandEdit.setHint(R.string.command_hint);
        commandEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        CharSequence text = args.getCharSequence("text");
        if (text == null) text = "";
        commandEdit.setText(text);
        // Puts the cursor after the restored text; the filter on the next line caps input at 16384
        // characters.
        commandEdit.setSelection(text.length());
        commandEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16384)});
        root.addView(commandEdit);

        systemCheck = new CheckBox(context);
        // Listeners are attached only after the restored states are set, so restoring does not
        // trigger the exclusivity or su checks.
        systemCheck.setChecked(args.getBoolean("system", false));
        systemCheck.setText(R.string.command_on_system_process);
        root.addView(systemCheck);
        systemCheck.setOnCheckedChangeListener((v, isChecked) -> CommandDialog.this.onSystemChecked(v, isChecked));

        rootCheck = new CheckBox(context);
        rootCheck.setChecked(args.getBoolean("root", false));
        rootCheck.setText(R.string.command_root_access);
        root.addView(rootCheck);
        rootCheck.setOnCheckedChangeListener((v, isChecked) -> CommandDialog.this.onRootChecked(v, isChecked));

        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_command)
                .setView(root)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> CommandDialog.this.onOkClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, noopClickListener)
                .create();
    }

    /**
     * Writes the current text and checkbox states back into the fragment state, under the same
     * keys that onCreateDialog reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = getFragmentState();
        args.putBoolean("system", systemCheck.isChecked());
        args.putBoolean("root", rootCheck.isChecked());
        args.putCharSequence("text", commandEdit.getText());
    }
}

/*
 * Base for list screens that pick an Action. A subclass calls showActionMenu for an item, which
 * stores the action in the fragment arguments and opens a choice dialog under request code 65535.
 * The choice comes back through onResultReceived, which reads the action from the arguments and
 * does one of four things: returns it and closes, performs it, puts a shortcut on the launcher, or
 * opens a text dialog showing its shell command. Every other dialog result, including the command
 * dialog's own under 65536, goes to onDialogResult.
 */
package app.settings;

import android.os.Bundle;

import com.landetro.xedge.R;
import com.landetro.xedge.ui.ActivityPerformAction;

import app.Action;
import app.EdgeSettings;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;
import app.base.TextViewDialog;
import app.util.DebugLog;
import app.util.ShortcutHelper;

public abstract class ActionPickerBase extends ItemListFragment {
    /**
     * Receives every dialog result other than the action menu's own request code.
     */
    protected abstract void onDialogResult(Bundle result, int requestCode);

    protected void applyAction(Action action) {
        sendParcelableResult("result", action);
        closeFragment();
    }

    /**
     * The action is stored in the arguments so the menu choice can find it again after recreation.
     */
    protected void showActionMenu(Action action) {
        getArgs().putParcelable("action", action);
        int actionId = action.actionId;
        // these actions can only be selected
        CharSequence[] items = (((actionId == 0)
                || (actionId == 1)
                || (actionId == 51)
                || (actionId == 68)
                || (actionId == 106)
                || (actionId == 107))) ?
                new CharSequence[]{getTextRes(R.string.select)} :
                new CharSequence[]{
                        getTextRes(R.string.select),
                        getTextRes(R.string.perform),
                        getTextRes(R.string.put_on_launcher),
                        getTextRes(R.string.export_as_command)};
        // Menu positions match the switch in onResultReceived: 0 is select, 1 perform, 2 launcher
        // and 3 export. A one-item menu can only yield 0.
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.setItems(items);
        // Request code 65535 is reserved for this menu and handled in onResultReceived.
        showDialog(dialog, 65535);
    }

    @Override
    protected final void onResultReceived(Bundle result, int requestCode) {
        // A null result is ignored and never reaches onDialogResult.
        if (result == null) return;
        if (requestCode == 65535) {
            // A result with no index gives -1, which matches no case, so nothing happens.
            int index = result.getInt("result", -1);
            // The action is read back from the arguments, where showActionMenu stored it, rather
            // than from a field. If it is gone, the choice is dropped.
            Action action = getArgs().getParcelable("action");
            if (action == null) return;
            switch (index) {
                case 0:
                    applyAction(action);
                    break;
                case 1:
                    ActivityPerformAction.performAction(getAppContext(), action);
                    break;
                case 2:
                    ShortcutHelper.installShortcut(getAppContext(), action);
                    break;
                case 3:
                    // s1 stays null, so the dialog gets no note, when the flag is set or when
                    // reading the settings throws.
                    String s1 = null;
                    try {
                        EdgeSettings settings = getAppInstance().getSettings();
                        // Without the settings or extended flag 32, a note is passed to the export
                        // dialog saying broadcast performing is not allowed.
                        if ((settings == null) || !settings.isExtendedFlagSet(32)) {
                            s1 = "#" + getTextRes(R.string.perform_by_broadcast_not_allowed);
                        }
                    } catch (Throwable e) { DebugLog.logThrowable(e); }
                    TextViewDialog tvDialog = new TextViewDialog()
                            .setContent(action.getLabel(getAppContext()), Action.toShellCommand(action), s1);
                    // 65536 is not this menu's code, so the export dialog's result reaches
                    // onDialogResult.
                    showDialog(tvDialog, 65536);
                    break;
            }
        } else {
            onDialogResult(result, requestCode);
        }
    }
}

/*
 * Shared base for list screens that let a user edit, copy, paste, run, export or inspect an
 * Action. showActionMenuWithClipboard saves the action, its request code and its flag in the
 * fragment arguments, builds a menu of string resource ids fitted to the action, and shows it as a
 * choice dialog under request code 65535. onResultReceived maps the chosen row back through the
 * saved ids and then acts at once, opens an editor through editAction, or hands a new action to
 * the subclass's onActionResult with the saved code. The clipboard action lives in the hosting
 * activity's state bundle under "clipboard", so any fragment that reads that bundle sees the same
 * copied action.
 */
package app.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Parcelable;

import com.landetro.xedge.R;
import com.landetro.xedge.ui.ActivityPerformAction;

import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.BaseActivity;
import app.base.ItemListFragment;
import app.base.TextInputDialog;
import app.base.TextViewDialog;
import app.Action;
import app.EdgeSettings;
import app.dialog.ActionInfoDialog;
import app.dialog.CommandDialog;
import app.dialog.InjectTextDialog;
import app.dialog.KeyComboDialog;
import app.dialog.NotifyDialog;
import app.dialog.SpeechDialog;
import app.dialog.ToastDialog;
import app.dialog.VariableDialog;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.ShortcutHelper;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ActionEditorBase extends ItemListFragment {
    /**
     * Receives a replacement action under "result" in the bundle, with the request code saved when
     * the menu was opened, so the subclass can put it where the original action was.
     */
    abstract protected void onActionResult(Bundle result, int id);

    /**
     * The actions stored in the arguments under "actions". Arguments read back from a parcel
     * hold a Parcelable array, so a copy typed Action[] is stored in its place and returned.
     */
    protected final Action[] getArgActions() {
        Parcelable[] stored = getArgs().getParcelableArray("actions");
        if (stored == null) return null;
        Action[] actions = Arrays.copyOf(stored, stored.length, Action[].class);
        getArgs().putParcelableArray("actions", actions);
        return actions;
    }

    /**
     * Opens the editor that matches action.actionId. Some ids build a dialog that is shown under
     * id after the switch; others open a child fragment or their own dialog and return early. Ids
     * not listed do nothing. The listed ids are the same ones for which buildMenuItems offers the
     * edit entry.
     */
    private void editAction(Action action, int id) {
        BaseActivity.ElemDialogFragment dialog;

        switch (action.actionId) {
            case 100:
                Action.CommandAction commandAction = (Action.CommandAction) action;
                dialog = new CommandDialog().setCommandArgs(commandAction.script, commandAction.checked, commandAction.hashPrefix);
                break;

            case 76:
            case 114:
                dialog = new ConfirmDialog().setMessage(getTextRes(R.string.remove_activity_params));
                // The request code is replaced so the confirmation returns to the 65536 branch of
                // onResultReceived, which reads the action and the real code from the arguments.
                id = 65536;
                break;

            case 62:
                Action.ConditionalAction conditional = (Action.ConditionalAction) action;
                ConditionalFragment conditionalFragment = new ConditionalFragment().setCondition(conditional.condition, conditional.ifAction, conditional.elseAction);
                showChildFragment(conditionalFragment, id);
                return;

            case 54:
                Action.DelayAction delay = (Action.DelayAction) action;
                TextInputDialog input = new TextInputDialog();
                input.configure(getTextRes(R.string.enter_duration), getTextRes(R.string.time_in_milliseconds), Integer.toString(delay.delay), 1, 9);
                // Shown under 65538 instead of id, so onResultReceived parses the text and reports
                // a new DelayAction with the saved code.
                showDialog(input, 65538);
                return;

            case 72:
                Bundle args = getArgs();
                // Uses the code and flag saved by showActionMenuWithClipboard rather than id, so
                // this path depends on the menu having been opened first.
                showChildFragment(new ActionEditorPanel().withAction((Action.EditableAction) action, args.getInt("flag")), args.getInt("code"));
                return;

            case 107:
                SubGesturesFragment subGestures = new SubGesturesFragment();
                subGestures.withActions(((Action.GestureSetAction) action).actions);
                subGestures.withSubtitle(getArgs().getCharSequence("next_sub_title"));
                showChildFragment(subGestures, id);
                return;

            case 109:
                Action.NotifyAction notifyAction = (Action.NotifyAction) action;
                dialog = new NotifyDialog().setContentAndDefaults(notifyAction.text, notifyAction.notificationId);
                break;

            case 108:
                dialog = new InjectTextDialog().setInitialText(((Action.InjectTextAction) action).text);
                break;

            case 101:
                Action.RepeatAction repeat = (Action.RepeatAction) action;
                showChildFragment(new ActionRepeatFragment().withArguments(repeat.times, repeat.body), id);
                return;

            case 61:
                Action.CommandTextAction shell = (Action.CommandTextAction) action;
                dialog = new CommandDialog().setCommandArgs(shell.text, shell.checked, false);
                break;

            case 88:
                Action.SetVariableAction assignment = (Action.SetVariableAction) action;
                dialog = new VariableDialog().setAssignment(assignment.variable, assignment.operator, assignment.expression);
                break;

            case 110:
                dialog = new SpeechDialog().setContent(((Action.SpeechAction) action).text);
                break;

            case 111:
                dialog = new ToastDialog().setInitialText(((Action.ToastAction) action).text);
                break;

            case 105:
                Action.KeyEventAction key = (Action.KeyEventAction) action;
                dialog = new KeyComboDialog().setKey(key.keyCode, key.clickType, key.metaState);
                break;

            case 63:
                Action[] children = ((Action.MultiAction) action).children;
                // A MultiAction without a child list opens nothing.
                if (children == null) return;
                int count = children.length;
                Action[] actions = new Action[count];
                // The children are copied into a new array, so the panel works on its own array
                // rather than the stored action's array.
                System.arraycopy(children, 0, actions, 0, count);
                showChildFragment(new MultiActionPanel().setActions(actions, true), id);
                return;

            default:
                return;
        }

        showDialog(dialog, id);
    }


    /**
     * Returns the menu as string resource ids in display order. The caller also stores the same
     * ids under "items" so a selected row index can be mapped back. Example: id 54 with paste
     * allowed and an empty clipboard gives edit, copy, perform, put on launcher, export, info,
     * with edit icon after edit when pro is on and the fragment is IconEditable. With pasteAllowed
     * false there is no edit, icon or paste entry.
     */
    private int[] buildMenuItems(int actionId, boolean pasteAllowed) {
        ArrayList<Integer> items = new ArrayList<>();

        if (pasteAllowed) {
            switch (actionId) {
                case 54:
                case 61:
                case 62:
                case 63:
                case 72:
                case 76:
                case 88:
                case 100:
                case 101:
                case 105:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 114:
                    items.add(R.string.edit_action);
            }

            // Icon and label editing is offered only when pro is enabled and the concrete fragment
            // implements the IconEditable marker interface.
            if (AppConstants.proEnabled && (this instanceof ActionPickerFragment.IconEditable)) {
                items.add(R.string.edit_icon_and_label);
            }
        }

        items.add(android.R.string.copy);

        if (pasteAllowed) {
            // Paste appears only while the state bundle holds a clipboard action.
            Action clipboard = getBaseActivityRef().getStateBundle().getParcelable("clipboard");
            if (clipboard != null) items.add(android.R.string.paste);
        }

        // These ids get no perform, launcher shortcut or export entries. All other ids get all
        // three.
        if (actionId != 0 &&
            actionId != 1 &&
            actionId != 51 &&
            actionId != 68 &&
            actionId != 106 &&
            actionId != 107) {

            items.add(R.string.perform);
            items.add(R.string.put_on_launcher);
            items.add(R.string.export_as_command);
        }

        items.add(R.string.action_info);

        int[] menuItems = new int[items.size()];
        for (int i = 0; i < menuItems.length; ++i) {
            menuItems[i] = items.get(i);
        }

        return menuItems;
    }

    /**
     * Opens the action picker as a child fragment under id, using the current action-bar title as
     * its subtitle. When there is no action bar the subtitle is null.
     */
    protected void openActionSelector(int flag, int id) {
        ActionBar actionBar = getActivity().getActionBar();
        CharSequence subtitle = actionBar != null ? actionBar.getTitle() : null;
        ActionPickerFragment actionSelector = new ActionPickerFragment().setFlagWithSubtitle(flag, subtitle);
        showChildFragment(actionSelector, id);
    }

    protected void showActionMenu(Action action, int id, int flag) {
        this.showActionMenuWithClipboard(action, id, flag, true);
    }

    /**
     * The choice dialog returns only a row index, so the action, code, flag and menu ids are saved
     * into the arguments first; onResultReceived and editAction read them back. The paste row
     * shows the clipboard action's label in parentheses after its text.
     */
    protected void showActionMenuWithClipboard(Action action, int id, int flag, boolean pasteAllowed) {
        Bundle args = getArgs();
        args.putParcelable("action", action);
        args.putInt("code", id);
        args.putInt("flag", flag);
        // Read here only for the label. It is read again when paste is chosen, so the action
        // pasted is whatever the clipboard holds at that moment.
        Action clipboard = getBaseActivityRef().getStateBundle().getParcelable("clipboard");

        int[] menuItems = buildMenuItems(action.actionId, pasteAllowed);
        CharSequence[] items = new CharSequence[menuItems.length];
        for (int i = 0; i < menuItems.length; ++i) {
            items[i] = getTextRes(menuItems[i]);
            if (menuItems[i] == android.R.string.paste && clipboard != null) {
                items[i] = items[i] + "(" + clipboard.getLabel(getActivity()) + ")";
            }
        }
        args.putIntArray("items", menuItems);
        showDialog(new ChoiceDialog().setItems(items), 65535);
    }

    /**
     * Saved for editAction, which passes it as the subtitle of the sub-gestures screen.
     */
    protected void setNextSubTitle(CharSequence subtitle) {
        getArgs().putCharSequence("next_sub_title", subtitle);
    }

    @Override
    protected final void onResultReceived(Bundle data, int id) {
        if (data == null) return;
        BaseActivity.ElemDialogFragment dialog;

        switch (id) {
            case 65535: // action menu
                int arg = data.getInt("result", -1);
                // A missing index reads as -1; that and any other negative value mean nothing was
                // chosen.
                if (arg < 0) return;
                Bundle args = getArgs();
                int[] menuItems = args.getIntArray("items");
                if (menuItems == null) return;

                // Turns the row index into the string id saved by showActionMenuWithClipboard; for
                // example, row 1 of [edit, copy, perform] becomes copy.
                arg = menuItems[arg];
                if (arg == android.R.string.paste) {
                    Action clipboard = getBaseActivityRef().getStateBundle().getParcelable("clipboard");
                    if (clipboard == null) return;
                    // The pasted action is reported under the saved code as if the original had
                    // been edited into it.
                    args.putParcelable("result", clipboard);
                    this.onActionResult(args, args.getInt("code"));
                    return;
                }

                Action action = args.getParcelable("action");
                if (action == null) return;
                switch (arg) {
                    case R.string.action_info:
                        dialog = new ActionInfoDialog().setAction(action);
                        break;

                    case R.string.put_on_launcher:
                        ShortcutHelper.installShortcut(getAppContext(), action);
                        return;

                    case R.string.edit_icon_and_label:
                        // Wraps any action other than id 72 in an EditableAction, then falls
                        // through to edit_action, so editAction receives the wrapped action.
                        if (action.actionId != 72) {
                            action = new Action.EditableAction(action);
                        }
                    case R.string.edit_action:
                        this.editAction(action, args.getInt("code"));
                        return;

                    case R.string.export_as_command:
                        String suffix = null;
                        try {
                            EdgeSettings settings = this.getAppInstance().getSettings();
                            // A '#' note is appended when settings are missing or extended flag 32
                            // is clear. If reading settings throws, the error is logged and no
                            // note is added.
                            if (settings == null || !settings.isExtendedFlagSet(32)) {
                                suffix = "#" + getTextRes(R.string.perform_by_broadcast_not_allowed);
                            }
                        } catch (Throwable t) {
                            DebugLog.logThrowable(t);
                        }
                        dialog = new TextViewDialog().setContent(action.getLabel(getAppContext()), Action.toShellCommand(action), suffix);
                        break;

                    case R.string.perform:
                        ActivityPerformAction.performAction(getAppContext(), action);
                        return;

                    case android.R.string.copy:
                        // Copy stores the action object in the activity's state bundle, where
                        // paste and the menu label later read it.
                        getBaseActivityRef().getStateBundle().putParcelable("clipboard", action);
                        return;

                    default:
                        return;
                }
                // Info and export dialogs only display content. They reply under 65537, which is
                // ignored.
                showDialog(dialog, 65537);
                return;

            case 65538: // delay input
                CharSequence text = data.getCharSequence("result");
                if (text != null) {
                    try {
                        // Text that is not a whole number, or that is outside int range, is logged
                        // and no action is reported.
                        int delay = Integer.parseInt(text.toString());
                        args = getArgs();
                        args.putParcelable("result", new Action.DelayAction(delay));
                        this.onActionResult(args, args.getInt("code"));
                    } catch (NumberFormatException e) {
                        DebugLog.logThrowable(e);
                    }
                }
                return;

            case 65537:
                return;

            case 65536: // confirmed removing activity params
                // The confirmation dialog carries no action. The original action and code are read
                // from the arguments saved when the menu was opened. Cancel sends false.
                if (!data.getBoolean("result")) return;
                data = getArgs();
                action = data.getParcelable("action");
                Action newAction = null;
                if (action instanceof Action.IntentAction) {
                    newAction = ((Action.IntentAction) action).toComponentAction();
                } else if (action instanceof Action.ActivityIntentAction) {
                    newAction = ((Action.ActivityIntentAction) action).toActivityComponentAction();
                }
                if (newAction != null) {
                    data.putParcelable("result", newAction);
                } else {
                    return;
                }
                // Switches to the code saved with the menu, so the converted action replaces the
                // original target.
                id = data.getInt("code");
                break;
        }

        this.onActionResult(data, id);
    }
}

/*
 * Lists the actions that Action.createSet builds for the flag in the arguments, and turns the
 * user's pick into a result for the parent. An action with no listed id is applied at once through
 * applyAction. An action with a listed id opens a child screen or dialog, mostly under code 1,
 * whose result is forwarded unchanged and closes this picker. Delay, app and vibrate results
 * return under their own codes and are turned into actions here. Cyclable actions expand into
 * sub-items that pick a variant. Without pro, Storable actions carry a pro-only note, are
 * disabled, and ignore clicks and long presses.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import com.landetro.xedge.R;

import app.base.ItemListFragment;
import app.base.SeekBarDialog;
import app.base.TextInputDialog;
import app.Action;
import app.dialog.CommandDialog;
import app.dialog.InjectTextDialog;
import app.dialog.NotifyDialog;
import app.dialog.SpeechDialog;
import app.dialog.ToastDialog;
import app.util.AppConstants;
import app.util.DebugLog;
import app.util.Storable;

public class ActionPickerFragment extends ActionPickerBase implements ItemListFragment.NamedItems {
    /**
     * Filled by getItemCount each time the list is counted. The click and view callbacks index
     * into it, so they rely on that call having happened.
     */
    private Action[] actions = null;

    /**
     * Marker interface checked on the parent fragment here and on the editor in ActionEditorBase.
     * With pro enabled it unlocks the set's last action and the icon-and-label menu entry.
     */
    interface IconEditable {}

    @Override
    protected void onShown() {
        super.onShown();
        this.setTitleRes(R.string.select_action);
    }

    @Override
    protected int getItemCount() {
        int flag = this.getArgs().getInt("flag", -1);
        // A missing flag falls back to set 1.
        if (flag == -1) flag = 1;
        this.actions = Action.createSet(flag);
        // The set's last action is hidden unless pro is enabled and the parent is IconEditable;
        // for example, a set of 40 actions otherwise shows 39 rows.
        if (AppConstants.proEnabled && this.getParentElemFragment() instanceof IconEditable) {
            return this.actions.length;
        } else {
            return this.actions.length - 1;
        }
    }

    @Override
    protected void onDialogResult(Bundle data, int id) {
        if (data == null) return;
        Action action;

        switch (id){
            case 1: // result of a child fragment or dialog
                // The child already built the finished action, so it is passed up as is.
                this.sendResult(data);
                this.closeFragment();
                return;
            case 2: // delay dialog
                CharSequence text = data.getCharSequence("result");
                // A null text closes the picker without a result. Text that does not parse is
                // logged and leaves the picker open.
                if (text == null) {
                    this.closeFragment();
                    return;
                }
                try {
                    int delay = Integer.parseInt(text.toString());
                    action = new Action.DelayAction(delay);
                } catch (NumberFormatException e) {
                    DebugLog.logThrowable(e);
                    return;
                }
                break;
            case 77: // app picker
                String result = data.getString("result");
                if (result == null) return;
                action = new Action.KillCustomAppAction(result);
                break;
            case 92: // vibrate
                // The seek bar value is multiplied by 10; for example, 25 becomes a 250 duration.
                // Zero or a missing value sends nothing.
                int duration = data.getInt("result", 0) * 10;
                if (duration <= 0) return;
                action = new Action.VibrateAction(duration);
                break;
            default:
                return;
        }
        this.applyAction(action);
    }

    @Override
    protected ItemListFragment.HeaderItem createItemView(int position) {
        Context context = this.getActivity();
        Action action = this.actions[position];

        // Without pro, Storable actions still appear but are disabled and labelled pro-only.
        if (!AppConstants.proEnabled && action instanceof Storable) {
            ItemListFragment.HeaderItem item = new ItemListFragment.IconItemView(getActionIcon(action), action.getLabelText(context), getTextRes(R.string.pro_only));
            item.setEnabled(false);
            return item;
        } else {
            return new ItemListFragment.IconItemView(getActionIcon(action), action.getLabelText(context), null);
        }
    }

    @Override
    protected ItemListFragment.HeaderItem createDetailItemView(int index) {
        // Sub-item rows belong to the group that is currently expanded, found through
        // getCurrentIndex rather than from a passed position.
        return new ItemListFragment.HeaderItem(((Action.Cyclable) this.actions[this.getCurrentIndex()]).getSubLabel(this.getActivity(), index));
    }

    /**
     * Stores the flag that selects which set getItemCount builds. Edit paths also hand it on to
     * ActionEditorPanel.
     */
    public ActionPickerFragment setFlag(int flag) {
        this.getArgs().putInt("flag", flag);
        return this;
    }

    public ActionPickerFragment setFlagWithSubtitle(int flag, CharSequence subtitle) {
        this.withSubtitle(subtitle);
        return this.setFlag(flag);
    }

    public ActionPickerFragment setFlagWithTwoParts(int flag, CharSequence subtitle1, CharSequence subtitle2) {
        // Joins the parts with '/', so "A" and "B" become the subtitle "A/B".
        return this.setFlagWithSubtitle(flag, subtitle1 + "/" + subtitle2);
    }

    public ActionPickerFragment setFlagWithThreeParts(int flag, CharSequence subtitle1, CharSequence subtitle2, CharSequence subtitle3) {
        return this.setFlagWithSubtitle(flag, subtitle1 + "/" + subtitle2 + "/" + subtitle3);
    }

    @Override
    protected boolean isItemExpandable(int position) {
        return this.actions[position] instanceof Action.Cyclable;
    }

    @Override
    public String[] getItemNames() {
        Context context = this.getActivity();
        int count = this.actions.length;
        String[] names = new String[count];
        for (int i = 0; i < count; ++i) {
            names[i] = this.actions[i].getLabelText(context).toString();
        }
        return names;
    }

    @Override
    protected void onItemClick(int position) {
        Action action = this.actions[position];

        if (!AppConstants.proEnabled && action instanceof Storable) {
            return;
        }

        // Cyclable actions expand or collapse their sub-items instead of being chosen. Picking a
        // sub-item then goes to onDetailItemClick.
        if (action instanceof Action.Cyclable) {
            this.toggleGroup(position, ((Action.Cyclable) action).getSubCount());
            return;
        }

        // The listed ids open a parameter editor and return; their replies arrive in
        // onDialogResult. Any other id reaches applyAction with the listed action itself.
        switch (action.actionId) {
            case 100:
                this.showDialog(new CommandDialog(), 1);
                return;

            case 72:
                // A new editable action starts from Action.getDefault() and carries this picker's
                // flag.
                this.showChildFragment(new ActionEditorPanel().withAction(new Action.EditableAction(Action.getDefault()), this.getArgs().getInt("flag")).withSubtitle(this.getSubtitle()), 1);
                return;

            case 62:
                this.showChildFragment(new ConditionalFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 77:
                this.showChildFragment(new AppPickerScreen().withSubtitle(this.getSubtitle()), 77);
                return;

            case 83:
                this.showChildFragment(new CustomPanelsPanel().setSelectable(true).withSubtitle(this.getSubtitle()), 1);
                return;

            case 54:
                TextInputDialog input = new TextInputDialog();
                // Prefilled with 1000; the reply returns under code 2.
                input.configure(this.getTextRes(R.string.enter_duration), this.getTextRes(R.string.time_in_milliseconds), "1000", 7, 9);
                this.showDialog(input, 2);
                return;

            case 48:
                this.showChildFragment(new ActivityPickerFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 94:
                this.showChildFragment(new FloatingWidgetSettings().withSubtitle(this.getSubtitle()), 1);
                return;

            case 107:
                this.showChildFragment(new SubGesturesFragment().withActions(Action.GestureSetAction.DEFAULT_ACTIONS).withSubtitle(this.getSubtitle()), 1);
                return;

            case 53:
                this.showChildFragment(new GestureRecordsFragment().setSelectable(true).withSubtitle(this.getSubtitle()), 1);
                return;

            case 105:
                this.showChildFragment(new KeyEventPickerFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 63:
                this.showChildFragment(new MultiActionPanel().setActions(new Action[0], true).withSubtitle(this.getSubtitle()), 1);
                return;

            case 101:
                // A new repeat starts with a count of 0 and the none action as its body.
                this.showChildFragment(new ActionRepeatFragment().withArguments(0, Action.getNoneAction()).withSubtitle(this.getSubtitle()), 1);
                return;

            case 93:
                this.showChildFragment(new RingtonePickerSettings().withSubtitle(this.getSubtitle()), 1);
                return;

            case 79:
                this.showChildFragment(new ActionCollectionFragment().setSelectMode(true).withSubtitle(this.getSubtitle()), 1);
                return;

            case 84:
                this.showChildFragment(new SavedMultiActionsPanel().setSelectable(true).withSubtitle(this.getSubtitle()), 1);
                return;

            case 88:
                this.showChildFragment(new VariableListFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 78:
                this.showChildFragment(new ShortcutPickerScreen().withSubtitle(this.getSubtitle()), 1);
                return;

            case 86:
                this.showChildFragment(new SuccessiveAdjustFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 89:
                this.showChildFragment(new ActionAdjustFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 115:
                this.showChildFragment(new AppSelectFragment().withSubtitle(this.getSubtitle()), 1);
                return;

            case 108:
                this.showDialog(new InjectTextDialog(), 1);
                return;

            case 109:
                this.showDialog(new NotifyDialog(), 1);
                return;

            case 110:
                this.showDialog(new SpeechDialog(), 1);
                return;

            case 111:
                this.showDialog(new ToastDialog(), 1);
                return;

            case 92:
                // The reply returns under code 92 and is scaled by 10 in onDialogResult.
                this.showDialog(new SeekBarDialog().setArgs(this.getTextRes(R.string.vibrate_duration), null, 1, 20, 100, 10), 92);
                return;

            case 75:
                // A toast is shown for id 75, and then the action is still applied because this
                // case breaks instead of returning.
                this.showToastRes(R.string.only_if_keyguard_not_secure);
                break;

            default:
                break;
        }

        this.applyAction(action);
    }

    /**
     * Long press shows showActionMenu for actions taken as listed, while the ids in the case list
     * do nothing. The method returns true on every path, so the press is always consumed.
     */
    @Override
    protected boolean onItemLongClick(int position) {
        Action action = this.actions[position];

        if (!AppConstants.proEnabled && action instanceof Storable) {
            return true;
        }

        if (action instanceof Action.Cyclable) {
            this.toggleGroup(position, ((Action.Cyclable) action).getSubCount());
            return true;
        }

        switch (action.actionId) {
            case 0:
            case 1:
            case 47:
            case 48:
            case 51:
            case 53:
            case 54:
            case 61:
            case 62:
            case 63:
            case 68:
            case 72:
            case 77:
            case 78:
            case 79:
            case 83:
            case 84:
            case 86:
            case 92:
            case 93:
            case 94:
            case 100:
            case 101:
            case 105:
            case 108:
            case 109:
            case 110:
            case 111:
                break;

            default: // menu is shown
                this.showActionMenu(action);
                break;
        }
        return true;
    }

    @Override
    protected void onDetailItemClick(int position) {
        // Builds the chosen variant from the expanded group's action with withSub and applies it.
        this.applyAction(((Action.Cyclable) this.actions[this.getCurrentIndex()]).withSub(position));
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        // A long-pressed sub-item of id 68 is consumed without a menu; other groups show the menu
        // for that variant.
        if (this.actions[this.getCurrentIndex()].actionId != 68) {
            this.showActionMenu(((Action.Cyclable)this.actions[this.getCurrentIndex()]).withSub(position));
        }
        return true;
    }
}

/*
 * Edits a repeat action, made of a repeat count and the action to repeat, as a two-row list: row 0
 * shows the count and row 1 shows the action. Both values start from the fragment arguments set by
 * withArguments. They change through a text dialog or an action picker, and each accepted edit
 * sets the "changed" argument. The result leaves as an Action.RepeatAction under "result" when the
 * OK icon is pressed, or when the user confirms the save prompt that onBack shows for unsaved
 * changes.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.base.ConfirmDialog;
import app.base.TextInputDialog;
import app.util.DebugLog;

public class ActionRepeatFragment extends ActionEditorBase implements ActionPickerFragment.IconEditable {
    private int repeatCount = 0;
    private Action repeatAction = Action.getNoneAction();

    // extends ActionEditorBase

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.action_repeat);
        setActionIcon(R.drawable.ic_ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendParcelableResult("result", new Action.RepeatAction(repeatCount, repeatAction));
                closeFragment();
            }
        });
    }

    /**
     * Loads repeatCount and repeatAction from the arguments, falling back to 0 and the none
     * action, and reports a fixed two rows: the count header and the action item.
     */
    @Override
    protected int getItemCount() {
        Bundle args = getArgs();
        repeatCount = args.getInt("count", 0);
        repeatAction = args.getParcelable("action");
        if (repeatAction == null)
            repeatAction = Action.getNoneAction();
        return 2;
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        CharSequence cs;
        switch (requestCode) {
            case 1:
                // Request 1 is the count dialog from onItemClick. Text that does not parse as an
                // int, such as "abc", is logged, and the count, the row and the changed flag all
                // stay as they were.
                cs = result.getCharSequence("result");
                if (cs != null) {
                    try {
                        repeatCount = Integer.parseInt(cs.toString());
                        HeaderItem headerItem = (HeaderItem) getItemView(0);
                        headerItem.setSubText(Integer.toString(repeatCount));
                        getArgs().putBoolean("changed", true);
                    } catch (NumberFormatException e) {
                        DebugLog.logThrowable(e);
                    }
                }
                break;
            case 2:
                // A null parcelable leaves the current action and the row untouched.
                Action tmp = result.getParcelable("result");
                if (tmp != null) {
                    repeatAction = tmp;
                    Context context = getActivity();
                    IconItemView item = (IconItemView) getItemView(1);
                    item.setSubText(tmp.getLabel(context));
                    item.setImageDrawable(tmp.getIcon(context));
                    getArgs().putBoolean("changed", true);
                }
                break;
            // Request 3 is the save prompt from onBack. The fragment closes whether or not
            // the user chose to save.
            case 3:
                if (result.getBoolean("result", false))
                    sendParcelableResult("result", new Action.RepeatAction(repeatCount, repeatAction));
                closeFragment();
                break;
        }
    }

    /**
     * Stores the starting count and action under the "count" and "action" keys that getItemCount
     * reads back. It returns this so calls can be chained.
     */
    public ActionRepeatFragment withArguments(int count, Action action) {
        Bundle args = getArgs();
        args.putInt("count", count);
        args.putParcelable("action", action);
        return this;
    }

    @Override
    protected View createItemView(int itemNo) {
        switch (itemNo) {
            case 0:
                return new HeaderItem(getTextRes(R.string.count), Integer.toString(repeatCount));
            default:
                Context context = getActivity();
                return new IconItemView(getTextRes(R.string.action), repeatAction.getLabel(context), repeatAction.getIcon(context));
        }
    }

    @Override
    protected void onItemClick(int itemNo) {
        switch (itemNo) {
            case 0:
                // The dialog is prefilled with the current count, and its text comes back through
                // onActionResult under request code 1.
                TextInputDialog dialog = new TextInputDialog();
                dialog.configure(getTextRes(R.string.enter_count), null,
                        Integer.toString(repeatCount), 7, 9);
                showDialog(dialog, 1);
                break;
            default:
                openActionSelector(3, 2);
        }
    }

    @Override
    protected boolean onItemLongClick(int itemNo) {
        switch (itemNo) {
            case 0:
                // Only the count row keeps the base long-click handling. Every other row opens the
                // action menu for repeatAction and reports the click as consumed.
                return super.onItemLongClick(itemNo);
        }
        showActionMenu(repeatAction, 2, 3);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Values are saved under the same keys getItemCount uses.
        bundle.putInt("count", repeatCount);
        bundle.putParcelable("action", repeatAction);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onBack() {
        // The save prompt appears only after an accepted count or action edit; with no edits, the
        // base back handling runs directly.
        if (getArgs().getBoolean("changed", false))
            showDialog(new ConfirmDialog().setMessage(getTextRes(R.string.check_save_message)), 3);
        else
            super.onBack();
    }
}

/*
 * Edits a square grid of actions: each row is a list item that expands into one detail item per
 * column, each showing the action in that slot. The actions array is read from the arguments, null
 * slots are filled with the none action, and slots are addressed row-major through indexOf.
 * Picking or pasting into a slot writes the array and sets a "changed" flag. The OK icon, shown
 * only when editable, or a confirmed back returns the whole array under "result".
 */
package app.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import app.Action;
import app.base.ConfirmDialog;
import app.base.ItemListFragment.HeaderItem;
import app.base.ItemListFragment.IconItemView;
import app.util.DebugLog;

import com.landetro.xedge.R;

public class ActionGridPanel extends ShortcutsPanelSettings {
    private Action[] actions;
    /**
     * Set by getItemCount; indexOf relies on it, so getItemCount must run first.
     */
    private int columns;

    private int indexOf(int row, int column) {
        // Row-major index: with 3 columns, row 2 column 1 is slot 7.
        return row * columns + column;
    }

    private void returnResult() {
        Bundle result = new Bundle(1);
        result.putParcelableArray("result", actions);
        sendResult(result);
    }

    @Override
    protected int getItemCount() {
        // Null slots become the none action so every slot has a label and icon to show.
        actions = getArgActions();
        if (actions == null) {
            actions = new Action[4];
        }

        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == null) {
                actions[i] = Action.getNoneAction();
            }
        }

        // Grid size follows the number of slots: 9 -> 3x3, 16 -> 4x4, otherwise 2x2.
        int columns = 2;
        if (actions.length == 9) {
            columns = 3;
        } else if (actions.length == 16) {
            columns = 4;
        }

        // Stored for indexOf and toggleGroup; the returned value is the row count, equal to the
        // column count for square grids.
        this.columns = columns;
        return columns;
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                Context context = getActivity();
                Action action = result.getParcelable("result");
                if (action == null) return;
                // The row comes from the expanded row and the column from the tapped slot; only
                // the detail view at that column is updated.
                int row = getSelectedPosition();
                int column = getSelectedSlot();
                actions[indexOf(row, column)] = action;
                getArgs().putBoolean("changed", true);
                IconItemView itemView = (IconItemView) getItemViewAt(column);
                itemView.setSubText(action.getLabel(context));
                Drawable icon = getActionIcon(action);
                itemView.setImageDrawable(icon);
                break;
            case 2:
                // Code 2 is the save confirmation: yes returns the array, and the screen closes
                // either way.
                if (result.getBoolean("result", false)) {
                    returnResult();
                }
                closeFragment();
                break;
            default:
                DebugLog.info("Unknown code: " + requestCode);
                break;
        }
    }

    @Override
    protected HeaderItem createDetailItemView(int item) {
        Context context = getActivity();
        // getCurrentIndex gives the expanded row, item the column.
        Action action = actions[indexOf(getCurrentIndex(), item)];
        return new IconItemView(columnLabel(item), action.getLabel(context), getActionIcon(action));
    }

    @Override
    protected void setShortcutsTitle() {
        setTitleRes(R.string.action_custom_panel);

        Bundle args = getArgs();
        if (args.getBoolean("editable", false)) {
            setActionIcon(R.drawable.ic_ok, v -> {
                if (getArgs().getBoolean("changed", false)) {
                    returnResult();
                }
                closeFragment();
            });
        }
    }

    public ActionGridPanel configure(CharSequence title, Action[] actions, boolean allowEditing) {
        Bundle args = getArgs();
        args.putCharSequence("alias", title);
        args.putParcelableArray("actions", actions);
        args.putBoolean("editable", allowEditing);
        return this;
    }

    @Override
    protected void onItemClick(int item) {
        // Expanding a row adds one detail item per column.
        toggleGroup(item, columns);
    }

    @Override
    protected void onDetailItemClick(int item) {
        Bundle args = getArgs();
        CharSequence alias = args.getCharSequence("alias");
        if (alias == null) {
            alias = getTextRes(R.string.action_custom_panel);
        }
        // The picker subtitle is built from the panel name, or the default panel title if none,
        // plus the row and column labels.
        ActionPickerFragment f = new ActionPickerFragment().setFlagWithThreeParts(6, alias, rowLabel(getCurrentIndex()), columnLabel(item));
        showChildFragment(f, 1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The array is written back to the arguments because replaced slots exist only in the
        // field until then.
        getArgs().putParcelableArray("actions", actions);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean onSubItemLongClick(int item) {
        Action action = actions[indexOf(getCurrentIndex(), item)];
        Bundle args = getArgs();
        // Request code 1 sends a pasted or edited action to the same slot-update case as a normal
        // pick.
        final int requestCode = 1;
        final int addMode = 6;
        final boolean editMode = args.getBoolean("editable");
        showActionMenuWithClipboard(action, requestCode, addMode, editMode);
        return true;
    }

    @Override
    protected void onBack() {
        // Unsaved changes bring up a confirmation with code 2 instead of leaving.
        if (getArgs().getBoolean("changed", false)) {
            ConfirmDialog f = new ConfirmDialog().setMessage(getTextRes(R.string.check_save_message));
            showDialog(f, 2);
        } else {
            super.onBack();
        }
    }
}

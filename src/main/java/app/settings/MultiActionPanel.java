/*
 * Edits an ordered list of actions that together form one multi-action. The list lives in
 * actionList, seeded by setActions or from the arguments, and every insert, move, remove or
 * replace updates it, notifies the list view and sets a "changed" flag. Requests come back through
 * onActionResult by code: 1 the row menu, 2 append, 3 insert before the selected row, 4 replace
 * from the long-press menu, 5 the save confirmation. OK or a confirmed back returns a MultiAction
 * built from the list under "result".
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import app.Action;
import app.Action.MultiAction;
import app.base.ChoiceDialog;
import app.base.ConfirmDialog;
import app.base.ItemListFragment.IconItemView;
import app.settings.ActionPickerFragment.IconEditable;

import com.landetro.xedge.R;

import java.util.ArrayList;
import java.util.Collections;

public class MultiActionPanel extends ActionEditorBase implements IconEditable {
    /**
     * Order of the row menu; the chosen index maps back through this array, so the dialog and the
     * switch stay in step.
     */
    private static final int[] menuLabels = {R.string.insert, R.string.move_up, R.string.move_down, R.string.delete};

    /**
     * After setActions this is also the arguments' "actions" list; it is written back on save
     * state so a rebuild reads it through getActions.
     */
    private ArrayList<Action> actionList;

    private void onOkClicked(View view) {
        if (actionList != null) {
            sendParcelableResult("result", new MultiAction(actionList));
        }
        closeFragment();
    }

    @Override
    protected void onShown() {
        super.onShown();
        setupToolbar();
    }

    @Override
    protected int getItemCount() {
        // getActions reuses a list that is already set, so one from setActions is not reloaded.
        actionList = getActions();
        // One extra row for adding an action when editable.
        return getArgs().getBoolean("editable") ? (actionList.size() + 1) : actionList.size();
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                int row = getSelectedPosition();
                int index = result.getInt("result", -1);
                if (index >= 0) {
                    // The switch is on the resource id at the chosen index, not on the index
                    // itself.
                    switch (menuLabels[index]) {
                        case R.string.insert:
                            // Code 3 places the new action before the selected row.
                            openActionSelector(getAddMode(), 3);
                            break;
                        case R.string.move_up:
                            if (row > 0) {
                                moveAction(row, true);
                            }
                            break;
                        case R.string.move_down:
                            // The bounds checks make moving the first row up or the last row down
                            // do nothing.
                            if (row < actionList.size() - 1) {
                                moveAction(row, false);
                            }
                            break;
                        case R.string.delete:
                            removeAt(row);
                            break;
                    }
                }
                break;
            case 2:
                Action action = result.getParcelable("result");
                if (action == null) return;
                // Code 2 comes from the add row and appends at the end.
                insertAt(actionList.size(), action);
                break;
            case 3:
                action = result.getParcelable("result");
                if (action == null) return;
                insertAt(getSelectedPosition(), action);
                break;
            case 4:
                action = result.getParcelable("result");
                if (action == null) return;
                replaceAt(getSelectedPosition(), action);
                break;
            case 5:
                if (result.getBoolean("result", false)) {
                    sendParcelableResult("result", new MultiAction(actionList));
                }
                closeFragment();
                break;
        }
    }

    protected final ArrayList<Action> getActions() {
        // Returns the existing list, else the arguments' list, else a new empty list that reaches
        // the arguments only on save state.
        if (actionList != null) return actionList;

        ArrayList<Action> actList = getArgs().getParcelableArrayList("actions");
        if (actList == null) {
            actList = new ArrayList<>();
        }
        return actList;
    }

    protected int getAddMode() {
        // Add mode passed to the action selector; subclasses may override it.
        return 4;
    }

    protected void insertAt(int index, Action action) {
        actionList.add(index, action);
        notifyItemInserted(index);
        getArgs().putBoolean("changed", true);
    }

    @Override
    protected View createItemView(int item) {
        View itemView;

        Context context = getActivity();
        if (item < actionList.size()) {
            Action action = actionList.get(item);
            itemView = new IconItemView(getActionIcon(action), action.getLabel(context), null);
        } else {
            itemView = createAddItemView();
        }

        return itemView;
    }

    protected void moveAction(int index, boolean moveUp) {
        int newIndex = moveUp ? index - 1 : index + 1;
        // Example: [A, B, C] moving row 2 up removes C and inserts it at 1, giving [A, C, B].
        actionList.add(newIndex, actionList.remove(index));
        notifyItemMoved(index, newIndex);
        getArgs().putBoolean("changed", true);
    }

    protected void removeAt(int index) {
        actionList.remove(index);
        notifyItemRemoved(index);
        getArgs().putBoolean("changed", true);
    }

    protected void replaceAt(int index, Action action) {
        actionList.set(index, action);
        // A replacement updates the existing row view in place instead of notifying a change.
        IconItemView itemView = (IconItemView) getItemView(index);
        itemView.setImageDrawable(getActionIcon(action));
        itemView.setText(action.getLabel(getActivity()));
        getArgs().putBoolean("changed", true);
    }

    protected void setupToolbar() {
        setTitleRes(R.string.action_multi_action);
        setActionIcon(R.drawable.ic_ok, this::onOkClicked);
    }

    public MultiActionPanel setActions(Action[] actions, boolean allowEdit) {
        // The list is copied from the array and put in the arguments; editability decides whether
        // the add row and the edit menu appear.
        actionList = new ArrayList<>(actions.length);
        Collections.addAll(actionList, actions);

        Bundle args = getArgs();
        args.putParcelableArrayList("actions", actionList);
        args.putBoolean("editable", allowEdit);

        return this;
    }

    @Override
    protected void onItemClick(int item) {
        // Only the extra add row has an index equal to the list size, and it exists only when
        // editable.
        if (item == actionList.size()) {
            openActionSelector(getAddMode(), 2);
        } else if (getArgs().getBoolean("editable")) {
            CharSequence[] items = new CharSequence[menuLabels.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = getTextRes(menuLabels[i]);
            }
            ChoiceDialog f = new ChoiceDialog().setItems(items);
            showDialog(f, 1);
        }
    }

    @Override
    protected boolean onItemLongClick(int item) {
        if (item < actionList.size()) {
            // Long-press uses code 4 so an edited or pasted action replaces this row.
            showActionMenuWithClipboard(actionList.get(item), 4, getAddMode(), getArgs().getBoolean("editable"));
            return true;
        } else {
            return super.onItemLongClick(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getArgs().putParcelableArrayList("actions", actionList);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onBack() {
        // Unsaved changes ask for confirmation with code 5 instead of leaving.
        if (getArgs().getBoolean("changed", false)) {
            ConfirmDialog f = new ConfirmDialog().setMessage(getTextRes(R.string.check_save_message));
            showDialog(f, 5);
        } else {
            super.onBack();
        }
    }
}

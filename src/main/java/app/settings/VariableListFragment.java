/*
 * Lists the names in the shared VariableNameStore followed by an add row. Tapping a name opens a
 * VariableDialog whose result is sent to the parent and closes this screen. Tapping the add row
 * asks for a new name and inserts it at the end. A long press on a name offers two actions:
 * sending it through BroadcastAction, or deleting it from the store.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.base.ChoiceDialog;
import app.base.BaseActivity;
import app.base.ItemListFragment;
import app.base.TextInputDialog;
import app.Action;
import app.VariableStore;
import app.dialog.VariableDialog;

public class VariableListFragment extends ItemListFragment {
    private VariableStore.VariableNameStore variables;

    @Override
    protected int getItemCount() {
        // The store reference and title are refreshed on every count; the extra item is the add
        // row at the end.
        this.setTitleRes(R.string.variables);
        this.variables = VariableStore.VariableNameStore.getInstance();
        return this.variables.size() + 1;
    }

    @Override
    protected void onResultReceived(Bundle data, int id) {
        if (data == null) return;

        switch (id)
        {
            case 1: // add variable
                CharSequence result = data.getCharSequence("result");
                if (result == null) return;
                try {
                    // The list changes only when add returns true, and the new row is taken to be
                    // the last one.
                    if (this.variables.add(this.getAppContext(), result.toString())) {
                        this.notifyItemInserted(this.variables.size() - 1);
                        this.scrollToItem(this.variables.size() - 1);
                    }
                } catch (Throwable t) {
                    this.reportError(t);
                }
                break;

            case 2: // context menu result
                int index = data.getInt("result", -1);
                // The long-pressed row comes from the selection, because the choice dialog returns
                // only the menu index.
                int position = this.getSelectedPosition();
                if (index == 0) {
                    // Index 0 sends the name through BroadcastAction.sendText with type 14; index
                    // 1 removes it from the store and the list.
                    Action.BroadcastAction.sendText(this.getAppContext(), 14, this.variables.get(position));
                } else if (index == 1) {
                    try {
                        this.variables.remove(this.getAppContext(), this.variables.get(position));
                        this.notifyItemRemoved(position);
                    } catch (Throwable t) {
                        this.reportError(t);
                    }
                }
                break;

            case 3: // variable dialog result
                this.sendResult(data);
                this.closeFragment();
                break;
        }
    }

    @Override
    protected View createItemView(int position) {
        // Rows past the store's size show the add item.
        return position < this.variables.size() ? new HeaderItem(this.variables.get(position)) : this.createAddItemView();
    }

    @Override
    protected void onItemClick(int position) {
        BaseActivity.ElemDialogFragment dialog;
        int code;
        if (position < this.variables.size()) {
            dialog = new VariableDialog().setVariable(this.variables.get(position));
            code = 3;
        } else {
            dialog = new TextInputDialog().configure(getTextRes(R.string.enter_name), getTextRes(R.string.variable_name_hint), null, 6, 32);
            code = 1;
        }
        this.showDialog(dialog, code);
    }

    @Override
    protected boolean onItemLongClick(int position) {
        if (position < this.variables.size()) {
            CharSequence[] items = new CharSequence[2];
            items[0] = getTextRes(R.string.show_value);
            items[1] = getTextRes(R.string.delete);
            this.showDialog(new ChoiceDialog().setItems(items), 2);
            return true;
        } else {
            // The add row gets the base class's long-press handling.
            return super.onItemLongClick(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list when the shown row count no longer matches the store's size after
        // returning to this screen.
        if (this.variables != null && this.getCurrentItemCount() != this.variables.size()) {
            this.refreshItems();
        }
    }
}

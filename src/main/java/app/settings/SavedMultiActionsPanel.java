/*
 * Lists saved multi-actions from their profile store and edits each one in a MultiActionPanel.
 * readItems unwraps the MultiAction that editor returns under "result" into its child actions.
 */
package app.settings;

import android.os.Bundle;

import app.Action;
import app.Action.MultiAction;
import app.Action.SavedMultiAction;
import app.ProfileStore;
import app.base.ItemListFragment;

import com.landetro.xedge.R;

public class SavedMultiActionsPanel extends ItemListScreen {
    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.saved_multi_actions);
    }

    @Override
    protected ProfileStore getStore() {
        return SavedMultiAction.profiles();
    }

    @Override
    protected Action[] readItems(Bundle src) {
        MultiAction action = src.getParcelable("result");
        // A missing result reads as an empty list.
        return (action != null ? action.children : new Action[0]);
    }

    @Override
    protected Action getItem(int item) {
        return new SavedMultiAction(item);
    }

    @Override
    protected ItemListFragment createEditor(CharSequence name, Action[] items, boolean editable) {
        return new MultiActionPanel().setActions(items, editable);
    }

    @Override
    protected void onAddItem() {
        // New entries skip any dialog and open an empty, editable list.
        showScreen(createEditor(null, new Action[0], true));
    }
}

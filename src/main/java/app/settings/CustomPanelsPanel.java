/*
 * Lists saved custom panels from their profile store and opens each one in an ActionGridPanel. A
 * new panel starts with a grid-size choice, and the chosen index sizes an empty action array for
 * the editor. The grid editor returns its filled array under "result", and readItems reads it
 * back.
 */
package app.settings;

import android.os.Bundle;

import app.Action;
import app.Action.CustomPanelAction;
import app.ProfileStore;
import app.base.ChoiceDialog;
import app.base.ItemListFragment;

import com.landetro.xedge.R;

public class CustomPanelsPanel extends ItemListScreen {
    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.custom_panels);
    }

    @Override
    protected ProfileStore getStore() {
        return CustomPanelAction.getPanels();
    }

    @Override
    protected Action[] readItems(Bundle src) {
        // Matches the array ActionGridPanel sends under "result".
        return (Action[]) src.getParcelableArray("result");
    }

    @Override
    protected Action getItem(int item) {
        return new CustomPanelAction(item);
    }

    @Override
    protected ItemListFragment createEditor(CharSequence name, Action[] items, boolean editable) {
        return new ActionGridPanel().configure(name, items, editable);
    }

    @Override
    protected void onAddItem() {
        // The choice order must match the slot counts chosen in onResultReceived.
        showDialog(new ChoiceDialog().setItems(new CharSequence[]{"2 × 2", "3 × 3", "4 × 4"}), 1);
    }

    @Override
    protected void onResultReceived(Bundle result, int requestCode) {
        if (result == null) return;
        switch (requestCode) {
            case 1:
                int option = result.getInt("result", -1);
                if (option != -1) {
                    // Option index selects a 2x2, 3x3 or 4x4 grid.
                    Action[] actions = new Action[((option == 1) ? 9 : ((option == 2) ? 16 : 4))];
                    showScreen(createEditor(null, actions, true));
                }
                break;
            default:
                super.onResultReceived(result, requestCode);
                break;
        }
    }
}

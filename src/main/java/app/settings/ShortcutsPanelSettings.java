/*
 * Edits a shortcuts panel laid out as four rows of four columns. Each row is an expandable header,
 * and each column slot holds an action read from the ConfigController fetched in getItemCount.
 * Tapping a slot opens an ActionPickerFragment under request code 1, and onActionResult saves the
 * picked action for the selected row and column and refreshes that slot's row in place. The row
 * and column labels and the title come from protected methods, so a subclass can rename them.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import app.Action;
import app.ConfigController;
import app.util.DebugLog;
import com.landetro.xedge.R;

public class ShortcutsPanelSettings extends ActionEditorBase implements ActionPickerFragment.IconEditable {
    private ConfigController shortcutStore;

    @Override
    protected final void onShown() {
        super.onShown();
        // Kept in a separate overridable method so a subclass can change the title while
        // onShown itself stays final.
        setShortcutsTitle();
    }

    @Override
    protected int getItemCount() {
        // Fetched on every count; the other methods read shortcutStore and depend on this having
        // run.
        shortcutStore = getAppInstance().getSettings();
        return 4;
    }

    @Override
    protected void onActionResult(Bundle data, int code) {
        // Code 1 is the request code passed to showChildFragment in onDetailItemClick; any other code
        // is only logged.
        switch (code) {
            case 1: {
                Context ctx = getAppContext();
                Action result = data.getParcelable("result");
                if (result != null) {
                    int row = getSelectedPosition();
                    int col = getSelectedSlot();
                    // Keyed by row then column, matching what getDoubleTapAction reads back in
                    // createDetailItemView.
                    shortcutStore.setActionAt(ctx, 3, row, col, result);
                    // col is also the position of the slot row inside the expanded group, so the
                    // view is updated in place.
                    IconItemView view = (IconItemView)getItemViewAt(col);
                    view.setSubText(result.getLabel(ctx));
                    view.setImageDrawable(getActionIcon(result));
                }
                break;
            }
            default: {
                DebugLog.info("Unknown code: " + code);
                break;
            }
        }
    }

    protected String columnLabel(int pos) {
        // Labels are 1-based, so column 0 shows as column 1.
        return getString(R.string.column_index_f, pos + 1);
    }

    protected String rowLabel(int pos) {
        return getString(R.string.row_index_f, pos + 1);
    }

    @Override
    protected HeaderItem createItemView(int pos) {
        return new HeaderItem(rowLabel(pos));
    }

    @Override
    protected HeaderItem createDetailItemView(int pos) {
        Context ctx = getActivity();
        Action action = shortcutStore.getDoubleTapAction(getCurrentIndex(), pos);
        return new IconItemView(columnLabel(pos), action.getLabel(ctx), getActionIcon(action));
    }

    protected void setShortcutsTitle() {
        setTitleRes(R.string.shortcuts_panel);
    }

    @Override
    protected boolean isItemExpandable(int pos) {
        return true;
    }

    @Override
    protected void onItemClick(int pos) {
        // Four columns per row, matching the four rows returned by getItemCount.
        toggleGroup(pos, 4);
    }

    @Override
    protected void onDetailItemClick(int pos) {
        // The subtitle names the panel, the current row and the column.
        showChildFragment(new ActionPickerFragment().setFlagWithThreeParts(6, getTextRes(R.string.shortcuts_panel), rowLabel(getCurrentIndex()), columnLabel(pos)), 1);
    }

    @Override
    protected boolean onSubItemLongClick(int pos) {
        // A long press opens the action menu for the slot's current action.
        showActionMenu(shortcutStore.getDoubleTapAction(getCurrentIndex(), pos), 1, 6);
        return true;
    }
}

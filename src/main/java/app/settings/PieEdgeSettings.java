/*
 * Edits the actions of a pie menu for each of four screen edges. Each edge is an expandable header
 * with twelve slots, and tapping a slot opens an ActionPickerFragment. A chosen action comes back
 * through onActionResult, which saves it for the selected edge and slot and updates that slot's
 * row in place. Slot rows read their actions from the ConfigController fetched in getItemCount.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;

import app.Action;
import app.ConfigController;
import com.landetro.xedge.R;

public class PieEdgeSettings extends ActionEditorBase implements ActionPickerFragment.IconEditable {
    /**
     * Filled in getItemCount; createItemView and onDetailItemClick index it by edge 0..3.
     */
    private CharSequence[] edgeLabels = null;
    private ConfigController itemStore;

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.pie);
    }

    @Override
    protected int getItemCount() {
        edgeLabels = new CharSequence[] {
            getTextRes(R.string.edge_left),
            getTextRes(R.string.edge_right),
            getTextRes(R.string.edge_top),
            getTextRes(R.string.edge_bottom)
        };
        // The store must be fetched here because every later method reads it, and getItemCount runs
        // before any item view is built.
        itemStore = getAppInstance().getSettings();
        return edgeLabels.length;
    }

    @Override
    protected void onActionResult(Bundle data, int code) {
        Context ctx = getAppContext();
        Action result = data.getParcelable("result");
        if (result != null) {
            // edge is the expanded header, and item is the slot within it.
            int edge = getSelectedPosition();
            int item = getSelectedSlot();
            // Saved under edge then slot, the same keys createDetailItemView reads back through
            // getCurrentIndex and pos.
            itemStore.setActionAt(ctx, 2, edge, item, result);
            // Only the changed row is updated, not the whole list.
            IconItemView view = (IconItemView)getItemViewAt(item);
            view.setSubText(result.getLabel(ctx));
            view.setImageDrawable(getActionIcon(result));
        }
    }

    public String pieItemLabel(int index) {
        // Slots 0..5 are level-one items 1..6 and slots 6..11 are level-two items 1..6, so index 7
        // reads as level-two item 2.
        return (index < 6) ? getString(R.string.pie_level_1_item_index_f, index + 1) :
                getString(R.string.pie_level_2_item_index_f, index + 1 - 6);
    }

    @Override
    protected HeaderItem createItemView(int pos) {
        return new HeaderItem(edgeLabels[pos]);
    }

    @Override
    protected IconItemView createDetailItemView(int pos) {
        Context ctx = getActivity();
        Action action = itemStore.getLongPressAction(getCurrentIndex(), pos);
        return new IconItemView(pieItemLabel(pos), action.getLabel(ctx), getActionIcon(action));
    }

    @Override
    protected boolean isItemExpandable(int pos) {
        return true;
    }

    @Override
    protected void onItemClick(int pos) {
        // Twelve slots per edge, matching pieItemLabel's two levels of six.
        toggleGroup(pos, 12);
    }

    @Override
    protected void onDetailItemClick(int pos) {
        // The picker subtitle names the pie, the current edge and the slot.
        addChild(new ActionPickerFragment().setFlagWithThreeParts(6, getTextRes(R.string.pie), edgeLabels[getCurrentIndex()], pieItemLabel(pos)));
    }

    @Override
    protected boolean onSubItemLongClick(int pos) {
        // A long press opens the action menu for the slot's current action.
        showActionMenu(itemStore.getLongPressAction(getCurrentIndex(), pos), 1, 6);
        return true;
    }
}

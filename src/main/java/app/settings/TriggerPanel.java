/*
 * Lists every trigger state with the action assigned to it in the app's ConfigController. Rows
 * follow STATE_PAIRS order, and each pairs a trigger type with a label resource. Tapping a row
 * opens the action picker with request code 1, and the result is stored through setActionSlot
 * under that row's trigger type before the row's label and icon are refreshed. getItemCount must
 * run first because it loads the settings the rows read.
 */
package app.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.Action;
import app.ConfigController;
import app.EdgeSettings;
import app.base.ItemListFragment.IconItemView;
import app.base.ItemListFragment.NamedItems;
import app.settings.ActionPickerFragment.IconEditable;

import com.landetro.xedge.R;

public class TriggerPanel extends ActionEditorBase implements IconEditable, NamedItems {
    /**
     * Row count; STATE_PAIRS must hold twice this many entries.
     */
    private static final int triggerCount = EdgeSettings.StateLabels.STATE_COUNT;
    private ConfigController triggers;

    // STATE_PAIRS holds (trigger type, label resource) pairs.
    private int triggerTypeAt(int index) {
        // The type sits at the even entry: row 2 reads entry 4.
        return EdgeSettings.StateLabels.STATE_PAIRS[index << 1];
    }

    private CharSequence triggerLabel(int index) {
        // The label follows at the odd entry: row 2 reads entry 5.
        return getTextRes(EdgeSettings.StateLabels.STATE_PAIRS[(index << 1) + 1]);
    }

    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.more_triggers);
    }

    @Override
    protected int getItemCount() {
        triggers = getAppInstance().getSettings();
        return triggerCount;
    }

    @Override
    protected void onActionResult(Bundle result, int requestCode) {
        switch (requestCode) {
            case 1:
                Action action = result.getParcelable("result");
                if (action == null) return;
                int position = getSelectedPosition();
                Context context = getActivity();
                // Stored by trigger type, not by row position.
                triggers.setActionSlot(context, triggerTypeAt(position), action);
                IconItemView itemView = (IconItemView) getItemView(position);
                itemView.setSubText(action.getLabel(context));
                Drawable icon = getActionIcon(action);
                itemView.setImageDrawable(icon);
                break;
        }
    }

    @Override
    public String[] getItemNames() {
        String[] labels = new String[triggerCount];
        // Names come in row order for the NamedItems interface.
        for (int i = 0; i < triggerCount; ++i) {
            labels[i] = triggerLabel(i).toString();
        }
        return labels;
    }

    @Override
    protected View createItemView(int item) {
        int triggerType = triggerTypeAt(item);
        Action action = triggers.getStateAction(triggerType);
        IconItemView itemView = new IconItemView(triggerLabel(item), action.getLabel(getActivity()), getActionIcon(action));
        // Trigger type 27 is shown disabled on API levels below Lollipop.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && (triggerType == 27)) {
            itemView.setEnabled(false);
        }
        return itemView;
    }

    @Override
    protected void onItemClick(int item) {
        // Mode 6 with the trigger label as subtitle; code 1 routes the pick to onActionResult.
        ActionPickerFragment f = new ActionPickerFragment().setFlagWithSubtitle(6, triggerLabel(item));
        showChildFragment(f, 1);
    }

    @Override
    protected boolean onItemLongClick(int item) {
        // Same request code 1, so a replacement from the menu is stored like a picked action.
        showActionMenu(triggers.getStateAction(triggerTypeAt(item)), 1, 6);
        return true;
    }
}

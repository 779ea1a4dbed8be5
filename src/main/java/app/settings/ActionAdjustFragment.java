/*
 * Lists adjustable targets as expandable rows, and each row's children are operations that become
 * a VolumeLevelAction for that target. The first two child rows apply a fixed action at once.
 * Later rows open a SeekBarDialog, whose chosen value comes back through onDialogResult and
 * becomes the action's value. The target always comes from getCurrentIndex, the expanded group, so
 * child clicks and dialog results rely on that group staying open.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;
import app.Action.VolumeLevelAction;
import app.EdgeSettings;
import app.base.SeekBarDialog;

public class ActionAdjustFragment extends ActionPickerBase {
    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.action_adjust);
    }

    @Override
    protected int getItemCount() {
        // Thirteen target rows; each position, 0 to 12, is passed on as the target number for
        // VolumeLevelAction.
        return 13;
    }

    @Override
    protected void onDialogResult(Bundle result, int requestCode) {
        // A missing value reads as -1 and is dropped, so a dialog closed without a choice applies
        // nothing.
        int value = result.getInt("result", -1);
        if (value == -1) return;

        VolumeLevelAction action = new VolumeLevelAction(getCurrentIndex(), value);
        applyAction(action);
    }

    /**
     * Returns the target's current level, or -1 when it can't be read; onDetailItemClick then
     * falls back to the middle of the range.
     */
    protected int getCurrentLevel(Context context, int target) {
        int level = -1;
        // item 0 takes its level from the background alpha
        if (target == 0) {
            EdgeSettings es = getAppInstance().getSettings();
            // The alpha byte divided by 16 gives 0 to 15; for example alpha 0x80 (128) gives level
            // 8.
            if (es != null) level = (es.getBackgroundColor() >>> 24) / 0x10;
        } else {
            level = VolumeLevelAction.getCurrentValue(context, target);
        }
        return level;
    }

    @Override
    protected boolean isItemExpandable(int position) {
        return true;
    }

    @Override
    protected View createItemView(int position) {
        Context context = getActivity();
        return new HeaderItem(VolumeLevelAction.getTargetLabel(context, position));
    }

    @Override
    protected View createDetailItemView(int position) {
        Context context = getActivity();
        return new HeaderItem(VolumeLevelAction.getOperationLabel(context, position));
    }

    @Override
    protected void onItemClick(int position) {
        // Expands or collapses the group with as many child rows as the target has operations.
        toggleGroup(position, VolumeLevelAction.getOperationCount(position));
    }

    @Override
    protected void onDetailItemClick(int position) {
        int target = getCurrentIndex();
        Action action;
        Context context;
        switch (position) {
            case 0:
                action = new VolumeLevelAction(target, -1);
                applyAction(action);
                break;
            case 1:
                action = new VolumeLevelAction(target, -2);
                applyAction(action);
                break;
            default:
                context = getActivity();
                int minVal = VolumeLevelAction.getMinValue(target);
                int maxVal = VolumeLevelAction.getMaxValue(context, target);
                int value = getCurrentLevel(context, target);
                // Midpoint fallback: for example min 0 and max 15 give 7.
                if (value < 0) value = (minVal + maxVal) / 2;
                SeekBarDialog dialog = new SeekBarDialog();
                dialog.setRangeWithMin(VolumeLevelAction.getTargetLabel(context, target),
                        null, minVal, value, maxVal);
                addDialog(dialog);
        }
    }

    @Override
    protected boolean onSubItemLongClick(int position) {
        // Rows 0 and 1 build the same actions a tap on them would apply, so the menu shows that
        // action; other rows use the base handling.
        if (position < 2) {
            Action action = new VolumeLevelAction(getCurrentIndex(), (position == 0) ? -1 : -2);
            showActionMenu(action);
            return true;
        } else {
            return super.onSubItemLongClick(position);
        }
    }
}

/*
 * Lets the user pick a successive-adjust action from fifteen targets, each of which expands into
 * two direction rows. Detail row 0 gives a true direction flag and row 1 gives false. A click
 * applies an action built from the expanded target and that flag, and a long press opens the
 * action menu for the same action.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;

public class SuccessiveAdjustFragment extends ActionPickerBase
{
    @Override
    protected void onShown() {
        super.onShown();
        setTitleRes(R.string.action_successive_adjust);
    }

    @Override
    protected int getItemCount() { return 15; }

    @Override
    protected void onDialogResult(Bundle data, int requestCode) {
        // Nothing to do.
    }

    @Override
    protected boolean isItemExpandable(int index) { return true; }

    @Override
    protected View createItemView(int index) {
        return new HeaderItem(Action.SuccessiveAdjustAction.getTargetLabel(getActivity(), index));
    }

    @Override
    protected View createDetailItemView(int index) {
        // The same index == 0 test is used when building the action, so each label matches the
        // action it produces.
        return new HeaderItem(Action.SuccessiveAdjustAction.getDirectionLabel(getActivity(), getCurrentIndex(), index == 0));
    }

    @Override
    protected void onItemClick(int index) {
        toggleGroup(index, 2);
    }

    @Override
    protected void onDetailItemClick(int index) {
        applyAction(new Action.SuccessiveAdjustAction(getCurrentIndex(), index == 0));
    }

    @Override
    protected boolean onSubItemLongClick(int index) {
        showActionMenu(new Action.SuccessiveAdjustAction(getCurrentIndex(), index == 0));
        return true;
    }
}

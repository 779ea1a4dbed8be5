package app.settings;

import android.os.Bundle;
import android.view.View;

import com.landetro.xedge.R;

import app.Action;

/**
 * Offers 15 adjust types; each expands into two sub-items, and sub-item 0 passes true to the
 * action.
 */
public class SuccessiveAdjustFragment extends ActionPickerFragment2
{
    @Override
    protected void applyTitle() {
        super.applyTitle();
        setTitle(R.string.action_successive_adjust);
    }

    @Override
    protected int getItemCount() { return 15; }

    @Override
    protected void onDialogResult(Bundle data, int requestCode) {
        // Nothing to do.
    }

    @Override
    protected boolean isItemEnabled(int index) { return true; }

    @Override
    protected View createItemView(int index) {
        return new HeaderItem(Action.SuccessiveAdjustAction.getTypeLabel(getViewContext(), index));
    }

    @Override
    protected View createSecondaryView(int index) {
        return new HeaderItem(Action.SuccessiveAdjustAction.getStepLabel(getViewContext(), getExpandedIndex(), index == 0));
    }

    @Override
    protected void onItemClick(int index) {
        // Each type expands into exactly two secondary rows.
        toggleExpand(index, 2);
    }

    @Override
    protected void onItemEdit(int index) {
        // The expanded row gives the type; the sub-item index picks the boolean flag.
        applyAction(new Action.SuccessiveAdjustAction(getExpandedIndex(), index == 0));
    }

    @Override
    protected boolean onItemLongClickAction(int index) {
        showActionMenu(new Action.SuccessiveAdjustAction(getExpandedIndex(), index == 0));
        return true;
    }
}
